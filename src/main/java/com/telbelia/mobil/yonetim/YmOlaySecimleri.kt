/*
 * Holds code-to-label tables for incident severity, status and type, and builds single-choice
 * colored chip groups. The severity and status tables pair each code with a label and a color,
 * which is the shape secimCipleri takes. The type table maps codes to labels only.
 */
package com.telbelia.mobil.yonetim

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telbelia.mobil.getDp

internal val CIDDIYET = listOf(
    "dusuk" to ("Düşük" to Color.parseColor("#64748B")),
    "orta" to ("Orta" to YM_MAVI),
    "yuksek" to ("Yüksek" to YM_TURUNCU),
    "kritik" to ("Kritik" to YM_KIRMIZI)
)

internal val OLAY_DURUM = listOf(
    "acik" to ("Açık" to YM_KIRMIZI),
    "inceleniyor" to ("İnceleniyor" to YM_TURUNCU),
    "onlem" to ("Önlem alındı" to YM_MAVI),
    "kapandi" to ("Kapandı" to YM_YESIL)
)

internal val OLAY_TUR = listOf(
    "hirsizlik" to "Hırsızlık",
    "kaza" to "Kaza",
    "is_kazasi" to "İş kazası",
    "yangin" to "Yangın",
    "kavga" to "Kavga / arbede",
    "hasar" to "Hasar",
    "guvenlik_ihlali" to "Güvenlik ihlali",
    "saglik" to "Sağlık olayı",
    "diger" to "Diğer"
)

/** Tek seçimli, renkli çip grubu (tag = seçili değer). */
internal fun YmTemel.secimCipleri(
    l: List<Pair<String, Pair<String, Int>>>, secili: String,
    degisti: ((String) -> Unit)? = null
): ChipGroup {
    val g = ChipGroup(this).apply {
        // The tag holds the selected code. It starts as secili even when no entry matches that
        // code.
        isSingleSelection = true; isSelectionRequired = true; tag = secili
    }
    l.forEach { (k, v) ->
        val c = Chip(this).apply {
            // A generated id lets g.check find this chip.
            id = View.generateViewId()
            text = v.first; isCheckable = true
            chipStrokeWidth = getDp(1).toFloat()
            chipStrokeColor = ColorStateList.valueOf(v.second)
            setTextColor(v.second)
            // The tag is updated before degisti runs, so the callback and later readers see the
            // new code.
            setOnClickListener { g.tag = k; degisti?.invoke(k) }
        }
        g.addView(c)
        // A chip is pre-checked only when its code equals secili exactly.
        if (k == secili) g.check(c.id)
    }
    return g
}
