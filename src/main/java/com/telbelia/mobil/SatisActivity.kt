/*
 * Builds a sales screen for one customer: a product-entry card, a basket card and a card with
 * description, optional signature and a save button, all stacked into b.liste. The basket lives in
 * sepet as JSON lines, and every change to it is followed by ciz, which rebuilds the basket views
 * and the total. gonder first makes sure a warehouse is chosen, loading the warehouse list when
 * seciliDepo is 0, then serializes the basket and launches gonderIstegi. sonuc shows the server
 * message and closes the screen once it is confirmed.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

/** Müşteriye satış: sepet (barkod / kod / arama), depo, isteğe bağlı imza, gönder. */
class SatisActivity : AppCompatActivity() {
    lateinit var b: ActivityRotaBinding
    /**
     * 0 means no warehouse chosen yet; gonder fetches the list and sets this before it sends
     * anything.
     */
    var seciliDepo = 0
    /**
     * gonder sets this just before launching the request and returns at once while it is true,
     * which blocks double submits.
     */
    var gonderiliyor = false
    private var cariId = 0
    /**
     * Each line holds stok_id, secenek, aciklama, miktar, birim_fiyat and kdv; list position is
     * the index that miktarSor edits.
     */
    private val sepet = mutableListOf<JSONObject>()
    private lateinit var kod: TextInputEditText
    private lateinit var aciklama: TextInputEditText
    private lateinit var sepetKutu: LinearLayout
    private lateinit var toplamYazi: TextView
    private lateinit var imza: ImzaView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(b, "Satış")
        // A missing extra gives 0, which is still sent as cari_id "0".
        cariId = intent.getIntExtra("cari_id", 0)
        b.ozet.text = intent.getStringExtra("cari_ad") ?: ""

        val k1 = beyazKart(this, 6)
        k1.addView(yazi("Ürün ekle", 15f, Color.parseColor("#0B1B3F"), true))
        girisAlani("Barkod / stok kodu").let { (a, e) -> k1.addView(a); kod = e }
        k1.addView(dugmeSatiri(this,
            kucukDugme(this, "Ekle", true) {
                val k = kod.text.toString().trim()
                // Blank input is ignored; typed codes go in as (text, true, 0), while the search
                // picker passes the record's name, false and its id.
                if (k.isNotEmpty()) lifecycleScope.launch { stokEkleIstegi(k, true, 0) }
            },
            kucukDugme(this, "Barkod okut", false) { tara { k -> lifecycleScope.launch { stokEkleIstegi(k, true, 0) } } },
            kucukDugme(this, "Ara", false) {
                stokSec(this, "Ürün / hizmet seç") { x -> lifecycleScope.launch { stokEkleIstegi(x.s("ad"), false, x.optInt("id")) } }
            }))
        b.liste.addView(k1)

        val k2 = beyazKart(this, 10)
        k2.addView(yazi("Sepet", 15f, Color.parseColor("#0B1B3F"), true))
        sepetKutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        k2.addView(sepetKutu)
        toplamYazi = yazi("", 15f, Color.parseColor("#4338CA"), true, 10)
        k2.addView(toplamYazi)
        b.liste.addView(k2)

