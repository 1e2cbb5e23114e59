/*
 * Builds a quote on one screen from three cards: customer and subject, line items with running
 * totals, and delivery channel checkboxes. Line items are JSONObjects held in kalemler;
 * kalemDialog creates or edits one, and ciz redraws the item list and totals from that list after
 * every change. kaydet checks for a customer and at least one item, then posts everything to
 * "teklif_olustur", with the items sent as a JSON array string. It then shows a result dialog
 * whose buttons close the activity. The gonderiliyor flag blocks repeat saves while a request is
 * running.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mobil teklif hazırlama: müşteri + konu + kalemler seçilir, teklif oluşturulur,
 * isteğe bağlı WhatsApp/SMS/e-posta ile gönderilir.
 */
class TeklifActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRotaBinding
    private lateinit var cariYazi: TextView
    private lateinit var konu: TextInputEditText
    private lateinit var wa: MaterialCheckBox
    private lateinit var sms: MaterialCheckBox
    private lateinit var eposta: MaterialCheckBox
    private lateinit var kalemKutu: LinearLayout
    private lateinit var toplamYazi: TextView

    /**
     * Zero means no customer is chosen yet, and kaydet refuses to save in that state.
     */
    private var cariId = 0
    private var gonderiliyor = false
    /**
     * Each entry carries aciklama, miktar, birim_fiyat, kdv and stok_id, plus secenek for stock
     * items; list order is display order and send order.
     */
    private val kalemler = mutableListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(binding, "Yeni teklif")
        binding.ozet.text = "Müşteri seçin, ürün / hizmet ekleyin, gönderin."
        // kur must run before the intent is read because it creates cariYazi, and it also calls
        // ciz, which needs the lateinit views.
        kur()
        // Only a positive cari_id extra preselects a customer; a missing extra or zero leaves
        // "Seçilmedi" shown.
        intent.getIntExtra("cari_id", 0).takeIf { it > 0 }?.let { id ->
            cariId = id
            cariYazi.text = intent.getStringExtra("cari_ad") ?: "Seçili müşteri"
            cariYazi.setTextColor(Color.parseColor("#0B1B3F"))
        }
    }

    private fun kur() {
        // Müşteri + konu
        val k1 = beyazKart(this, 6)
        k1.addView(yazi("Müşteri", 15f, Color.parseColor("#0B1B3F"), true))
        cariYazi = yazi("Seçilmedi", 14f, Color.parseColor("#5B6B86"), ust = 4)
        k1.addView(cariYazi)
        k1.addView(
            dugmeSatiri(
                this,
                kucukDugme(this, "Müşteri seç", true) { cariSec(this, "Müşteri seç") { id, ad ->
                    cariId = id
                    cariYazi.text = ad
                    cariYazi.setTextColor(Color.parseColor("#0B1B3F"))
                } },
            ),
        )
        val (konuKutu, konuAlan) = girisAlani("Konu", "Fiyat teklifi")
        konu = konuAlan
        k1.addView(konuKutu)
        binding.liste.addView(k1)

        // Kalemler
        val k2 = beyazKart(this, 10)
        k2.addView(yazi("Kalemler", 15f, Color.parseColor("#0B1B3F"), true))
        kalemKutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        k2.addView(kalemKutu)
        k2.addView(
            dugmeSatiri(
                this,
                kucukDugme(this, "Stoktan ekle", true) {
                    // Seçenekli (varyantlı) stokta seçenek sorulur
                    stokSec(this, "Ürün / hizmet seç") { x ->
                        fun ekle(secimAd: String) {
                            kalemDialog(JSONObject().apply {
                                put("stok_id", x.optInt("id"))
                                put("secenek", secimAd)
                                put("aciklama", Secenek.ad(x.s("ad"), secimAd))
                                put("miktar", 1.0)
                                // With a variant chosen, Secenek.fiyat picks the price and gets
                                // fiyat_sayi as its fallback; with no variant, fiyat_sayi is used
                                // directly, defaulting to 0.0.
                                put("birim_fiyat", if (secimAd.isNotBlank()) Secenek.fiyat(x, secimAd, x.optDouble("fiyat_sayi", 0.0)) else x.optDouble("fiyat_sayi", 0.0))
                                put("kdv", x.optDouble("kdv", 20.0))
                            }, -1)
                        }
                        // A stock record that already names a variant is used as is; otherwise the
                        // user is asked through secenekSor before the item dialog opens.
                        if (Secenek.var_(x)) {
                            val on = x.s("secenek")
                            if (on.isNotBlank()) ekle(on) else secenekSor(x) { ekle(it) }
                        } else ekle("")
                    }
                },
                kucukDugme(this, "Serbest kalem", false) {
                    // A free item starts with stok_id 0 and an empty description, so the dialog's
                    // name check must pass before it is added.
                    kalemDialog(JSONObject().apply {
                        put("stok_id", 0); put("aciklama", ""); put("miktar", 1.0); put("birim_fiyat", 0.0); put("kdv", 20.0)
                    }, -1)
                },
            ),
        )
        toplamYazi = yazi("", 15f, Color.parseColor("#4338CA"), true, 10)
        k2.addView(toplamYazi)
        binding.liste.addView(k2)

        // Gönderim
        val k3 = beyazKart(this, 10)
        k3.addView(yazi("Gönderim", 15f, Color.parseColor("#0B1B3F"), true))
        // WhatsApp starts checked, so the default save sends the quote on that channel.
        wa = MaterialCheckBox(this).apply { text = "WhatsApp"; isChecked = true }
        sms = MaterialCheckBox(this).apply { text = "SMS" }
        eposta = MaterialCheckBox(this).apply { text = "E-posta" }
        k3.addView(wa); k3.addView(sms); k3.addView(eposta)
        k3.addView(
            yazi(
                "Hiçbiri seçilmezse teklif taslak olarak kaydedilir; web panelden düzenleyip gönderebilirsiniz.",
                12f, Color.parseColor("#5B6B86"),
            ),
        )
        val kaydet = MaterialButton(this).apply {
            text = "Teklifi kaydet"
            ikonla(this, true, 18)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = getDp(12) }
            setOnClickListener { kaydet() }
        }
        k3.addView(kaydet)
        binding.liste.addView(k3)

        ciz()
    }

    /**
     * Uses Turkish grouping, e.g. 1234.5 gives "1.234,50 TL".
     */
    private fun tl(n: Double) = String.format(Locale("tr"), "%,.2f TL", n)
    /**
     * When a comma is present, dots count as thousands separators and the comma as the decimal
     * mark, so "1.234,5" gives 1234.5. Without a comma, "12.5" parses as 12.5. Unparseable text
     * gives 0.0.
     */
    private fun sayiOku(t: String) = t.trim().let { if (it.contains(',')) it.replace(".", "").replace(',', '.') else it }.toDoubleOrNull() ?: 0.0

    /**
     * sira -1 appends x as a new item; any other value is the index in kalemler that x replaces.
     */
    private fun kalemDialog(x: JSONObject, sira: Int) {
        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(22), getDp(4), getDp(22), 0)
        }
        fun alan(ipucu: String, deger: String, sayi: Boolean): TextInputEditText {
            val (a, e) = girisAlani(ipucu, deger, sayi)
            kutu.addView(a)
            return e
        }
        val ad = alan("Ürün / hizmet", x.s("aciklama"), false)
        val mik = alan("Miktar", fmt(x.optDouble("miktar", 1.0)), true)
        val fiyat = alan("Birim fiyat (KDV hariç, TL)", fmt(x.optDouble("birim_fiyat", 0.0)), true)
        val kdv = alan("KDV %", fmt(x.optDouble("kdv", 20.0)), true)

        val d = MaterialAlertDialogBuilder(this)
            .setTitle(if (sira < 0) "Kalem ekle" else "Kalemi düzenle")
            .setView(kutu)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Tamam") { _, _ ->
                if (ad.text.isNullOrBlank()) return@setPositiveButton mesaj(this, "Ürün / hizmet adını yazın.")
                val adv = ad.text.toString().trim()
                // Inputs are clamped: quantity to at least 0.001 (so "0" becomes 0.001), price to
                // at least zero, and VAT to between 0 and 100.
                x.put("aciklama", adv)
                    .put("miktar", sayiOku(mik.text.toString()).coerceAtLeast(0.001))
                    .put("birim_fiyat", sayiOku(fiyat.text.toString()).coerceAtLeast(0.0))
                    .put("kdv", sayiOku(kdv.text.toString()).coerceIn(0.0, 100.0))
                // For edits, x is a copy made in ciz, so cancelling the dialog leaves the listed
                // item unchanged.
                if (sira < 0) kalemler.add(x) else kalemler[sira] = x
                ciz()
            }
        // Delete works by index; ciz then rebuilds every row, so the later rows get their new
        // indices.
        if (sira >= 0) d.setNeutralButton("Sil") { _, _ -> kalemler.removeAt(sira); ciz() }
        d.show()
    }

    /**
     * Whole numbers print without decimals (3.0 gives "3", 2.5 gives "2.50"). The dot separator
     * lets sayiOku read the value back unchanged.
     */
    private fun fmt(n: Double) = if (n == Math.floor(n)) n.toLong().toString() else String.format(Locale.US, "%.2f", n)

    /**
     * Rebuilds every row and the totals from kalemler; nothing is updated in place.
     */
    private fun ciz() {
        kalemKutu.removeAllViews()
        var ara = 0.0
        var kdvT = 0.0
        if (kalemler.isEmpty()) {
            kalemKutu.addView(yazi("Henüz kalem yok.", 13f, Color.parseColor("#5B6B86"), ust = 6))
        }
        kalemler.forEachIndexed { i, k ->
            val mat = k.optDouble("miktar") * k.optDouble("birim_fiyat")
            ara += mat
            kdvT += k.optDouble("kdv") * mat / 100.0
            kalemKutu.addView(ayirici(this))
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(this@TeklifActivity.yazi(k.s("aciklama"), 14f, Color.parseColor("#0B1B3F"), true))
                addView(
                    this@TeklifActivity.yazi(
                        "${fmt(k.optDouble("miktar"))} × ${tl(k.optDouble("birim_fiyat"))} = ${tl(mat)} + %${fmt(k.optDouble("kdv"))} KDV",
                        12f, Color.parseColor("#5B6B86"),
                    ),
                )
                // The row passes a copy made through toString, so edits reach the list only when
                // the user presses Tamam.
                setOnClickListener { kalemDialog(JSONObject(k.toString()), i) }
                kalemKutu.addView(this)
            }
        }
        toplamYazi.text = if (kalemler.isEmpty()) "" else
            "Ara toplam ${tl(ara)}\nKDV ${tl(kdvT)}\nGenel toplam ${tl(ara + kdvT)}"
        // The totals line is hidden while there are no items.
        toplamYazi.visibility = if (kalemler.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun kaydet() {
        // Ignores taps while a previous save is still in flight.
        if (gonderiliyor) return
        if (cariId == 0) return mesaj(this, "Müşteri seçin.")
        if (kalemler.isEmpty()) return mesaj(this, "En az bir kalem ekleyin.")
        // The items are snapshotted before the coroutine starts, so later list changes do not
        // alter what is sent.
        val json = JSONArray().apply { kalemler.forEach { put(it) } }
        // Checked channels are joined with commas, e.g. WhatsApp plus e-mail gives
        // "whatsapp,mail". With none checked an empty string is sent, which the on-screen note
        // describes as saving a draft.
        val kanallar = listOfNotNull(
            if (wa.isChecked) "whatsapp" else null,
            if (sms.isChecked) "sms" else null,
            if (eposta.isChecked) "mail" else null,
        ).joinToString(",")
        // The flag and the refresh spinner are set together, and the finally block clears them
        // together.
        gonderiliyor = true
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                // Api.post result r supplies "mesaj" for the dialog and "link" for sharing.
                val r = Api.post(
                    "teklif_olustur",
                    mapOf(
                        "cari_id" to cariId.toString(),
                        "konu" to konu.text.toString().trim(),
                        "kalemler" to json.toString(),
                        "gonder" to kanallar,
                    ),
                )
                MaterialAlertDialogBuilder(this@TeklifActivity)
                    .setTitle("Teklif hazır")
                    .setMessage(r.s("mesaj"))
                    .setCancelable(false)
                    .setNeutralButton("Bağlantıyı paylaş") { _, _ ->
                        paylas(this@TeklifActivity, r.s("link"))
                        finish()
                    }
                    .setPositiveButton("Tamam") { _, _ -> finish() }
                    .show()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled lifecycle scope stops the coroutine
                // instead of showing an error.
                throw e
            } catch (e: Exception) {
                // If oturumBitti reports an expired session, it handles the error itself and no
                // message is shown.
                if (!oturumBitti(this@TeklifActivity, e)) mesaj(this@TeklifActivity, hataMetni(e))
            } finally {
                // Runs on success, failure and cancellation, so the button works again and the
                // spinner stops.
                gonderiliyor = false
                binding.yenile.isRefreshing = false
            }
        }
    }
}
