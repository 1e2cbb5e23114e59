/*
 * Robolectric tests for the patrol tour screen and its location service. A tour is started,
 * visited, reloaded and finished through the screen, while tur() reads the newest turlar row to
 * check the stored trace, visits and status. Location points sit in the TurPrefs buffer, put there
 * by the test or by the service, and a later load or send is expected to move them into the tour's
 * iz array and empty the buffer. Is.giris clears that buffer and turId before each test, so each
 * test starts with no active tour.
 */
package com.telbelia.mobil.sahais

import com.telbelia.mobil.Harness
import com.telbelia.mobil.saha.DenetimBaslatActivity
import com.telbelia.mobil.saha.DenetimFormActivity
import com.telbelia.mobil.saha.Saha
import com.telbelia.mobil.saha.TurActivity
import com.telbelia.mobil.saha.TurKonumServisi
import com.telbelia.mobil.saha.TurPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TurTest {
    /**
     * Tests only start or add tours in order, so the last row is the tour under test.
     */
    private fun tur() = Saha.veri.satirlar("turlar").last()

    @Test fun turBaslarZiyaretIzGecmisVeBitis() {
        Is.giris()
        val c = Saha.kutu("Mobil tur", TurActivity::class.java)
        val a = c.get()
        Saha.var_(a, "Devriye turuna çık")
        Harness.tikla(Saha.liste(a), "Devriye turuna çık")
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Devriye turu başladı." }
        Saha.var_(a, "● Tur sürüyor · TUR-0001")
        assertTrue(Harness.bul(Saha.liste(a), "Merkez Plaza") != null)   // the next planned project
        // Drains the started-service queue until null and expects TurKonumServisi among its
        // entries, proving that starting a tour launched the location service.
        assertTrue(generateSequence { shadowOf(Saha.app).nextStartedService }.any { it.component?.className == TurKonumServisi::class.java.name })

        // the recorded trace is sent on the next load, and the distance grows from it
        TurPrefs.ekle(JSONObject().put("lat", "41.0172000").put("lng", "28.9784000"))
        // Pausing and resuming the screen triggers a reload, which sends the buffered point.
        c.pause().resume()
        // The iz array reaching two entries, together with an empty buffer and a finished refresh,
        // shows the point was delivered and stored.
        Is.bekle { tur().getJSONArray("iz").length() == 2 && TurPrefs.tampon().length() == 0 &&
            !a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(com.telbelia.mobil.R.id.yenile).isRefreshing }
        Saha.var_(a, "Konum izi kaydediliyor")

        // a project without questions: a visit with a note, marked outside its area
        Harness.tikla(Saha.liste(a), "Projeye vardım")
        Is.bekle { ShadowDialog.getLatestDialog() != null && Saha.baslik() == "Proje seçin" }
        Saha.sec("Liman Deposu")
        // The visit dialog repeats the chosen project's name before the note is typed.
        assertTrue(Harness.bul(Saha.diyalog().window!!.decorView, "Liman Deposu") != null)
        Saha.yaz("Kapı kilitli"); Saha.dugme()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Ziyaret kaydedildi; proje alanının dışında olarak işaretlendi." }
        Saha.var_(a, "1. Liman Deposu")
        assertTrue(Harness.bul(Saha.liste(a), "✓ Liman Deposu") != null)
        assertEquals("Kapı kilitli", tur().getJSONArray("ziyaretler").getJSONObject(0).getString("not"))

        // a project with questions opens the inspection start
        Harness.tikla(Saha.liste(a), "Projeye vardım")
        Harness.bekle { Saha.baslik() == "Proje seçin" }
        Saha.sec("Merkez Plaza")
        // Merkez Plaza has questions, so choosing it starts DenetimBaslatActivity with proje_id 1
        // in place of the note dialog.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DenetimBaslatActivity::class.java.name, i.component!!.className)
        assertEquals(1, i.getIntExtra("proje_id", 0))

        // Menu item 1 opens the list of the user's tours, whose first entry is this tour.
        shadowOf(a).clickMenuItem(1)
        Harness.bekle { Saha.baslik() == "Turlarım" }
        assertTrue(Saha.diyalog().listView.adapter.getItem(0).toString().startsWith("TUR-0001"))
        Saha.dugme()

        Harness.tikla(Saha.liste(a), "Turu bitir"); Saha.dugme()
        Harness.bekle { Saha.baslik() == "Tur bitti · TUR-0001" }
        assertEquals("kapali", tur().getString("durum"))
        Saha.var_(a, "Devriye turuna çık")
        // After finishing, TurPrefs.turId is back to 0 and the screen again offers a new tour.
        assertEquals(0, TurPrefs.turId)
    }

    @Test fun acikDenetimliTurYineDeBiterTaslakSatirdanAcilir() {
        Is.giris()
        val c = Saha.kutu("Mobil tur", TurActivity::class.java)
        val a = c.get()
        Saha.var_(a, "Devriye turuna çık")
        Harness.tikla(Saha.liste(a), "Devriye turuna çık")
        Saha.var_(a, "Projeye vardım")
        Harness.tikla(Saha.liste(a), "Projeye vardım")
        Harness.bekle { Saha.baslik() == "Proje seçin" }
        Saha.sec("Merkez Plaza")
        // Replays the intent the tour screen started, so the inspection start screen gets the same
        // project and tour.
        val d = Robolectric.buildActivity(DenetimBaslatActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        Saha.var_(d, "Bu denetim turun 1. ziyareti olarak kaydedilecek.")
        Saha.var_(d, "Konum alındı (±8 m)")
        Harness.tikla(Saha.liste(d), "Denetimi başlat")
        Harness.bekle { shadowOf(d).peekNextStartedActivity() != null }
        assertEquals(DenetimFormActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)

        c.pause().resume()
        Saha.var_(a, "1. Merkez Plaza")
        Harness.tikla(Saha.liste(a), "1. Merkez Plaza")
        // Tapping the visit row opens its draft inspection, id 1.
        assertEquals(1, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        Harness.tikla(Saha.liste(a), "Turu bitir"); Saha.dugme()
        // An unfinished inspection brings a warning dialog first; confirming it still closes the
        // tour.
        Harness.bekle { Saha.baslik() == "Bitmemiş denetim" }
        Saha.dugme()
        Harness.bekle { Saha.baslik() == "Tur bitti · TUR-0001" }
        assertEquals("kapali", tur().getString("durum"))
        // finishing a tour closed meanwhile reloads instead of failing
        Saha.veri.ekle("turlar", JSONObject().put("hesap_id", 2).put("durum", "acik").put("no", "TUR-0002").put("baslangic", "2026-01-01 08:00:00")
            .put("bitis", "").put("iz", org.json.JSONArray()).put("ziyaretler", org.json.JSONArray()))
        // The reload picks up the open TUR-0002 that was added straight to the table.
        c.pause().resume()
        Saha.var_(a, "● Tur sürüyor · TUR-0002")
        // The tour is closed on the server side just before the user taps finish, and the screen
        // returns to its start state.
        tur().put("durum", "kapali")
        Harness.tikla(Saha.liste(a), "Turu bitir"); Saha.dugme()
        Saha.var_(a, "Devriye turuna çık")
    }

    @Test fun izServisteKaydedilipGonderilir() {
        Is.giris()
        // Starts a tour by a direct API call and stores its id in TurPrefs.turId, so the service
        // then runs with that tour in place.
        TurPrefs.turId = com.telbelia.mobil.Api.postSenkron("tur_basla", mapOf("uuid" to "u1")).getJSONObject("tur").getInt("id")
        Robolectric.buildService(TurKonumServisi::class.java).create().startCommand(0, 1)
        Saha.konum(41.0200, 28.9800)
        Is.bekle { tur().getJSONArray("iz").length() == 1 && TurPrefs.tampon().length() == 0 }
        // The latitude is the first element of the first iz entry; 41.0200 is compared within
        // 1e-6.
        assertEquals(41.02, tur().getJSONArray("iz").getJSONArray(0).getDouble(0), 1e-6)
    }
}