        val k3 = beyazKart(this, 10)
        girisAlani("Açıklama (isteğe bağlı)").let { (a, e) -> k3.addView(a); aciklama = e }
        k3.addView(yazi("Müşteri imzası (isteğe bağlı)", 13f, Color.parseColor("#5B6B86"), true, 8))
        imza = ImzaView(this, null).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160.dp)
        }
        k3.addView(imza)
        k3.addView(dugmeSatiri(this, kucukDugme(this, "İmzayı temizle", false) { imza.temizle() }))
        k3.addView(MaterialButton(this).apply {
            text = "Satışı kaydet"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12.dp }
            setOnClickListener { gonder() }
        })
        b.liste.addView(k3)
        // The first draw shows "Sepet boş." and hides the total.
        ciz()
    }

    /**
     * Uses Turkish grouping and decimal comma, so 1234.5 becomes "1.234,50 TL".
     */
    private fun tl(n: Double) = String.format(Locale("tr"), "%,.2f TL", n)
    /**
     * Whole quantities drop the decimals: 2.0 → "2", 2.5 → "2.5".
     */
    private fun fmt(n: Double) = if (n % 1 == 0.0) n.toLong().toString() else n.toString()

    /** Stok kaydını (seçeneğiyle) sepete koyar. */
    fun sepeteKoy(x: JSONObject, secim: String) {
        // A missing fiyat_sayi gives a base price of 0.0.
        val taban = x.optDouble("fiyat_sayi", 0.0)
        // Every call appends a new line with quantity 1; the same stock added twice gives two
        // lines. The option price is used only when secim is not blank, and VAT defaults to 20.
        sepet += JSONObject().put("stok_id", x.optInt("id")).put("secenek", secim)
            .put("aciklama", Secenek.ad(x.s("ad"), secim)).put("miktar", 1.0)
            .put("birim_fiyat", if (secim.isNotBlank()) Secenek.fiyat(x, secim, taban) else taban)
            .put("kdv", x.optDouble("kdv", 20.0))
        kod.setText("")
        ciz()
    }

    private fun ciz() {
        sepetKutu.removeAllViews()
        if (sepet.isEmpty()) sepetKutu.addView(yazi("Sepet boş.", 13f, Color.parseColor("#5B6B86"), ust = 6))
        var top = 0.0
        sepet.forEachIndexed { i, k ->
            val t = k.optDouble("miktar") * k.optDouble("birim_fiyat") * (1 + k.optDouble("kdv") / 100.0)
            top += t
            sepetKutu.addView(ayirici(this))
            // The index is captured at draw time; this holds because every removal or update
            // redraws through ciz.
            sepetKutu.addView(yazi("${k.s("aciklama")}\n${fmt(k.optDouble("miktar"))} × ${tl(k.optDouble("birim_fiyat"))} + %${k.optDouble("kdv").toInt()} KDV = ${tl(t)}",
                14f, Color.parseColor("#0B1B3F"), ust = 4).apply { setOnClickListener { miktarSor(i) } })
        }
        toplamYazi.text = "Genel toplam ${tl(top)}"
        // The total text is set even for an empty basket and then hidden.
        toplamYazi.visibility = if (sepet.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun miktarSor(i: Int) {
        val (a, e) = girisAlani("Miktar", fmt(sepet[i].optDouble("miktar")), true)
        // "Sil" removes line i outright; "Tamam" replaces its quantity.
        MaterialAlertDialogBuilder(this).setTitle(sepet[i].s("aciklama"))
            .setView(LinearLayout(this).apply { setPadding(22.dp, 4.dp, 22.dp, 0); addView(a) })
            .setNegativeButton("Vazgeç", null)
            .setNeutralButton("Sil") { _, _ -> sepet.removeAt(i); ciz() }
            .setPositiveButton("Tamam") { _, _ ->
                val m = e.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                // A comma is read as a decimal point ("1,5" → 1.5); non-numeric input or values ≤
                // 0 leave the line unchanged.
                if (m <= 0) return@setPositiveButton mesaj(this, "Miktar girin.")
                sepet[i].put("miktar", m); ciz()
            }.show()
    }

    private fun gonder() {
        if (gonderiliyor) return
        if (sepet.isEmpty()) return mesaj(this, "Sepete ürün ekleyin.")
        // Depo seçilmemişse (ya da önceki gönderim başarısızsa) depo listesinden seçilir.
        if (seciliDepo == 0) {
            // Zero warehouses shows a message, exactly one is picked automatically, and several
            // open a picker. Each pick calls gonder again, which now passes this branch.
            lifecycleScope.launch {
                try {
                    val l = Api.get("depolar").getJSONArray("kayitlar")
                    if (l.length() == 0) return@launch mesaj(this@SatisActivity, "Tanımlı depo yok.")
                    if (l.length() == 1) { seciliDepo = l.getJSONObject(0).optInt("id"); gonder(); return@launch }
                    secenekSec(this@SatisActivity, "Depo seç", (0 until l.length()).map { l.getJSONObject(it).s("ad") }) { i ->
                        seciliDepo = l.getJSONObject(i).optInt("id"); gonder()
                    }
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) { if (!oturumBitti(this@SatisActivity, e)) mesaj(this@SatisActivity, hataMetni(e)) }
            }
            // Returns without sending; the send happens in the re-entered gonder.
            return
        }
        // All values go as strings; kalemler is the whole basket as a JSON array text.
        val p = mapOf("cari_id" to "$cariId", "depo_id" to "$seciliDepo",
            "kalemler" to JSONArray().apply { sepet.forEach { put(it) } }.toString(),
            "aciklama" to aciklama.text.toString().trim())
        // The signature is attached only when something was drawn.
        val png = if (imza.bos) null else imza.png()
        gonderiliyor = true
        // The refresh spinner serves as the busy indicator while sending.
        b.yenile.isRefreshing = true
        lifecycleScope.launch { gonderIstegi(p, png) }
    }

    /** satis_olustur yanıtı: mesaj gösterilir, ekran kapanır. */
    fun sonuc(r: JSONObject) {
        // The dialog cannot be dismissed, so the activity closes only through "Tamam".
        MaterialAlertDialogBuilder(this).setTitle("Satış kaydedildi").setMessage(r.s("mesaj"))
            .setCancelable(false).setPositiveButton("Tamam") { _, _ -> finish() }.show()
    }
}
