/*
 * Shows the user's patrols over the last 7, 30 or 92 days as a paged list, with a summary strip
 * and date-filter chips. onCreate sets up the screen and calls yukle(true). yukle fetches one page
 * from "devriye_gecmis", appends its rows to satirlar and calls ciz, which rebuilds the whole list
 * from satirlar every time. A fresh load caches the raw response under a key per day range and
 * reads it back on transient errors to draw an offline view. Chip taps, pull-to-refresh and "Daha
 * fazla" all go through yukle, and yukleniyor keeps two loads from running at once.
 */
package com.telbelia.mobil.saha

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Devriye geçmişim — tarih (filtre çipleri) + sayfalama; özet şeridi. */
class DevriyeGecmisActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRotaBinding
    private val tf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * gun sets both the requested date range and the cache key "dv_gecmis_$gun", so each chip
     * keeps its own cached response.
     */
    private var gun = 30   // son N gün
    private var sayfa = 1
    private var sayfaSayisi = 1
    /**
     * Rows from every page loaded so far pile up here; the list is emptied only when a load starts
     * from the beginning.
     */
    private val satirlar = mutableListOf<JSONObject>()
    private var ozet: JSONObject? = null
    private var yukleniyor = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this); SahaPrefs.init(this)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(binding, intent.getStringExtra("baslik") ?: "Devriye geçmişim") { yukle(true) }
        binding.bos.text = "Bu tarih aralığında devriyeniz yok."
        yukle(true)
    }

    /** gun değişkenini bitiş = bugün, başlangıç = bugün − (gun−1). */
    private fun aralik(): Pair<String, String> {
        // For example, with gun = 7 the start moves back 6 days, so the range covers 7 calendar
        // days including today.
        val c = Calendar.getInstance()
        val bit = tf.format(c.time)
        c.add(Calendar.DAY_OF_YEAR, -(gun - 1))
        return tf.format(c.time) to bit
    }

    private fun yukle(bastan: Boolean) {
        // A call made while a load is running is dropped, not queued.
        if (yukleniyor) return
        yukleniyor = true
        if (bastan) { sayfa = 1; satirlar.clear() }
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val (bas, bit) = aralik()
                val r = Api.get("devriye_gecmis", mapOf("bas" to bas, "bit" to bit, "sayfa" to sayfa.toString(), "adet" to "20"))
                // Only the first page is cached, so the offline view can show at most that page.
                if (bastan) SahaPrefs.onbellekYaz("dv_gecmis_$gun", r.toString())
                // max keeps sayfaSayisi at 1 or more when "sayfa_sayisi" is missing or zero. The
                // "Daha fazla" check in ciz compares the page number against this value.
                sayfaSayisi = max(1, r.optInt("sayfa_sayisi", 1)); ozet = r.optJSONObject("ozet")
                r.optJSONArray("devriyeler")?.nesneler()?.let { satirlar.addAll(it) }
                ciz(false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed next page is asked again by the next "Daha fazla".
                if (!bastan) sayfa--
                if (sahaOturumBitti(e)) return@launch
                // The cache is read only for a fresh load that failed with an error SahaApi.gecici
                // accepts; otherwise cev is null and the error message path runs.
                val cev = if (bastan && SahaApi.gecici(e)) SahaPrefs.onbellek("dv_gecmis_$gun") else null
                // The offline branch sets sayfaSayisi to 1 and calls ciz(true), so no "Daha fazla"
                // button appears.
                if (cev != null) { val r = JSONObject(cev); sayfaSayisi = 1; ozet = r.optJSONObject("ozet"); r.optJSONArray("devriyeler")?.nesneler()?.let { satirlar.addAll(it) }; ciz(true) }
                else if (SahaApi.kod(e) == "modul_kapali") { mesaj(hataMetni(e)); finish() }
                else mesaj(hataMetni(e))
            } finally { yukleniyor = false; binding.yenile.isRefreshing = false }
        }
    }

    private fun ciz(cevrimdisi: Boolean) {
        val host = binding.liste
        host.removeAllViews()
        binding.ozet.text = when {
            cevrimdisi -> "Çevrimdışı — son alınan bilgiler gösteriliyor."
            // ort_uyum is left out of the strip when the server sends it as JSON null, not printed
            // as zero.
            ozet != null -> { val o = ozet!!
                "Son $gun gün · ${o.optInt("devriye")} devriye" + (if (o.isNull("ort_uyum")) "" else " · ortalama uyum %${o.optInt("ort_uyum")}") }
            else -> ""
        }
        // Tarih filtresi çipleri
        val cips = listOf(7 to "7 gün", 30 to "30 gün", 92 to "3 ay")
        // The chip whose day count equals gun is drawn as selected. Tapping another chip changes
        // gun and reloads from page one; while a load runs, the tap is ignored, since the reload
        // would be dropped and the running load's rows would stand under the new range.
        host.addView(dugmeSatiri(*cips.map { (n, etiket) ->
            kucukDugme(etiket, birincil = n == gun) { if (gun != n && !yukleniyor) { gun = n; yukle(true) } }
        }.toTypedArray()))

        for (v in satirlar) host.addView(kart(v))
        binding.bos.visibility = if (satirlar.isEmpty()) View.VISIBLE else View.GONE
        // The button raises sayfa before loading, so yukle(false) requests the next page and
        // appends its rows.
        if (!cevrimdisi && sayfa < sayfaSayisi)
            host.addView(dugmeSatiri(kucukDugme("Daha fazla", false) { sayfa++; yukle(false) }))
    }

    private fun kart(x: JSONObject): View {
        val k = beyazKart(8)
        val durum = x.s("durum")
        // Any durum other than "devam" or "tamam", including an empty one, is shown as "Eksik".
        val (dEtiket, dRenk) = when (durum) {
            "devam" -> "Sürüyor" to SAHA_MAVI
            "tamam" -> "Tamamlandı" to SAHA_YESIL
            else -> "Eksik" to SAHA_TURUNCU
        }
        k.addView(yazi(x.s("proje_ad"), 16f, SAHA_LACIVERT, kalin = true))
        k.addView(yazi(trTarih(x.s("baslangic")) +
            (if (x.s("bitis").isBlank()) "" else " – " + trTarih(x.s("bitis")).takeLast(5)) +
            (if (x.optInt("sure_dk") > 0) "  ·  ${dkMetin(x.optInt("sure_dk"))}" else ""), 13f, SAHA_GRI, ust = 2))

        // Rozet satırı
        val rozetRow = LinearLayout(k.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 6.dp, 0, 0)
        }
        rozetRow.addView(rozetGorunum(dEtiket, dRenk))
        // The compliance badge is added only when uyum_yuzde is not null.
        if (!x.isNull("uyum_yuzde")) {
            val u = x.optInt("uyum_yuzde")
            // 95 and above is green, 80 to 94 orange, and lower values red; for example, 87 gives
            // an orange "Uyum %87".
            rozetRow.addView(rozetGorunum("Uyum %$u", if (u >= 95) SAHA_YESIL else if (u >= 80) SAHA_TURUNCU else SAHA_KIRMIZI))
        }
        if (x.optInt("gecersiz") > 0)
            rozetRow.addView(rozetGorunum("${x.optInt("gecersiz")} geçersiz", SAHA_KIRMIZI))
        k.addView(rozetRow)

        val medyaSayisi = x.optInt("medya_sayisi")
        k.addView(yazi("Okunan ${x.optInt("okunan")} / ${x.optInt("nokta_sayisi")} nokta" +
            (if (medyaSayisi > 0) "  ·  $medyaSayisi medya" else "") +
            (if (x.optInt("adim") > 0) "  ·  ${x.optInt("adim")} adım" else "") +
            (if (x.optInt("mesafe_m") > 0) "  ·  ${x.optInt("mesafe_m")} m" else ""), 12.5f, SAHA_GRI, ust = 6))
        k.setOnClickListener {
            // optInt yields 0 when the row has no "id", and the detail screen receives that 0.
            startActivity(Intent(this, DevriyeGecmisDetayActivity::class.java).putExtra("id", x.optInt("id")))
        }
        return k
    }

    private fun rozetGorunum(t: String, r: Int): TextView {
        val v = TextView(this)
        rozet(v, t, r)
        // Each badge wraps its text and keeps a 6dp end margin, so badges placed side by side in
        // the row do not touch.
        v.layoutParams = LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = 6.dp }
        return v
    }
}
