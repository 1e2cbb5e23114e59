/*
 * Gives the cards on a screen a look chosen by their title: a light tinted background, a colored
 * border and an icon in a colored box. izle hooks a layout listener once per window, and tara
 * walks the whole view tree on every layout pass. Each card goes to boya, which finds a title
 * through baslikBul and ilkYazi and gets an icon and color from bul. The R.id.nora_renk tag holds
 * the state: null means not yet tried, false means tried with no matching keyword, and true means
 * painted.
 */
package com.telbelia.mobil

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.card.MaterialCardView
import java.util.Locale

/**
 * Ekrandaki kartlari basligina gore boyar: renkli zemin, kenarlik ve renkli kutu icinde ikon.
 * Eslesme basliktaki anahtar kelimelere gore yapilir.
 */
object Renk {
    // baslik (kucuk harf) icindeki kelime -> drawable + renk
    private val tablo = listOf(
        Triple(listOf("imza"),                                              R.drawable.ic_imza,       "#DB2777"),
        Triple(listOf("ödeme", "tahsilat", "bakiye", "hesap", "kasa", "borç", "alacak"), R.drawable.ic_m_kart, "#E8890C"),
        Triple(listOf("müşteri", "cari", "kime", "yetkili", "iletişim"),    R.drawable.ic_m_kisi,     "#1F5EFF"),
        Triple(listOf("ürün", "sepet", "kalem", "satış"),              R.drawable.ic_m_sepet,    "#12A150"),
        Triple(listOf("parça", "işlem", "işçilik", "malzeme"),             R.drawable.ic_anahtar,    "#7C3AED"),
        Triple(listOf("cihaz", "garanti", "seri", "sayaç"),                 R.drawable.ic_cihaz_ekran,"#0891B2"),
        Triple(listOf("fotoğraf", "resim", "görsel"),                       R.drawable.ic_kamera,     "#DB2777"),
        Triple(listOf("kontrol", "onay"),                                   R.drawable.ic_m_onay,     "#4F46E5"),
        Triple(listOf("teslim"),                                      R.drawable.ic_teslim,    "#12A150"),
        Triple(listOf("arıza", "tespit", "not", "açıklama", "yapılan"), R.drawable.ic_not,              "#0EA5A4"),
        Triple(listOf("geçmiş", "durum", "süreç", "hareket", "son "), R.drawable.ic_gecmis,       "#6366F1"),
        Triple(listOf("randevu", "takvim", "planlan", "bugün", "hafta"), R.drawable.ic_m_takvim,     "#0891B2"),
        Triple(listOf("adres", "konum", "ziyaret", "rota", "harita"),           R.drawable.ic_m_konum,     "#E5484D"),
        Triple(listOf("stok", "depo", "sayım", "barkod"),                 R.drawable.ic_m_barkod,   "#F59E0B"),
        Triple(listOf("teklif", "fatura", "belge", "sözleşme"),            R.drawable.ic_m_teklif,   "#7C3AED"),
        Triple(listOf("ek bilgi", "özel", "bilgi"),                        R.drawable.ic_bilgi,      "#0EA5E9"),
        Triple(listOf("performans", "özet", "ciro", "rapor", "puan", "hedef", "kazanç"), R.drawable.ic_grafik, "#DB2777"),
        Triple(listOf("ekip", "personel", "teknisyen"),                  R.drawable.ic_m_ekip,     "#4F46E5"),
        Triple(listOf("ödeme", "para"),                               R.drawable.ic_nakit,      "#E8890C"),
    )

    /**
     * Returns the first table entry, in list order, with a keyword that is a substring of the
     * title. "ödeme" also appears in the later nakit entry, so that entry can match only through
     * "para".
     */
    fun bul(baslik: String): Pair<Int, Int>? {
        // The Turkish locale maps "I" to "ı" and "İ" to "i", so "ARIZA" becomes "arıza" and
        // matches its entry.
        val s = baslik.lowercase(Locale("tr"))
        // This is a plain substring check, so "not" also matches "notlar". "son " keeps its
        // trailing space, so it matches only before another word.
        val h = tablo.firstOrNull { it.first.any { k -> s.contains(k) } } ?: return null
        return h.second to Color.parseColor(h.third)
    }

    /** Ekrandaki kartlari izler; yeni gelince de boyar. */
    fun izle(activity: Activity) {
        if (activity is MainActivity || activity is GirisActivity) return
        val kok = activity.window.decorView
        // The decor view tag makes repeated calls for the same window add only one listener.
        if (kok.getTag(R.id.nora_renk) != null) return
        kok.setTag(R.id.nora_renk, true)
        val icerik = activity.findViewById<View>(android.R.id.content) ?: return
        // The listener fires on every global layout, so cards added later are painted too. The
        // tags on cards keep finished cards from being processed again.
        kok.viewTreeObserver.addOnGlobalLayoutListener {
            // Errors are swallowed so a failed scan cannot break the layout pass.
            try { tara(icerik) } catch (_: Exception) {}
        }
        try { tara(icerik) } catch (_: Exception) {}
    }

    private fun tara(view: View) {
        // A card is any MaterialCardView, or a LinearLayout whose R.id.nora_kart tag is true.
        val kart = view is MaterialCardView || (view is LinearLayout && view.getTag(R.id.nora_kart) == true)
        if (kart && view.getTag(R.id.nora_renk) == null) {
            // Marking the card false before boya keeps the same card from being re-entered on
            // later scans unless boya resets the tag.
            view.setTag(R.id.nora_renk, false) // aday isaretle (tekrar islemesin)
            boya(view as ViewGroup)
        }
        if (view is ViewGroup) {
            // The scan also descends into cards, so nested cards are handled too.
            for (i in 0 until view.childCount) tara(view.getChildAt(i))
        }
    }

