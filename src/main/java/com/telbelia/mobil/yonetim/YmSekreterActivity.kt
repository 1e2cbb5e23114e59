/*
 * Shows a secretary screen. It loads a briefing from the API and renders its priority note and its
 * sections of importance-colored, tappable rows into b.liste. It then appends a plain-text
 * question box. If the briefing call returns 403 or 404, ciz shows an empty-state message instead.
 * Questions and replies live in the sohbet list, and sohbetCiz redraws every bubble from it into
 * the box that ciz stores in sohbetKutu. Each question adds itself and a placeholder reply, and a
 * background call later replaces that placeholder by its index.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.io.IOException
import org.json.JSONObject

/** Sekreter — brifing + bir "sekretere sor" sohbeti (düz metin). */
class YmSekreterActivity : YmTemel() {

    override val baslik = "Vela Sekreter"
    /**
     * This is a field, so the history outlives a redraw by ciz and is shown again in the new box.
     */
    private val sohbet = mutableListOf<Pair<Boolean, String>>() // (sende?, metin)
    private var sohbetKutu: LinearLayout? = null

    override suspend fun ciz() {
        val br: JSONObject = try {
            Api.get("ym_brifing").optJSONObject("brifing") ?: JSONObject()
        } catch (e: ApiHata) {
            // Any other error code is rethrown for the caller to handle.
            if (e.kod == 403 || e.kod == 404) {
                b.liste.removeAllViews(); bos(e.message ?: "Sekreter firmanız kapalı."); return
            }
            throw e
        }
        b.liste.removeAllViews()
        // optInt yields 0 when "toplam" is missing.
        b.ozet.text = "${br.optInt("toplam")} konu dikkatinizi bekliyor"

        // Öncelik
        if (br.s("oncelik").isNotBlank()) {
            val k = beyazKart(6)
            // The "✦ " mark is added only when the briefing's "ai" flag is true.
            val baslikYazi = (if (br.optBoolean("ai")) "✦ " else "") + "Öncelik"
            k.addView(yazi(baslikYazi, 12f, Color.parseColor("#4338CA"), true))
            k.addView(yazi(br.s("oncelik"), 14.5f, YM_LACIVERT, false, 4))
            b.liste.addView(k)
        }
        // Bölümler
        for (bl in nesneler(br.optJSONArray("bolumler"))) {
            // Icons starting with "bi-" are dropped. Any other value gets a trailing space, so an
            // empty icon leaves a leading space in the title.
            val ik = bl.s("ikon").let { if (it.startsWith("bi-")) "" else it + " " }
            b.liste.addView(bolumBaslik(ik + bl.s("baslik")))
            val k = beyazKart(6)
            nesneler(bl.optJSONArray("satirlar")).forEachIndexed { i, s ->
                if (i > 0) k.addView(ayirici())
                // Unknown or missing "onem" values fall back to blue.
                val onemRenk = when (s.s("onem")) {
                    "yuksek" -> YM_KIRMIZI; "orta" -> YM_TURUNCU; else -> YM_MAVI
                }
                val satir = yazi("● " + s.s("metin"), 14f, YM_LACIVERT, false, 4)
                val span = SpannableString(satir.text)
                // The range 0 to 1 covers only the "●" bullet, so only the bullet takes the
                // importance color.
                span.setSpan(ForegroundColorSpan(onemRenk), 0, 1, 0)
                satir.text = span
                satir.isClickable = true
                satir.setOnClickListener { ymRotaAc(s.s("rota"), s.s("url")) }
                k.addView(satir)
            }
            b.liste.addView(k)
        }

        // Sohbet
        b.liste.addView(bolumBaslik("Sekretere sor"))
        val sk = beyazKart(6)
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Kept so sohbetCiz has a target. Until this runs, sohbetCiz returns without drawing.
        sohbetKutu = kutu
        sk.addView(kutu)
        sohbetCiz()
        val (girK, girE) = girisAlani("Sorunuzu yazın")
        sk.addView(girK)
        fun sor(soru: String) {
            if (soru.isBlank()) return
            sohbet.add(true to soru); sohbet.add(false to "…"); sohbetCiz(); girE.setText("")
            // This is the placeholder's index, captured before the background call. For example,
            // the first question gives size 2, so yer is 1.
            val yer = sohbet.size - 1
            islem {
                val cevap = try {
                    // A blank reply is shown as "—".
                    Api.post("ym_sekreter_sor", mapOf("soru" to soru)).s("yanit").ifBlank { "—" }
                } catch (e: IOException) { "Bağlantı yok. Tekrar deneyin." }
                catch (e: ApiHata) { e.message ?: "Yanıt alınamadı." }
                // Overwrites this question's "…" placeholder, added in sor(), with the answer or
                // an error text; a later question has its own.
                sohbet[yer] = false to cevap; sohbetCiz()
            }
        }
        // Input is trimmed, and blank text is ignored by sor.
        sk.addView(dugmeSatiri(kucukDugme("Sor", true) { sor(girE.text.toString().trim()) }))
        // Each quick button sends its own label as the question.
        sk.addView(dugmeSatiri(*listOf("Bugün neler var?", "Geciken görevlerim", "Onay bekleyenler")
            .map { s -> kucukDugme(s, false) { sor(s) } }.toTypedArray()))

        b.liste.addView(sk)
    }

    /**
     * Rebuilds every bubble on each call rather than appending one.
     */
    private fun sohbetCiz() {
        val k = sohbetKutu ?: return
        k.removeAllViews()
        for ((ben, m) in sohbet) {
            val y = yazi(m, 14f, if (ben) Color.WHITE else YM_LACIVERT, false, 0).apply {
                setPadding(12.dp, 9.dp, 12.dp, 9.dp)
                background = GradientDrawable().apply {
                    cornerRadius = 16.dp.toFloat()
                    // The user's bubbles are blue with white text and aligned to the end. Replies
                    // are white with a border and aligned to the start.
                    if (ben) { setColor(Color.parseColor("#1F5EFF")) }
                    else { setColor(Color.WHITE); setStroke(1.dp, Color.parseColor("#E3E8F0")) }
                }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = 6.dp; gravity = if (ben) Gravity.END else Gravity.START }
            }
            k.addView(y)
        }
    }
}
