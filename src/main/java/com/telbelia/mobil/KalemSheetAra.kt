/*
 * Searches stock for the item sheet and rebuilds its result list. An exact (barcode) search picks
 * the first hit at once through kalemSheetSec. A typed search lists rows from
 * kalemSheetSatirOlustur, or a no-result line. Failures other than cancellation become a message.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import android.widget.TextView
import com.telbelia.mobil.databinding.SheetKalemBinding
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun kalemSheetAra(
    tam: Boolean, q: String, activity: ServisActivity, binding: SheetKalemBinding,
    secili: Ref.ObjectRef<JSONObject?>, secK: Ref.ObjectRef<String?>,
    fiyatYetki: Boolean
) {
    // Only typed searches wait 350 ms, and a cancellation during this wait stops the search before
    // any request is sent.
    if (!tam) delay(350)
    try {
        val p = mapOf("q" to q, "tam" to (if (tam) "1" else "0"),
            "servis_id" to activity.servisId.toString())
        val l = Api.get("stok_ara", p)
            .getJSONArray("kayitlar")
        // Old rows are cleared before every branch, so an auto-selected barcode hit leaves the
        // list empty.
        binding.sonuclar.removeAllViews()
        if (tam && l.length() >= 1) {
            // Barkod aramasında ilk kaydı doğrudan seç.
            kalemSheetSec(activity, secili, secK, binding, fiyatYetki, l.getJSONObject(0))
            return
        }
        if (l.length() == 0) {
            // Sonuç yoksa bilgi satırı göster.
            binding.sonuclar.addView(TextView(activity).apply {
                text = if (tam) "Bu barkoda ait stok kartı yok: $q"
                       else "Sonuç bulunamadı."
                setTextColor(Color.parseColor("#5B6B86"))
                setPadding(6.dp, 10.dp, 6.dp, 10.dp)
            })
        }
        // With 30 hits only the first 12 rows are added; with none, only the info line stays.
        for (i in 0 until minOf(l.length(), 12)) {
            binding.sonuclar.addView(
                kalemSheetSatirOlustur(activity, secili, secK, binding, fiyatYetki, l.getJSONObject(i))
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled search ends quietly instead of showing an error.
        throw e
    } catch (e: Exception) { mesaj(activity, hataMetni(e)) }
}

/** Yazarken/okuturken çağrılır: önceki aramayı iptal edip yenisini başlatır. */
fun kalemSheetAra(
    aramaIs: Ref.ObjectRef<Job?>, activity: ServisActivity, binding: SheetKalemBinding,
    secili: Ref.ObjectRef<JSONObject?>, secK: Ref.ObjectRef<String?>, fiyatYetki: Boolean, q: String, tam: Boolean
) {
    aramaIs.element?.cancel()
    aramaIs.element = activity.lifecycleScope.launch { kalemSheetAra(tam, q, activity, binding, secili, secK, fiyatYetki) }
}

/** Stok kartını seçer; seçenekli kartta (okutulan barkod seçeneği yoksa) seçeneği sorar. */
fun kalemSheetSec(
    activity: ServisActivity, secili: Ref.ObjectRef<JSONObject?>, secK: Ref.ObjectRef<String?>,
    binding: SheetKalemBinding, fiyatYetki: Boolean, x: JSONObject
) {
    fun sec(an: String) {
        secili.element = x
        secK.element = an
        val ad = Secenek.ad(x.s("ad"), an)
        binding.secili.text = "Seçili: $ad" + (if (Secenek.var_(x)) "  ·  stok " + Secenek.stok(x, an) else if (x.s("stok").isNotBlank()) "  ·  stok " + x.s("stok") else "")
        binding.secili.visibility = View.VISIBLE
        binding.aciklama.setText(ad)
        if (fiyatYetki) binding.fiyat.setText(Secenek.fiyat(x, an, x.optDouble("fiyat_sayi", 0.0)).toString())
        binding.sonuclar.removeAllViews()
    }
    val gomulu = x.s("secenek")
    if (Secenek.var_(x) && gomulu.isBlank()) activity.secenekSor(x) { sec(it) } else sec(gomulu)
}

/** Arama sonucu satırı: ad, kod ve fiyat; dokununca seçer. */
fun kalemSheetSatirOlustur(
    activity: ServisActivity, secili: Ref.ObjectRef<JSONObject?>, secK: Ref.ObjectRef<String?>,
    binding: SheetKalemBinding, fiyatYetki: Boolean, x: JSONObject
): View = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(6.dp, 8.dp, 6.dp, 8.dp)
    addView(activity.yazi(x.s("ad"), 14f, Color.parseColor("#0B1B3F"), true))
    addView(activity.yazi(listOf(x.s("kod"), x.s("fiyat"), if (x.s("stok").isNotBlank()) "stok " + x.s("stok") else "")
        .filter { it.isNotBlank() }.joinToString("  ·  "), 12f, Color.parseColor("#5B6B86"), false))
    setOnClickListener { kalemSheetSec(activity, secili, secK, binding, fiyatYetki, x) }
}