    /** Karttaki ilk gorunur TextView'u en fazla 3 seviye derinlige kadar bulur (baslik).
     *  Buton, EditText veya bos metinse null doner. */
    private fun ilkYazi(g: ViewGroup, derinlik: Int = 0): TextView? {
        for (i in 0 until g.childCount) {
            val c = g.getChildAt(i)
            // Only GONE children are skipped. INVISIBLE ones still count.
            if (c.visibility == View.GONE) continue
            if (c is TextView) {
                // Ilk metin bulundu: buton/EditText/bos degilse baslik adayi
                return if (c is Button || c is EditText || c.text.isNullOrBlank()) null else c
            }
            if (c is ViewGroup && derinlik < 3) {
                val y = ilkYazi(c, derinlik + 1)
                // A child group that has children ends the search even when it returned null. Only
                // an empty group lets the loop move on to the next sibling.
                if (y != null || c.childCount > 0) return y
            }
        }
        return null
    }

    /** Baslik: kartin ilk okunur metni, en az 14.5sp ve kalin ise. */
    private fun baslikBul(g: ViewGroup): TextView? {
        val c = ilkYazi(g) ?: return null
        // Dividing pixel size by scaledDensity gives sp. For example, 48px at 3.0 is 16sp and
        // passes, while 42px is 14sp and fails. The typeface must also be bold.
        return if (c.textSize / c.resources.displayMetrics.scaledDensity >= 14.5f
            && c.typeface?.isBold == true) c else null
    }

    private fun boya(kart: ViewGroup) {
        val t = baslikBul(kart)
        // Resetting the tag to null lets a later layout pass retry, for example after the title
        // text has been set.
        if (t == null) { kart.setTag(R.id.nora_renk, null); return } // baslik yok -> tekrar denensin
        // When no keyword matches, the tag stays false and the card is not retried.
        val (ikon, renk) = bul(t.text.toString()) ?: return
        kart.setTag(R.id.nora_renk, true)
        val c = kart.context

        // Yumusak gecisli zemin + ince renkli kenarlik
        val acik = ColorUtils.blendARGB(Color.WHITE, renk, 0.09f)
        val cerceve = ColorUtils.blendARGB(Color.WHITE, renk, 0.30f)
        // The gradient runs from the light tint at the top to white across the lower two of its
        // three stops.
        val zemin = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(acik, Color.WHITE, Color.WHITE))
        if (kart is MaterialCardView) {
            kart.strokeColor = cerceve
            val r = kart.radius
            // Zemin kartin ilk alt ogesine uygulanir
            val ic = kart.getChildAt(0)
            // The background goes on the first child, rounded with the card's radius. A card with
            // no child only gets the stroke.
            if (ic != null) { zemin.cornerRadius = r; ic.background = zemin }
        } else {
            zemin.cornerRadius = 20.dp.toFloat()
            zemin.setStroke(1.dp, cerceve)
            kart.background = zemin
        }

        // Basligin hemen onunde XML'de gomulu bir ikon varsa onu yeniden
        // bicimlendir; yoksa drawable'i basa ekle.
        val ebeveyn = t.parent as? LinearLayout
        val idx = if (ebeveyn != null) ebeveyn.indexOfChild(t) else -1
        // An existing icon is reused only when it is an ImageView directly before the title in a
        // horizontal LinearLayout.
        val onceki = if (ebeveyn != null && ebeveyn.orientation == LinearLayout.HORIZONTAL && idx > 0)
            ebeveyn.getChildAt(idx - 1) as? ImageView else null

        if (onceki != null) {
            // A 34dp box with 8dp padding on each side leaves 18dp for the image.
            val lp = onceki.layoutParams; lp.width = 34.dp; lp.height = 34.dp; onceki.layoutParams = lp
            onceki.setPadding(8.dp, 8.dp, 8.dp, 8.dp)
            val d = GradientDrawable(); d.cornerRadius = 11.dp.toFloat()
            d.setColor(ColorUtils.blendARGB(Color.WHITE, renk, 0.15f))
            onceki.background = d
            // This branch tints the existing image with the card color. The ikon from the table is
            // not used here.
            onceki.imageTintList = ColorStateList.valueOf(renk)
            (t.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart = 10.dp
        } else if (t.compoundDrawablesRelative[0] == null) {
            // mutate keeps the tint from spreading to other users of the same drawable. If loading
            // fails, the card is already tagged true and keeps its new background.
            val ic = ContextCompat.getDrawable(c, ikon)?.mutate() ?: return
            ic.setTint(renk)
            val kutu = GradientDrawable(); kutu.cornerRadius = 11.dp.toFloat()
            kutu.setColor(ColorUtils.blendARGB(Color.WHITE, renk, 0.15f))
            val ld = LayerDrawable(arrayOf(kutu, ic))
            // Only layer 1, the icon, is inset, so the colored box fills the whole bounds.
            ld.setLayerInset(1, 8.dp, 8.dp, 8.dp, 8.dp)
            // setCompoundDrawablesRelative uses the drawable's current bounds, so they must be set
            // before the call.
            ld.setBounds(0, 0, 34.dp, 34.dp)
            t.setCompoundDrawablesRelative(ld, null, null, null)
            t.compoundDrawablePadding = 10.dp
            t.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }
}
