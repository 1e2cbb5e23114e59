/*
 * Tests the management hub, whose box rows start the matching screens and pass the box code as the
 * "kod" extra. Notifications are marked opened on the server when tapped, and ymRotaAc turns an
 * in-app route into a screen start. A route is followed only while its box is listed under
 * ekran.kutular in the profile stored in Prefs.ben. Otherwise a web address is opened with
 * ACTION_VIEW, or a toast points to the web panel.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmMerkezTest {

    @Test fun merkezKutulariVeBildirimleri() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmMerkezActivity::class.java, YmKutu.intent(Ym.c, "ym_ozet")!!)
        assertEquals("2 açılmamış bildirim", a.findViewById<TextView>(R.id.ozet).text.toString())
        Harness.tikla(Ym.liste(a), "Onaylarım")
        val k = shadowOf(a).nextStartedActivity
        assertEquals(YmOnaylarActivity::class.java.name, k.component!!.className)
        assertEquals("ym_onaylar", k.getStringExtra("kod"))
        // an unopened notification is marked opened and its route opens the task
        Harness.tikla(Ym.liste(a), "● Yeni görev: Aylık güvenlik raporu hazırla")
        // Tapping the unread notification adds the user to acanlar on the server; the test waits
        // for that before checking which task screen was started.
        Harness.bekle { Harness.sunucu.veri.bul("ym_bildirimler", 1).getJSONArray("acanlar").length() == 1 }
        val g = shadowOf(a).nextStartedActivity
        assertEquals(YmGorevActivity::class.java.name, g.component!!.className)
        assertEquals(1, g.getIntExtra("id", 0))
        Harness.tikla(Ym.liste(a), "Tüm bildirimler")
        Ym.bekle(a)
        // After the reload, one of the two notifications is still unopened.
        assertEquals("1 açılmamış bildirim", a.findViewById<TextView>(R.id.ozet).text.toString())
        assertNotNull(Harness.bul(Ym.liste(a), "Yeni görev: Aylık güvenlik raporu hazırla"))
    }

    @Test fun rotaYalnizIzinliKutuyuAcar() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmMerkezActivity::class.java)
        // The route path picks the screen and its id query becomes the "id" extra; "ym/filo" shows
        // that a path without a leading slash also resolves, here to the fuel screen.
        a.ymRotaAc("/ym/olaylar?id=1", "")
        assertEquals(1, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        a.ymRotaAc("ym/filo", "")
        assertEquals(YmYakitActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // without the box the route is closed: a web address opens in the browser, else a notice
        Prefs.ben = JSONObject(Prefs.ben!!).apply { getJSONObject("ekran").put("kutular", JSONArray()) }.toString()
        a.ymRotaAc("/ym/olaylar?id=1", "https://panel.firma.test/olay/1")
        val w = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, w.action)
        assertEquals("https://panel.firma.test/olay/1", w.dataString)
        a.ymRotaAc("/ym/olaylar?id=1", "")
        // With no web address given, nothing starts and only the toast is left.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("Bu kaydı web panelinden açabilirsiniz.", Ym.toast())
    }
}
