/*
 * Checks the customer's shift screen. A day shift for today is put into vardiya_plan before login,
 * then the plan row and the monthly attendance grid are read. Today's cell shows Y, counted as
 * missed, until field staff start work through mesai_basla; after that it shows G.
 */
package com.telbelia.mobil.musteri

import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VardiyaTest {
    @Test fun planVePuantaj() {
        // today the guard has a day shift at the customer's site
        val bugun = LocalDate.now()
        val c = karodan<MVardiyaActivity>("Vardiya") {
            val t = Harness.sunucu.veri.tablo("vardiya_plan")
            // Removes existing rows for today's weekday, walking from the end so removals don't
            // shift indexes still to be visited.
            for (k in t.length() - 1 downTo 0) if (t.getJSONObject(k).optInt("hafta_gunu") == bugun.dayOfWeek.value) t.remove(k)
            t.put(JSONObject().put("id", 99).put("hesap_id", 2).put("hafta_gunu", bugun.dayOfWeek.value).put("proje_id", 1)
                .put("vardiya_kod", "G").put("vardiya_ad", "Gündüz").put("baslangic", "08:00").put("bitis", "16:00").put("renk", "#1F5EFF"))
        }
        val a = c.get()
        assertTrue(a.findViewById<TextView>(R.id.ozet).text.startsWith("Vardiya planı · "))
        assertTrue(gorunur(a.liste, "Gündüz  ·  08:00–16:00  ·  Merkez Plaza"))
        Harness.tikla(a.liste, "Aylık puantaj")
        a.yuklendi()
        assertTrue(a.findViewById<TextView>(R.id.ozet).text.startsWith("Puantaj · "))
        // today's shift counts as missed until the guard starts work
        assertTrue(gorunur(a.liste, "${bugun.dayOfMonth}\nY"))
        baska("saha@firma.test", "mesai_basla", mapOf("uuid" to "t-mesai-1"))
        c.donus()
        assertTrue(gorunur(a.liste, "${bugun.dayOfMonth}\nG"))
    }
}
