/*
 * Handles product option definitions kept under a JSON object's "sec" key: checking that they
 * exist, parsing a stored option key, pricing a selection and reading stock per key. secenekSor
 * builds a dialog with one single-choice chip group per definition and preselects values from a
 * previous key. It hands the chosen key to sonuc only once every required option is picked. Keys
 * are "name: value" pairs joined with " · ", the same form that coz parses back and stok looks up.
 */
package com.telbelia.mobil

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

object Secenek {

    /**
     * True only when sec.tanim exists and has at least one entry; a null x gives false.
     */
    fun var_(x: JSONObject?): Boolean {
        return (x?.optJSONObject("sec")?.optJSONArray("tanim")?.length() ?: 0) > 0
    }

    // Parses "key: value · key: value" into a map with lowercased keys.
    fun coz(an: String): Map<String, String> {
        return an.split(" · ").mapNotNull { s ->
            val i = s.indexOf(':')
            if (i <= 0) null else s.substring(0, i).trim().lowercase(Locale("tr")) to s.substring(i + 1).trim()
        }.toMap()
    }

    /**
     * Adds the fark of each matching value to taban, but a matched value flagged sabit replaces
     * the whole price, and the last such value wins. Example: taban 100, "Renk: Kırmızı" with fark
     * 5 and "Beden: L" with fark -2 gives 103.
     */
    fun fiyat(x: JSONObject, an: String, taban: Double): Double {
        val t = x.optJSONObject("sec")?.optJSONArray("tanim") ?: return taban
        val m = coz(an)
        var f = 0.0
        var sabit: Double? = null
        for (i in 0 until t.length()) {
            val o = t.getJSONObject(i)
            // Definition names are lowercased with Turkish rules to match coz's keys, and
            // definitions with no selection are skipped.
            val v = m[s(o, "ad").lowercase(Locale("tr"))] ?: continue
            val d = o.optJSONArray("degerler") ?: continue
            for (j in 0 until d.length()) {
                val dd = d.getJSONObject(j)
                if (!s(dd, "ad").equals(v, true)) continue
                if (dd.optBoolean("sabit")) sabit = dd.optDouble("fark") else f += dd.optDouble("fark")
            }
        }
        return sabit ?: (taban + f)
    }

    fun stok(x: JSONObject, an: String): String {
        // Stock is stored as strings keyed by the full option key; a missing key or a missing stok
        // object gives "0".
        return x.optJSONObject("sec")?.optJSONObject("stok")?.optString(an, "0") ?: "0"
    }

    fun ad(ad: String, an: String): String {
        return if (an.isBlank()) ad else "$ad ($an)"
    }
}

fun Context.secenekSor(
    x: JSONObject,
    onceki: String = "",
    sonuc: (String) -> Unit,
) {
    // With no definitions, sonuc receives an empty key at once and no dialog is shown.
    val sec = x.optJSONObject("sec") ?: return sonuc("")
    val tanimlar = sec.optJSONArray("tanim") ?: return sonuc("")
    // With a single definition, each chip shows its own stock; otherwise stock for the whole
    // combination appears below the groups.
    val tek = tanimlar.length() == 1
    val kayitli = Secenek.coz(onceki)
    val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(getDp(20), getDp(8), getDp(20), 0) }
    val gruplar = mutableListOf<Pair<JSONObject, ChipGroup>>()
    fun tl(v: Double): String = String.format(Locale("tr"), "%,.2f", v)
    for (i in 0 until tanimlar.length()) {
        val t = tanimlar.getJSONObject(i)
        kutu.addView(yazi(this, t.s("ad") + if (t.optBoolean("zorunlu")) " *" else " (isteğe bağlı)", 13f, Color.parseColor("#5B6B86"), true, if (i > 0) 12 else 0))
        val g = ChipGroup(this).apply { isSingleSelection = true; isSelectionRequired = false }
        val deg = t.optJSONArray("degerler")
        for (j in 0 until (deg?.length() ?: 0)) {
            val d = deg!!.getJSONObject(j)
            val fark = d.optDouble("fark")
            val etiket = when {
                d.optBoolean("sabit") -> " = ${tl(fark)}"
                // Values within 0.001 of zero get no price label, and negative values show a minus
                // sign with the absolute amount.
                abs(fark) > 0.001 -> (if (fark > 0) " +" else " −") + tl(abs(fark))
                else -> ""
            }
            val stk = if (tek) {
                "  ·  ${Secenek.stok(x, "${t.s("ad")}: ${d.s("ad")}")} ad."
            } else {
                ""
            }
            val chip = Chip(this).apply {
                text = d.s("ad") + etiket + stk
                isCheckable = true
                tag = d.s("ad")
                // Preselects the chip whose name matches the saved value for this option, ignoring
                // case.
                isChecked = (kayitli[t.s("ad").lowercase(Locale("tr"))] ?: "").equals(d.s("ad"), true)
            }
            g.addView(chip)
        }
        kutu.addView(g); gruplar += t to g
    }
    val bilgi = yazi(
        this,
        "",
        12f,
        Color.parseColor("#5B6B86"),
        false,
        10,
    )
    kutu.addView(bilgi)
    // Selected values as "name: value" joined, and the first required option left unselected
    fun anahtar(): Pair<String, String?> {
        val p = mutableListOf<String>()
        var eksik: String? = null
        gruplar.forEach { (o, g) ->
            val c = (0 until g.childCount).mapNotNull { k -> g.getChildAt(k) as? Chip }.firstOrNull { it.isChecked }
            when {
                c == null -> if (o.optBoolean("zorunlu") && eksik == null) eksik = o.s("ad")
                else -> p += "${o.s("ad")}: ${c.tag}"
            }
        }
        return Pair(p.joinToString(" · "), eksik)
    }
    fun bilgiYaz() {
        val (an, eksik) = anahtar()
        // The stock line stays empty until every required option is picked and at least one value
        // is selected.
        bilgi.text = if (eksik != null || an.isBlank()) "" else if (tek) "" else "Stok: ${Secenek.stok(x, an)}"
    }
    gruplar.forEach { it.second.setOnCheckedStateChangeListener { _, _ -> bilgiYaz() } }
    bilgiYaz()
    val d = MaterialAlertDialogBuilder(this).setTitle(x.s("ad").ifBlank { "Seçenek" }).setView(ScrollView(this).apply { addView(kutu) })
        .setNegativeButton("Vazgeç", null).setPositiveButton("Ekle", null).show()
    // The positive listener is replaced after show(), so a missing required choice keeps the
    // dialog open instead of the default auto-dismiss.
    d.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
        val (an, eksik) = anahtar()
        when {
            eksik != null -> mesaj(this, "“$eksik” seçeneğini seçin.")
            else -> { d.dismiss(); sonuc(an) }
        }
    }
}
