/*
 * Renders one month of attendance records for the signed-in user. The `ay` calendar is the shared
 * month cursor: it sets both the `ay` API parameter and the cache key. `goster` rebuilds the whole
 * list from one response: month navigation buttons, an optional summary card, then one card per
 * day. The navigation buttons shift `ay` by one month and then call `yukle()`.
 */
package com.telbelia.mobil.saha

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.renk
import com.telbelia.mobil.rozetDolu
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/** Aylık puantaj gösterimi — ay gezgini + gün kartları.
 *  Önbellek anahtarı seçili aya göredir. */
class PuantajimActivity : SahaListeActivity() {

    override val baslik = "Puantajım"
    override val bosMetin = "Bu ay için puantaj kaydı yok."
    /**
     * The key is recomputed on every read, so each month is cached under its own key of the form
     * puantaj_YYYY-MM.
     */
    override val onbellekAnahtari: String get() = "puantaj_" + ayMetni()

    /**
     * Starts at the current moment; only its YEAR and MONTH fields are ever read.
     */
    private val ay = Calendar.getInstance()

    /**
     * Calendar.MONTH is zero-based, hence the +1; Locale.US keeps the digits ASCII so the API
     * value and the cache key stay stable.
     */
    private fun ayMetni(): String =
        String.format(Locale.US, "%04d-%02d", ay.get(Calendar.YEAR), ay.get(Calendar.MONTH) + 1)

    override suspend fun getir(): JSONObject = Api.get("puantajim", mapOf("ay" to ayMetni()))

    override fun goster(r: JSONObject) {
        // Ay gezgini
        val adAy = ay.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale("tr"))
            .orEmpty().replaceFirstChar { it.titlecase(Locale("tr")) }
        b.ozet.text = "$adAy ${ay.get(Calendar.YEAR)}"
        b.liste.removeAllViews()
        val bu = Calendar.getInstance()
        // True when the shown month is today's month, which stops navigation into future months;
        // it is evaluated once per render.
        val bitti = (ay.get(Calendar.YEAR) == bu.get(Calendar.YEAR) &&
                ay.get(Calendar.MONTH) == bu.get(Calendar.MONTH))
        b.liste.addView(dugmeSatiri(this,
            kucukDugme(this, "‹ Önceki ay", false) { ay.add(Calendar.MONTH, -1); yukle() },
            kucukDugme(this, "Sonraki ay ›", false) { if (!bitti) { ay.add(Calendar.MONTH, 1); yukle() } }
                .apply { isEnabled = !bitti }))

        // Ay özeti
        r.optJSONObject("ozet")?.let { o ->
            b.liste.addView(beyazKart().apply {
                addView(yazi("Ay özeti", 16f, SAHA_LACIVERT, true))
                addView(yazi("Çalışılan gün: ${sayi(o.optDouble("calisilan_gun"))}   ·   " +
                        "Çalışma: ${sayi(o.optDouble("calisma_saat"))} saat", 14f, SAHA_LACIVERT,
                    ust = 6))
                addView(yazi("Fazla mesai: ${sayi(o.optDouble("fazla_mesai_saat"))} saat   ·   " +
                        "Geç kalma: ${dkMetin(o.optInt("gec_kalma_dk"))}", 13f, SAHA_GRI,
                    ust = 4))
                addView(yazi("İzinli: ${o.optInt("izinli_gun")}   ·   " +
                        "Raporlu: ${o.optInt("raporlu_gun")}   ·   " +
                        "Devamsız: ${o.optInt("devamsiz_gun")}   ·   " +
                        "Hafta tatili: ${o.optInt("hafta_tatili")}",
                    13f, SAHA_GRI, ust = 4))
            })
        }

        // Gün kartları
        val gunler = r.optJSONArray("gunler")?.nesneler().orEmpty()
        if (gunler.isNotEmpty()) b.liste.addView(bolumBaslik("Günler"))
        // Dates are compared as plain strings, so newest-first order holds only if "tarih" uses a
        // sortable text form.
        gunler.sortedByDescending { it.s("tarih") }.forEach { b.liste.addView(gunKarti(it)) }
        // The empty-state message is toggled only by the day list, even when a summary card is
        // shown.
        bos(gunler.isEmpty())
    }

    /**
     * A NaN from optDouble on a missing key shows as "0". Whole values drop the decimals, so 8.0
     * gives "8", and 7.5 gives "7,5" under the Turkish locale.
     */
    private fun sayi(d: Double): String =
        if (d.isNaN()) "0"
        else if (d % 1.0 == 0.0) d.toLong().toString() else String.format(Locale("tr"), "%.1f", d)

    private fun gunKarti(g: JSONObject): View {
        val kart = beyazKart(8)
        kart.addView(LinearLayout(kart.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            val rz = TextView(kart.context)
            // The badge shows "kisa", or "kod" when that is blank.
            rozetDolu(rz, g.s("kisa").ifBlank { g.s("kod") }, renk(g.s("renk")))
            addView(rz)
            addView(yazi("  " + trTarih(g.s("tarih")) + "  ·  " + g.s("ad"), 15f, SAHA_LACIVERT, true))
        })
        val satir = mutableListOf<String>()
        if (g.s("giris").isNotBlank())
            // An open shift shows "…" as its end time, and a shift ending the next day gets "
            // (+1)", e.g. "22:00–06:00 (+1)".
            satir.add(g.s("giris") + "–" + g.s("cikis").ifBlank { "…" } +
                    (if (g.optBoolean("cikis_ertesi_gun")) " (+1)" else ""))
        // Zero or missing minute values add no segment, so the detail line is omitted when nothing
        // applies.
        if (g.optInt("sure_dk") > 0)
            satir.add(dkMetin(g.optInt("sure_dk")))
        if (g.optInt("fm_dk") > 0) satir.add("FM " + dkMetin(g.optInt("fm_dk")))
        if (g.optInt("gec_dk") > 0) satir.add("geç " + dkMetin(g.optInt("gec_dk")))
        if (satir.isNotEmpty())
            kart.addView(yazi(satir.joinToString("  ·  "), 13f, SAHA_GRI, ust = 6))
        // Blank parts are dropped, so the footer line appears only if a project, shift or joker
        // flag exists.
        val alt = listOf(g.s("proje_ad"), g.s("vardiya"),
            if (g.optBoolean("joker")) "joker" else "").filter { it.isNotBlank() }
        if (alt.isNotEmpty())
            kart.addView(yazi(alt.joinToString("  ·  "), 12f, SAHA_GRI, ust = 2))
        return kart
    }
}
