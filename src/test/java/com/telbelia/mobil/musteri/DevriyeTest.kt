/*
 * Checks the customer's patrol report. Field staff start a patrol through the server API and scan
 * its first point inside karodan's setup block, so the data exists before the screen first loads.
 * The test then checks the running patrol, its point list, and an empty period after switching
 * project.
 */
package com.telbelia.mobil.musteri

import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevriyeTest {
    @Test fun sahaninDevriyesiRapordaGorunur() {
        // Holds the scanned point's name outside the setup lambda so the dialog assertion can use
        // it after the screen opens.
        val n = org.json.JSONObject()
        val c = karodan<MDevriyeActivity>("Devriye raporu") {
            // field staff start a patrol at the customer's site and read the first point
            val d = baska("saha@firma.test", "devriye_basla", mapOf("proje_id" to "1", "uuid" to "t-dv-1")).getJSONObject("devriye")
            val x = Harness.sunucu.veri.satirlar("noktalar").first { it.optInt("proje_id") == 1 && it.optInt("sira") == 1 }
            n.put("ad", x.getString("ad"))
            baska("saha@firma.test", "devriye_okut", mapOf("devriye_id" to "${d.getInt("id")}", "kart_no" to x.getString("kart_no"), "uuid" to "t-ok-1"))
        }
        val a = c.get()
        assertEquals("Son 7 gün", a.findViewById<TextView>(R.id.ozet).text.toString())
        assertTrue(gorunur(a.liste, "Sürüyor"))
        Harness.tikla(a.liste, "Sürüyor")
        val p = pencere()
        assertTrue(gorunur(p.kok(), "✓  ${n.getString("ad")}") && gorunur(p.kok(), "Okutulmadı"))
        p.dismiss()
        // another site of the customer has no patrol
        Harness.tikla(a.liste, "Proje: Tüm projeler")
        // Item 2 of the project dialog is expected to be a site with no patrol; a.yuklendi() then
        // waits for the reload before the empty text is read.
        pencere(p).listView.performItemClick(null, 2, 0)
        a.yuklendi()
        assertEquals("Bu dönemde devriye kaydı yok.", a.findViewById<TextView>(R.id.bos).text.toString())
    }
}
