/*
 * Tests the patrol history list and its detail screen against seeded devriyeler rows. The list
 * pages 20 cards at a time, filters by a day range, keeps the loading range when another is
 * tapped, and offline shows the first page kept for the range. The detail lists point states,
 * draws the trace on a WebView map page, opens photos through a FileProvider URI and closes itself
 * for an unknown id.
 */
package com.telbelia.mobil.saha

import android.content.Intent
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevriyeGecmisTest {
    private val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** A finished patrol of the field staff, this many days ago: Ana Kapı read, Otopark not. */
    private fun devriye(gun: Long, medya: JSONArray = JSONArray()): JSONObject {
        val bas = LocalDateTime.now().minusDays(gun).withNano(0)
        // Point builder: a read point is stamped five minutes after the start, marked manuel and
        // cevrimdisi, gets the given media and gecerli false; an unread one has an empty zaman and
        // gecerli null.
        fun n(i: Int, ad: String, okundu: Boolean) = JSONObject().put("nokta_id", i).put("nokta", ad).put("sira", i)
            .put("okundu", okundu).put("zaman", if (okundu) bas.plusMinutes(5).format(f) else "").put("gecerli", if (okundu) false else JSONObject.NULL)
            .put("manuel", okundu).put("cevrimdisi", okundu).put("not", "").put("medya", if (okundu) medya else JSONArray())
        // Each patrol lasts 30 minutes, for hesap_id 2 in proje_id 1; ekle returns the stored row,
        // whose id the detail test uses.
        return Saha.veri.ekle("devriyeler", JSONObject().put("hesap_id", 2).put("proje_id", 1).put("personel", "Saha Personeli")
            .put("baslangic", bas.format(f)).put("bitis", bas.plusMinutes(30).format(f)).put("adim", 900).put("mesafe_m", 700)
            .put("medya", JSONArray()).put("noktalar", JSONArray().put(n(1, "Ana Kapı", true)).put(n(2, "Otopark", false))))
    }

    /**
     * Counts TextViews reading Merkez Plaza under the list, one per patrol card.
     */
    private fun kartlar(a: android.app.Activity): Int {
        var n = 0
        fun say(v: android.view.View) { if (v is TextView && v.text == "Merkez Plaza") n++ else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) say(v.getChildAt(i)) }
        say(Saha.liste(a))
        return n
    }

    @Test fun gecmisSayfalanirSuzulurCevrimdisiOnbellektenGorunur() {
        Saha.giris()
        // The table is emptied first so only this test's 25 patrols exist.
        val t = Saha.veri.tablo("devriyeler"); while (t.length() > 0) t.remove(0)
        for (g in 0L until 24L) devriye(g)
        // The 40-day-old patrol falls outside 30 days but inside the 92-day range, which is why
        // that range shows 25.
        devriye(40)
        val a = Saha.kutu("Devriye geçmişi", DevriyeGecmisActivity::class.java).get()
        val ozet = a.findViewById<TextView>(R.id.ozet)
        // Each read point is gecerli false, and the summary expects an average of %0.
        Harness.bekle { ozet.text == "Son 30 gün · 24 devriye · ortalama uyum %0" }
        assertEquals(20, kartlar(a))
        // the next page fails once, then comes when asked again
        Saha.kapat()
        Harness.tikla(Saha.liste(a), "Daha fazla")
        // Waits for the failed load to end before the server comes back.
        Harness.bekle { !a.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        Saha.ac()
        Harness.tikla(Saha.liste(a), "Daha fazla")
        Harness.bekle { kartlar(a) == 24 }
        // The read point with gecerli false shows up as 1 geçersiz.
        assertNotNull(Harness.bul(Saha.liste(a), "1 geçersiz"))
        // another range tapped while one loads: the loading range stands
        Harness.tikla(Saha.liste(a), "3 ay")
        Harness.tikla(Saha.liste(a), "30 gün")
        // The 3 ay tap wins: the summary reports 92 days and 25 patrols although 30 gün was tapped
        // during the load.
        Harness.bekle { ozet.text.startsWith("Son 92 gün · 25 devriye") }
        Harness.tikla(Saha.liste(a), "30 gün")
        Harness.bekle { ozet.text.startsWith("Son 30 gün") }

        // offline: the first page kept for this range
        Saha.kapat()
        val b = Robolectric.buildActivity(DevriyeGecmisActivity::class.java).setup().get()
        // This new screen cannot reach the server, so it reports the offline state and shows the
        // 20 cards of the kept first page.
        Harness.bekle { b.findViewById<TextView>(R.id.ozet).text == "Çevrimdışı — son alınan bilgiler gösteriliyor." }
        assertEquals(20, kartlar(b))
    }

    @Test fun ayrintiNoktalarIzVeMedyaAcilir() {
        Saha.giris()
        val md = Saha.veri.ekle("devriye_medya", JSONObject().put("tip", "foto").put("tur", "image/jpeg")
            .put("veri", Base64.getEncoder().encodeToString(Saha.resim(4))))
        val d = devriye(0, JSONArray().put(JSONObject().put("id", md.optInt("id")).put("tip", "foto")))
        // Trace points start one minute after now, inside the 30-minute window of the patrol
        // started now, one second apart.
        val bas = System.currentTimeMillis() + 60_000
        for (i in 0 until 3) Saha.veri.ekle("konumlar", JSONObject().put("hesap_id", 2).put("lat", listOf(41.0082, 41.0084, 41.0086)[i])
            .put("lng", 28.9784).put("zaman", bas + i * 1000))
        val g = Saha.kutu("Devriye geçmişi", DevriyeGecmisActivity::class.java).get()
        Saha.var_(g, "Merkez Plaza")
        Harness.tikla(Saha.liste(g), "Merkez Plaza")
        val i = shadowOf(g).nextStartedActivity
        assertEquals(d.optInt("id"), i.getIntExtra("id", 0))
        val a = Robolectric.buildActivity(DevriyeGecmisDetayActivity::class.java, i).setup().get()
        Saha.var_(a, "Noktalar")
        // The invalid, manual, offline and unread point states and the trace section must all
        // appear.
        for (r in listOf("Geçersiz", "Elle", "Çevrimdışı", "Okutulmadı", "Devriye izi")) assertNotNull(r, Harness.bul(Saha.liste(a), r))
        // the route map page: Leaflet from the app's assets with the trace
        val w = (0 until (Saha.liste(a) as android.view.ViewGroup).childCount).map { (Saha.liste(a) as android.view.ViewGroup).getChildAt(it) }
            .filterIsInstance<WebView>().single()
        // The map page is loaded as data with a base URL; it must embed Leaflet and a polyline of
        // the trace, including the middle point 41.0084.
        val sayfa = shadowOf(w).lastLoadDataWithBaseURL.data
        assertTrue(sayfa.contains("Leaflet 1.9.4") && sayfa.contains("L.polyline(iz"))
        assertTrue(sayfa.contains("[41.0084,28.9784]"))
        // a thumbnail opens in the viewer through the FileProvider
        fun bulResim(v: android.view.View): ImageView? = v as? ImageView
            ?: (v as? android.view.ViewGroup)?.let { g2 -> (0 until g2.childCount).firstNotNullOfOrNull { bulResim(g2.getChildAt(it)) } }
        bulResim(Saha.liste(a))!!.performClick()
        Harness.bekle { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val ac = shadowOf(a).nextStartedActivity
        assertEquals("image/*", ac.type)
        // The photo is exposed as a content URI under the com.telbelia.mobil.dosya authority, path
        // foto, with a dvgoster_ file prefix.
        assertTrue(ac.data.toString().startsWith("content://com.telbelia.mobil.dosya/foto/dvgoster_"))

        // another person's patrol or none: the screen says so and closes
        val yok = Robolectric.buildActivity(DevriyeGecmisDetayActivity::class.java, Intent().putExtra("id", 999)).setup().get()
        Harness.bekle { yok.isFinishing }
    }
}
