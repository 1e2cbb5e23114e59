/*
 * Shows the customer's service requests page by page and lets them book a workshop or on-site
 * appointment, or file a free-form fault request. getir loads the "randevu" endpoint and keeps the
 * response in ayar. On page 1 it rebuilds the header card; later pages only append request rows.
 * Booking runs gunSec, then saatSec, which fetches the chosen day's slots, then form(slot), while
 * a free request goes straight to form(null). form reads its options from ayar, posts to one of
 * two endpoints and, on success, reloads page 1.
 */
package com.telbelia.mobil.musteri

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MRandevuActivity : MTemel() {

    override val varsayilanBaslik = "Randevu al"
    /**
     * Read lazily from the launching intent; when true, the free-request flow is used even if the
     * server reports appointments as active.
     */
    private val talepModu by lazy { intent.getBooleanExtra("talep", false) }
    /**
     * Last response of getir, shared by gunSec and form for days, the saved address, the on-site
     * flag and device types; null until the first load finishes.
     */
    private var ayar: JSONObject? = null

    override suspend fun getir(sayfa: Int) {
        val r = Api.get("randevu", mapOf("sayfa" to sayfa.toString()))
        ayar = r
        devami = r.optBoolean("devami")
        // Example: aktif=true but opened with talep=true gives false, so the header offers "Talep
        // oluştur" and skips the day picker.
        val randevu = r.optBoolean("aktif") && !talepModu
        // Only the first page clears the list and adds the header card and section title, so later
        // pages land below the rows already shown.
        if (sayfa == 1) {
            b.liste.removeAllViews()
            b.ozet.text = if (randevu)
                "Uygun bir gün ve saat seçin; firma onaylayınca size bilgi verilir."
            else "Arızayı yazın; firma inceleyip sizinle iletişime geçer."

            // Üst bilgi kartı: ne yapılacağı + giriş butonu
            val k = kart(ust = 4)
            k.addView(yazi(if (randevu) "Yeni servis randevusu" else "Yeni servis talebi", 17f, koyu, true))
            k.addView(yazi(
                if (randevu) "Atölyeye getirme${if (r.optBoolean("yerinde")) " ya da yerinde servis" else ""} için randevu alın."
                else "Cihazınızın arızasını bildirin.", 13f, gri, false, 2))
            k.addView(dugmeSatiri(
                kucukDugme(if (randevu) "Randevu al" else "Talep oluştur", true) {
                    if (randevu) gunSec() else form(null)
                }))
            b.liste.addView(k)
            b.liste.addView(bolumBaslik("Taleplerim"))
        }
        val l = r.optJSONArray("talepler")
        if (l != null) for (i in 0 until l.length()) b.liste.addView(satir(l.getJSONObject(i)))
        // The empty-state text appears only when page 1 has no rows; an empty later page adds
        // nothing.
        if (sayfa == 1 && (l?.length() ?: 0) == 0)
            b.liste.addView(yazi("Henüz talebiniz yok.", 13f, gri, false, 8).apply {
                setPadding(6.dp, 8.dp, 0, 0)
            })
        bosGoster("", false)
        dahaFazla()
    }

    /**
     * Builds one card per request; the card is tappable only when servis_id is positive, and then
     * opens MServisDetayActivity with that id.
     */
    private fun satir(x: JSONObject): View {
        val sid = x.optInt("servis_id")
        val k = kart(ust = 8, tik = if (sid > 0) {{ startActivity(Intent(this@MRandevuActivity, MServisDetayActivity::class.java).putExtra("id", sid)) }} else null)
        k.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(this@MRandevuActivity.yazi(x.s("cihaz").ifBlank { "Servis talebi" }, 15f, koyu, true)
                .apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
            addView(TextView(this@MRandevuActivity).apply {
                val durum = x.s("durum")
                // The badge colour depends on the status prefix: "Servis…" is green, "Sonu…" is
                // grey, and any other status is amber.
                rozet(this, durum, Color.parseColor(when {
                    durum.startsWith("Servis") -> "#12A150"
                    durum.startsWith("Sonu") -> "#5B6B86"
                    else -> "#D97706"
                }))
            })
        })
        if (x.s("ariza").isNotBlank()) k.addView(yazi(x.s("ariza"), 13f, koyu, false, 4))
        // A confirmed appointment time wins over the preferred time, and blank parts are dropped;
        // e.g. blank randevu and blank fis_no with tercih set give "Tercih: … · Talep: …".
        val tarihler = listOf(
            if (x.s("randevu").isNotBlank()) "Randevu: ${x.s("randevu")}"
            else if (x.s("tercih").isNotBlank()) "Tercih: ${x.s("tercih")}" else "",
            "Talep: ${x.s("tarih")}", x.s("fis_no"))
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        k.addView(yazi(tarihler, 12f, gri, false, 4))
        return k
    }

    // Tarih biçimlendirme: "2026-07-07" → "7 Temmuz Salı"
    private fun gunAdi(g: String): String {
        // Any parse or format failure returns the input string unchanged, so callers always get
        // something to show.
        return try {
            java.text.SimpleDateFormat("d MMMM EEEE", java.util.Locale("tr"))
                .format(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(g)!!)
        } catch (e: Exception) { g }
    }

    /**
     * Lists only days whose cached "bos" count is positive; the counts come from the last page
     * load, which is why saatSec fetches fresh slots.
     */
    private fun gunSec() {
        val gunler = ayar?.optJSONArray("gunler") ?: JSONArray()
        val l = (0 until gunler.length()).map { gunler.getJSONObject(it) }.filter { it.optInt("bos") > 0 }
        if (l.isEmpty()) { mesaj(this, "Yakın tarihte boş randevu yok. Talep oluşturmak için firmayı arayabilirsiniz."); return }
        MaterialAlertDialogBuilder(this).setTitle("Gün seçin")
            .setItems(l.map { "${gunAdi(it.s("gun"))}  ·  ${it.optInt("bos")} boş saat" }.toTypedArray()) { _, i -> saatSec(l[i].s("gun")) }
            .setNegativeButton("Vazgeç", null).show()
    }

    /**
     * Loads the slots for the chosen day and keeps those with free capacity; if none are left it
     * shows a message and reopens the day list, and "Geri" returns to the day list too.
     */
    private fun saatSec(gun: String) {
        lifecycleScope.launch {
            try {
                val r = Api.get("randevu_saatler", mapOf("gun" to gun))
                val s = r.optJSONArray("saatler") ?: JSONArray()
                val l = (0 until s.length()).map { s.getJSONObject(it) }.filter { it.optInt("bos") > 0 }
                if (l.isEmpty()) { mesaj(this@MRandevuActivity, "Bu günde boş saat kalmadı, başka gün seçin."); gunSec(); return@launch }
                MaterialAlertDialogBuilder(this@MRandevuActivity).setTitle(gunAdi(gun))
                    .setItems(l.map { it.s("saat") }.toTypedArray()) { _, i -> form(l[i]) }
                    .setNegativeButton("Geri") { _, _ -> gunSec() }.show()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a closed screen stops the coroutine instead of
                // showing it as an error message.
                throw e
            } catch (e: Exception) { if (!oturumBitti(this@MRandevuActivity, e)) mesaj(this@MRandevuActivity, hataMetni(e)) }
        }
    }

    // slot != null → randevu, null → serbest talep formu
    private fun form(slot: JSONObject?) {
        // Without a loaded ayar the form is not shown at all.
        val a = ayar ?: return
        val ic = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 4.dp, 20.dp, 8.dp)
        }
        // The first ten characters of zaman are taken as the yyyy-MM-dd date that gunAdi formats.
        if (slot != null) ic.addView(yazi("📅 ${gunAdi(slot.s("zaman").take(10))}  ${slot.s("saat")}", 15f, koyu, true))
        // Changed only by the chip click handlers; it stays "atolye" when the chips are not shown.
        var tip = "atolye"
        val (adresK, adres) = girisAlani("Adres (yerinde servis için)", a.s("adres"), satir = 2)
        // The service-type chips and address field appear for free requests or when on-site
        // service is offered; otherwise the request is always sent as a workshop visit.
        if (a.optBoolean("yerinde") || slot == null) {
            ic.addView(ChipGroup(this).apply {
                isSingleSelection = true
                isSelectionRequired = true
                listOf("atolye" to "Atölyeye getireceğim", "yerinde" to "Yerinde servis").forEach { (d, et) ->
                    addView(Chip(context).apply {
                        text = et
                        isCheckable = true
                        isChecked = d == tip   // varsayılan “Atölyeye getireceğim”
                        setOnClickListener { tip = d; adresK.visibility = if (d == "yerinde") View.VISIBLE else View.GONE }
                    })
                }
            })
            // The address field starts hidden, prefilled with the saved address, and is shown only
            // after the on-site chip is tapped.
            adresK.visibility = View.GONE
            ic.addView(adresK)
        }
        val turler = a.optJSONArray("cihaz_turleri")
        val (turK, tur) = girisAlani("Cihaz türü")
        if (turler != null && turler.length() > 0) {
            // When the server supplies device types, the field cannot be typed into; tapping opens
            // a picker and writes the chosen type.
            tur.isFocusable = false
            tur.setOnClickListener {
                val l = (0 until turler.length()).map { i -> turler.optString(i) }
                secenekSec("Cihaz türü", l) { tur.setText(turler.optString(it)) }
            }
        }
        ic.addView(turK)
        val (markaK, marka) = girisAlani("Marka"); ic.addView(markaK)
        val (modelK, model) = girisAlani("Model"); ic.addView(modelK)
        val (arizaK, ariza) = girisAlani("Arıza / şikâyet", satir = 3); ic.addView(arizaK)
        val (telK, tel) = girisAlani("İletişim telefonu (isteğe bağlı)")
        // The phone field is added only to the free-request form; an appointment sends the slot's
        // zaman instead.
        if (slot == null) { tel.inputType = android.text.InputType.TYPE_CLASS_PHONE; ic.addView(telK) }

        val d = MaterialAlertDialogBuilder(this).setTitle(if (slot != null) "Randevu bilgileri" else "Servis talebi")
            .setView(androidx.core.widget.NestedScrollView(this).apply { addView(ic) })
            .setNegativeButton("Vazgeç", null).setPositiveButton("Gönder", null).show()
        // The click handler is replaced after show() so that failed validation leaves the dialog
        // open; the builder's default handler would close it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val ar = ariza.text.toString().trim()
            // The fault text is required and must be at least 5 characters after trimming;
            // example: "ses " trims to 3 characters and is rejected.
            if (ar.length < 5) { arizaK.error = "Arızayı kısaca yazın (en az 5 karakter)."; return@setOnClickListener }
            if (tip == "yerinde" && adres.text.toString().isBlank()) { adresK.error = "Yerinde servis için adres gerekli."; return@setOnClickListener }
            // The address is sent only for on-site service, otherwise as an empty string.
            val p = mutableMapOf(
                "servis_tipi" to tip, "adres" to if (tip == "yerinde") adres.text.toString().trim() else "",
                "cihaz_turu" to tur.text.toString().trim(),
                "marka" to marka.text.toString().trim(), "model" to model.text.toString().trim(), "ariza" to ar)
            if (slot != null) p["zaman"] = slot.s("zaman") else p["telefon"] = tel.text.toString().trim()
            (it as View).isEnabled = false
            // The button was disabled just before this, so a second tap cannot send the request
            // twice; it is enabled again only if the call fails.
            lifecycleScope.launch {
                try {
                    val r = Api.post(if (slot != null) "randevu_kaydet" else "talep_kaydet", p)
                    d.dismiss()
                    MaterialAlertDialogBuilder(this@MRandevuActivity).setTitle("Alındı")
                        .setMessage(r.s("mesaj").ifBlank { "Talebiniz alındı." }).setPositiveButton("Tamam", null).show()
                    // Reloads the first page so that the new request appears at the top of the
                    // list.
                    yukle(1)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    it.isEnabled = true
                    if (!oturumBitti(this@MRandevuActivity, e)) mesaj(this@MRandevuActivity, hataMetni(e))
                }
            }
        }
    }
}
