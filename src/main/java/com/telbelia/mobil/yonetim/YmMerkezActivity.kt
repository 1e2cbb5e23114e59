/*
 * Shows the management hub: it fetches ym_ozet, draws a three-column grid of mapped boxes, then
 * draws a notification card under it. By default the notifications come from the summary. Once tum
 * is set, a second request fetches up to 100 of them, and the button that sets it calls yukle to
 * redraw. Tapping an unopened notification sends ym_bildirim_ac and then follows its route.
 * Tapping a box opens its screen through YmKutu.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.basincaKucul
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

/** Yönetim merkezi: kutu ızgarası ve bildirim listesi (açılınca okundu işaretlenir). */
class YmMerkezActivity : YmTemel() {

    override val baslik = "Yönetim Merkezi"
    /**
     * Only ever switches from false to true here, so the full list stays in use for the rest of
     * this activity's life.
     */
    private var tum = false

    override fun kur() {
        b.bos.text = "Bildirim yok."
    }

    override suspend fun ciz() {
        val o = Api.get("ym_ozet")
        val bil = nesneler(
            if (!tum) o.optJSONArray("bildirimler")
            else Api.get("ym_bildirimler", mapOf("limit" to "100"))
                .optJSONArray("bildirimler")
        )
        // The count comes from the summary response even when the full list is shown, e.g.
        // okunmamis 3 gives "3 açılmamış bildirim".
        b.ozet.text = if (o.optInt("okunmamis") > 0) "${o.optInt("okunmamis")} açılmamış bildirim"
        else "Tüm bildirimler açıldı"

        // ciz runs again on each yukle, so the old views must be removed first or the grid and
        // list would appear twice.
        b.liste.removeAllViews()

        // Bir ekrana eşlenebilen kutular
        val kutular = nesneler(o.optJSONArray("kutular")).filter { YmKutu.ekran(it.s("kod")) != null }
        val izgara = GridLayout(this).apply {
            columnCount = 3
            // Splits the screen width minus 28dp into three columns. For example, at 1080px wide
            // and density 3, 28dp is 84px, so each tile is (1080-84)/3 = 332px.
            val en = (resources.displayMetrics.widthPixels - 28.dp) / 3
            kutular.forEach { addView(kutu(it, en)) }
        }
        b.liste.addView(izgara)

        // Bildirim merkezi
        b.liste.addView(bolumBaslik(if (tum) "Tüm bildirimler" else "Son bildirimler"))
        val kart = beyazKart(8)
        if (bil.isEmpty()) kart.addView(yazi("Bildirim yok.", 14f, YM_GRI))
        // Separators go only between rows, never above the first one.
        bil.forEachIndexed { i, n ->
            if (i > 0) kart.addView(ayirici())
            val acildi = n.optBoolean("acildi")
            val satir = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 6.dp, 0, 6.dp); isClickable = true
                // An unopened notification gets a leading bullet and bold navy text, while an
                // opened one is plain grey.
                addView(yazi((if (acildi) "" else "● ") + n.s("baslik"),
                    14.5f, if (acildi) YM_GRI else YM_LACIVERT, !acildi))
                if (n.s("metin").isNotBlank())
                    addView(yazi(n.s("metin").take(160),
                        12.5f, YM_GRI, ust = 2))
                addView(yazi(
                    "${n.s("tur_ad")} · ${n.s("zaman")}",
                    11.5f, Color.parseColor("#94A3B8"), ust = 2))
                setOnClickListener {
                    // acildi is read when the row is drawn, so only a row that was unopened at
                    // that time sends the mark-read call. Navigation below happens either way.
                    if (!acildi) islem {
                        yaz("ym_bildirim_ac", mapOf("id" to n.optInt("id").toString()), "Bildirim açıldı")
                    }
                    ymRotaAc(this@YmMerkezActivity, n.s("rota"), n.s("url"))
                }
            }
            kart.addView(satir)
        }
        b.liste.addView(kart)
        // The expand button appears only in summary mode, and only when that mode has at least one
        // notification.
        if (!tum && bil.isNotEmpty()) {
            b.liste.addView(dugmeSatiri(
                kucukDugme("Tüm bildirimler", false) {
                    tum = true; yukle()
                }))
        }
    }

    /**
     * Builds one grid tile. The padded outer layout takes the computed column width, and the white
     * card inside it holds the badge and the title.
     */
    private fun kutu(k: JSONObject, en: Int): View {
        val sar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = GridLayout.LayoutParams().apply { width = en; setMargins(0, 6.dp, 0, 0) }
            setPadding(4.dp, 4.dp, 4.dp, 4.dp)
        }
        // Uses the box's own colour when renk gives one, otherwise the blue default.
        val renk = renk(k.s("renk"), Color.parseColor("#1D4ED8"))
        val kart = beyazKart(0).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(6.dp, 14.dp, 6.dp, 12.dp)
            minimumHeight = 92.dp
        }
        val rozet = k.optInt("rozet")
        kart.addView(TextView(this).apply {
            // Badge examples: 0 shows "●", 7 shows "7", 150 shows "99+".
            text = if (rozet > 0) (if (rozet > 99) "99+" else rozet.toString()) else "●"
            textSize = if (rozet > 0) 15f else 18f
            setTextColor(renk); setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        })
        kart.addView(yazi(k.s("baslik"), 12.5f, YM_LACIVERT, true, 6)
            .apply { gravity = Gravity.CENTER; maxLines = 2 })
        kart.isClickable = true
        kart.setOnClickListener {
            // If the code has no mapped screen, intent is null and the tap does nothing.
            YmKutu.intent(this, k.s("kod"))?.let { i -> startActivity(i) }
        }
        basincaKucul(kart)
        sar.addView(kart)
        return sar
    }
}
