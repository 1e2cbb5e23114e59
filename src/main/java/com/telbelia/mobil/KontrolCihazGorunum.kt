/*
 * Builds a vertical view from a JSON object. The optional "cihaz_kart" object adds a device-card
 * summary. The "kontroller" object adds a checklist section when its "liste" or "sablonlar" array
 * is non-empty. Tapping a checklist row passes that row's id to ac. The add button lets the user
 * pick a template by name and passes the template's id to ekle. When neither section adds a child,
 * the function returns null.
 */
package com.telbelia.mobil

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

/** Cihaz kartı özeti ve kontrol listeleri: listeyi aç (ac) veya şablondan ekle (ekle). */
fun Context.kontrolCihazGorunum(
    j: JSONObject,
    ac: (kontrol: Int) -> Unit,
    ekle: (sablon: Int) -> Unit
): View? {
    val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    j.optJSONObject("cihaz_kart")?.let { kart ->
        kutu.addView(bilgiSatiri(this, "Cihaz kartı", kart.s("ad")))
        kutu.addView(yazi(kart.s("garanti"), 13f, renk(kart.s("garanti_renk"))))
        // A blank counter is filtered out, so sayac "1200" with servis 3 gives "Sayaç: 1200  ·  3
        // servis kaydı", and a blank sayac gives just "3 servis kaydı".
        val ozet = listOf(
            if (kart.s("sayac").isNotBlank()) "Sayaç: " + kart.s("sayac") else "",
            "${kart.optInt("servis")} servis kaydı"
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        kutu.addView(yazi(ozet, 12f, 0xFF5B6B86.toInt()))
        if (kart.s("tekrar").isNotBlank()) {
            kutu.addView(yazi("⚠ Tekrarlayan arıza olabilir: " + kart.s("tekrar"), 13f, Color.parseColor("#DC2626"), true, 2))
        }
    }
    val kontroller = j.optJSONObject("kontroller")
    val liste = kontroller?.optJSONArray("liste")
    val sablonlar = kontroller?.optJSONArray("sablonlar")
    // Either array alone is enough to show the section; with templates but no lists, the header
    // reads "Henüz eklenmedi".
    if ((liste?.length() ?: 0) > 0 || (sablonlar?.length() ?: 0) > 0) {
        kutu.addView(bilgiSatiri(this, "Kontrol listeleri", if ((liste?.length() ?: 0) == 0) "Henüz eklenmedi" else ""))
        for (i in 0 until (liste?.length() ?: 0)) {
            // The loop runs zero times when liste is null, so the non-null assertion is reached
            // only when the array exists.
            val k = liste!!.getJSONObject(i)
            val satir = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 6.dp, 0, 4.dp)
            }
            val baslik = (if (k.optBoolean("tamam")) "✓ " else "○ ") + k.s("ad")
            satir.addView(yazi(baslik, 15f, if (k.optBoolean("tamam")) 0xFF12A150.toInt() else 0xFF0B1B3F.toInt(), true))
            // Raising toplam to at least 1 avoids dividing by zero when it is 0 or missing.
            // Integer division truncates, so dolu 2 of toplam 3 gives 66 percent.
            val toplam = k.optInt("toplam").coerceAtLeast(1)
            val yuzde = k.optInt("dolu") * 100 /toplam
            satir.addView(ilerlemeCubugu(this, yuzde, if (k.optBoolean("tamam")) 0xFF12A150.toInt() else 0xFF1F5EFF.toInt()))
            // This text shows the raw toplam, so a list with toplam 0 still reads "0/0 madde".
            val alt = "${k.optInt("dolu")}/${k.optInt("toplam")} madde" +
                (if (k.optInt("sorun") > 0) " · ${k.optInt("sorun")} uygunsuz" else "") +
                (if (k.optBoolean("zorunlu") && !k.optBoolean("tamam")) " · teslimden önce zorunlu" else "") +
                " — doldurmak için dokunun"
            satir.addView(yazi(alt, 12f, if (k.optInt("sorun") > 0) 0xFFDC2626.toInt() else 0xFF5B6B86.toInt(), ust = 2))
            satir.setOnClickListener { ac(k.optInt("id")) }
            kutu.addView(satir)
        }
        if ((sablonlar?.length() ?: 0) > 0) {
            kutu.addView(dugmeSatiri(this,
                kucukDugme(this, "Kontrol listesi ekle", false) {
                    val adlar = ArrayList<String>().apply {
                        for (i in 0 until sablonlar!!.length()) add(sablonlar.getJSONObject(i).s("ad"))
                    }
                    // The picker index matches the position in sablonlar because adlar was filled
                    // in the same order.
                    secenekSec(this, "Kontrol listesi", adlar) { ekle(sablonlar!!.getJSONObject(it).optInt("id")) }
                }))
        }
    }
    // A null result means neither section produced any content.
    return if (kutu.childCount == 0) null else kutu
}
