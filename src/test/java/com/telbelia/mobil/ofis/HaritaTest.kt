/*
 * Checks the field map page and its JavaScript bridge. The page is loaded as data with a local
 * asset base URL and no Leaflet placeholder markers left. The test calls the bridge object Nora by
 * reflection and reads the app's answer from the last evaluated veri(...) call. Saving a geocoded
 * address adds an adres_konumlar row whose coordinates come back on the next request. The ara and
 * detay calls start a dialer and the service screen.
 */
package com.telbelia.mobil.ofis

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import com.telbelia.mobil.SahaHaritaActivity
import com.telbelia.mobil.ServisActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HaritaTest {
    @Test fun sayfaKopruIleIsleriCizer() {
        val a = ac(SahaHaritaActivity::class.java)
        val w = a.findViewById<WebView>(R.id.harita)
        val sayfa = shadowOf(w).lastLoadDataWithBaseURL
        assertEquals("https://appassets.androidplatform.net/", sayfa.baseUrl)
        assertFalse(sayfa.data.contains("/*LEAFLET_JS*/") || sayfa.data.contains("/*LEAFLET_CSS*/"))
        assertTrue(sayfa.data.contains(".leaflet-container") && sayfa.data.contains("L.map(") && sayfa.data.contains("Nora.veriIste()"))
        // the page asks for its data through the bridge
        val nora = shadowOf(w).getJavascriptInterface("Nora")
        // Calls a bridge method by name with the given arguments, using the first public method
        // with that name.
        fun kopru(ad: String, vararg x: Any) = nora.javaClass.methods.first { it.name == ad }.apply { isAccessible = true }.invoke(nora, *x)
        kopru("veriIste")
        bekle { shadowOf(w).lastEvaluatedJavascript?.startsWith("veri(") == true }
        // The argument of veri(...) is a JSON string literal. Wrapping it as the value of key v
        // lets JSONObject unquote it, and the resulting text is parsed again to reach isler.
        fun isler() = JSONObject(JSONObject("{\"v\":" + shadowOf(w).lastEvaluatedJavascript.removePrefix("veri(").removeSuffix(")") + "}")
            .getString("v")).getJSONArray("isler")
        val l = isler()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.kapsam).visibility)
        assertEquals(41.07, (0 until l.length()).map { l.getJSONObject(it) }.first { it.getInt("id") == 701 }.getDouble("lat"), 1e-6)
        // an address the page found is stored and comes back with its coordinates
        kopru("konumKaydet", "Atatürk Cad. No:5, Kadıköy, İstanbul", "40.99", "29.03", true)
        bekle { Harness.sunucu.veri.satirlar("adres_konumlar").size == 1 }
        kopru("veriIste")
        bekle { (0 until isler().length()).any { isler().getJSONObject(it).optDouble("lat") == 40.99 } }
        kopru("ara", 701)
        assertEquals("tel:02125550701", shadowOf(a).nextStartedActivity.data.toString())
        kopru("detay", 702)
        val i: Intent = shadowOf(a).nextStartedActivity
        assertEquals(ServisActivity::class.java.name, i.component!!.className)
        assertEquals(702, i.getIntExtra("id", 0))
    }
}
