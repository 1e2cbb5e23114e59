package com.telbelia.mobil

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun cariAramaYap(q: String, idler: MutableList<Int>, adlar: MutableList<String>, adp: ArrayAdapter<String>, bilgi: TextView) {
    try {
        // Cancelling the caller's job during this 350 ms wait means no request is sent for that
        // keystroke.
        delay(350) // basit yazma duraklaması
        val o = Api.get("cari_ara", mapOf("q" to q)) as JSONObject
        val l = o.getJSONArray("kayitlar")
        // Cleared only after a successful response, so a failed search keeps the previous list;
        // idler and adlar stay index-aligned.
        idler.clear(); adlar.clear()
        for (i in 0 until l.length()) l.getJSONObject(i).let { x -> idler.add(x.optInt("id")); adlar.add(x.s("ad") + (if (x.s("alt").isNotBlank()) "\n" + x.s("alt") else "")) }
        adp.notifyDataSetChanged ()
        bilgi.text = if (l.length() == 0) "Sonuç yok." else "${l.length()} sonuç"
    } catch (e: CancellationException) { throw e } catch (e: Exception) { bilgi.text = hataMetni(e) }
}

/** Müşteri seçme penceresi: yazdıkça cari_ara ile arar, dokunulan müşterinin id ve adını verir. */
fun cariSec(a: AppCompatActivity, baslik: String, sonuc: (Int, String) -> Unit) {
    val idler = mutableListOf<Int>(); val adlar = mutableListOf<String>()
    val adp = ArrayAdapter(a, android.R.layout.simple_list_item_1, adlar)
    val bilgi = TextView(a)
    var d: AlertDialog? = null
    secimPenceresi(a, baslik, "Ad, telefon veya kod", adp, bilgi, { q -> cariAramaYap(q, idler, adlar, adp, bilgi) }) { i ->
        d?.dismiss(); sonuc(idler[i], adlar[i].substringBefore('\n'))
    }.also { d = it }
}

/** Stok / hizmet seçme penceresi: stok_ara (tam=0) sonuçlarından dokunulan kaydı verir. */
fun stokSec(a: AppCompatActivity, baslik: String, sonuc: (JSONObject) -> Unit) {
    val kayitlar = mutableListOf<JSONObject>(); val adlar = mutableListOf<String>()
    val adp = ArrayAdapter(a, android.R.layout.simple_list_item_1, adlar)
    val bilgi = TextView(a)
    var d: AlertDialog? = null
    secimPenceresi(a, baslik, "Ürün adı, kod veya barkod", adp, bilgi, { q ->
        delay(350)
        try {
            val l = Api.get("stok_ara", mapOf("q" to q, "tam" to "0")).getJSONArray("kayitlar")
            kayitlar.clear(); adlar.clear()
            for (i in 0 until l.length()) l.getJSONObject(i).let { x ->
                kayitlar.add(x); adlar.add(x.s("ad") + "\n" + listOf(x.s("kod"), x.s("fiyat")).filter { it.isNotBlank() }.joinToString(" · "))
            }
            adp.notifyDataSetChanged()
            bilgi.text = if (l.length() == 0) "Sonuç yok." else "${l.length()} sonuç"
        } catch (e: CancellationException) { throw e } catch (e: Exception) { bilgi.text = hataMetni(e) }
    }) { i -> d?.dismiss(); sonuc(kayitlar[i]) }.also { d = it }
}

private fun secimPenceresi(a: AppCompatActivity, baslik: String, ipucu: String, adp: ArrayAdapter<String>, bilgi: TextView,
                           ara: suspend (String) -> Unit, sec: (Int) -> Unit): AlertDialog {
    val kutu = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(22.dp, 4.dp, 22.dp, 0) }
    val (al, e) = a.girisAlani(ipucu)
    kutu.addView(al); kutu.addView(bilgi)
    kutu.addView(ListView(a).apply {
        adapter = adp; layoutParams = LinearLayout.LayoutParams(-1, 320.dp)
        setOnItemClickListener { _, _, i, _ -> sec(i) }
    })
    var is_: Job? = null
    e.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val q = s?.toString()?.trim().orEmpty()
            is_?.cancel()
            if (q.length >= 2) is_ = a.lifecycleScope.launch { ara(q) }
        }
        override fun beforeTextChanged(s: CharSequence?, x: Int, y: Int, z: Int) {}
        override fun onTextChanged(s: CharSequence?, x: Int, y: Int, z: Int) {}
    })
    return MaterialAlertDialogBuilder(a).setTitle(baslik).setView(kutu).setNegativeButton("Vazgeç", null).show()
}
