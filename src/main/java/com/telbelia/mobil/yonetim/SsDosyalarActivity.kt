/*
 * Shows the files and steps assigned to the user, with a segment selector that filters them. `kur`
 * builds the selector from `suz`. Picking a segment stores its key, rebuilds with `kur` and calls
 * `yukle`. `ciz` requests the whole list each time it runs and filters it locally by `suz`. It
 * adds an intro text, a counter card, one row per file from `dosyaSatir`, or an empty-state
 * message. Tapping a row opens `SsDosyaActivity` with that file's id.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dp
import com.telbelia.mobil.ilerlemeCubugu
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

class SsDosyalarActivity : YmTemel() {
    override val baslik = "Dosyalarım"
    /**
     * Segment key that `ciz` filters by. The default "acik" shows the open list unfiltered.
     */
    private var suz = "acik"

    override fun kur() {
        segment(
            listOf("acik" to "Açık", "bana" to "Sizden bekleyen", "gecikti" to "Gecikmede", "kapanan" to "Son kapananlar"),
            suz
        ) { suz = it; kur(); yukle() }
    }

    override suspend fun ciz() {
        val r = Api.get("ss_dosya_liste")
        // Old rows are removed first, so a redraw does not show them twice.
        b.liste.removeAllViews()
        var dosyalar = nesneler(r.optJSONArray("dosyalar"))
        val kapanan = nesneler(r.optJSONArray("kapanan"))
        // The count is taken before the filters below run, so it always shows the total of open
        // files, whatever segment is chosen. A blank name falls back to "Sanal Sekreter".
        b.ozet.text = "${r.s("avatar")} ${r.s("ad").ifBlank { "Sanal Sekreter" }}".trim() +
            " · ${dosyalar.size} açık dosya"

        b.liste.addView(yazi("Sekreterin size atadığı dosyalar ve adımlar. Çoğu adımı kayıtlardan kendisi doğrular; size kalanları buradan tamamlayın.",
            12.5f, YM_GRI, false, 4).apply { setPadding(4.dp, 4.dp, 4.dp, 0) })

        // The counter card is added only when the response has a "sayac" object. Any missing count
        // shows as 0.
        r.optJSONObject("sayac")?.let { sy ->
            b.liste.addView(beyazKart(8).also { kart ->
                kart.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(sayac(sy.optInt("acik"), "açık", YM_LACIVERT))
                    addView(sayac(sy.optInt("gecikti"), "gecikmede", YM_KIRMIZI))
                    addView(sayac(sy.optInt("hafta"), "bu hafta kapandı", YM_YESIL))
                })
            })
        }

        // "kapanan" swaps in the closed list. "gecikti" keeps files flagged gecikti or kirmizi.
        // "bana" keeps files whose "bana" array is non-empty. Any other key leaves the open list
        // as it is.
        if (suz == "kapanan") dosyalar = kapanan
        if (suz == "gecikti") dosyalar = dosyalar.filter { it.optBoolean("gecikti") || it.optBoolean("kirmizi") }
        if (suz == "bana") dosyalar = dosyalar.filter { (it.optJSONArray("bana")?.length() ?: 0) > 0 }

        for (d in dosyalar) b.liste.addView(dosyaSatir(d))
        // The empty message is chosen by the same key, and "acik" falls to the else branch.
        if (dosyalar.isEmpty()) bos(
            when (suz) {
                "kapanan" -> "Son 14 günde kapanan dosyanız yok."
                "gecikti" -> "Gecikmede dosya yok."
                "bana" -> "Sizden bekleyen adım yok."
                else -> "Size atanmış açık dosya yok."
            }
        )
    }

    private fun sayac(n: Int, ad: String, renk: Int): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Zero width with weight 1 lets the three counters share the row equally.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        addView(yazi(n.toString(), 20f, renk, true).apply { gravity = Gravity.CENTER })
        addView(yazi(ad, 12f, YM_GRI).apply { gravity = Gravity.CENTER })
    }

    private fun dosyaSatir(d: JSONObject): View {
        // "ilerleme" holds [done, total]. A missing array gives 0/0.
        val il = d.optJSONArray("ilerleme")
        val t = il?.optInt(0) ?: 0
        val n = il?.optInt(1) ?: 0
        val acik = d.optBoolean("acik")
        val alt = mutableListOf(
            d.s("tur_ad"),
            "$t/$n adım",
            if (acik) "${d.s("gun")}. gün" else "kapandı"
        )
        // The deadline is shown only for open files with a non-blank termin.
        if (acik && d.s("termin").isNotBlank()) alt += "termin ${ymTarih(d.s("termin"))}"
        val bana = buildList {
            val ja = d.optJSONArray("bana")
            if (ja != null) for (i in 0 until ja.length()) add(ja.optString(i))
        }
        val renk = renk(d.s("renk"), YM_MAVI)
        var altMetin = alt.joinToString(" · ")
        // Steps waiting on the user go on a second line, comma-separated.
        if (bana.isNotEmpty()) altMetin += "\nSizden: " + bana.joinToString(", ")
        // A kirmizi flag adds a dot before the title and overrides the row color with red.
        val kart = satir(
            (if (d.optBoolean("kirmizi")) "● " else "") + d.s("baslik"),
            altMetin,
            if (d.optBoolean("kirmizi")) YM_KIRMIZI else renk,
            listOf(d.s("durum_ad") to renk(d.s("durum_renk"), YM_GRI))
        ) { startActivity(Intent(this, SsDosyaActivity::class.java).putExtra("id", d.optInt("id"))) }
        // The bar is skipped when the total is 0, which avoids dividing by zero. The percent uses
        // integer division: 3 of 4 steps gives 75. Closed files get a green bar. The bar is added
        // only if the row is a LinearLayout.
        if (n > 0) (kart as? LinearLayout)?.addView(ilerlemeCubugu(t * 100 / n, if (acik) renk else YM_YESIL))
        return kart
    }
}
