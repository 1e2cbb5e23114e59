/*
 * Robolectric tests for work notifications from push and from polling, and for where a tap leads.
 * They also cover the Kuyruk offline write queue, logout and session expiry. @Before signs in as
 * the office account, clears the push token and location sharing, prepares and empties the queue,
 * and grants POST_NOTIFICATIONS so notifications are posted and can be read from the shadow
 * NotificationManager. A notice with id n is posted under notification id n + 1000, as dokunus
 * assumes. The queue test adds its own server handler to the private islemler map by reflection,
 * and removes it in finally.
 */
package com.telbelia.mobil.ana

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.telbelia.mobil.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.Hata
import stub.Islem
import stub.Sunucu
import java.io.File
import java.util.Collections

/** Issue 8: work notifications (push and poll), where a tap leads, the offline queue, logout and session expiry. */
@RunWith(RobolectricTestRunner::class)
class BildirimKuyrukTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val v get() = Harness.sunucu.veri
    /**
     * The shadow of the real NotificationManager, fetched on each use.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun temiz() {
        Harness.giris("ofis@firma.test")
        Prefs.fcmToken = null; Prefs.konumPaylas = false; Prefs.cagri = true
        // init runs before temizle so the queue is ready before it is emptied.
        Kuyruk.init(app); Kuyruk.temizle(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun son() { Kuyruk.temizle(app) }

    private fun ac(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Harness.bekle { !a.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing && a.findViewById<RecyclerView>(R.id.liste).adapter!!.itemCount > 0 }
        return a
    }

    private fun diyalog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun cikis(a: MainActivity) {
        a.findViewById<View>(R.id.profil).performClick()
        val lv = diyalog().listView
        // Picks the logout item by exact text, then confirms; if writes are pending, a warning
        // dialog follows, which the caller handles.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it) == "Çıkış yap" }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        diyalog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the intent saved in the tap PendingIntent of the notice posted under id + 1000.
     */
    private fun dokunus(id: Int): Intent = shadowOf(nm.getNotification(id + 1000).contentIntent).savedIntent

    @Test fun pushMesajiBildirimOlurTokenKaydedilirCikistaSilinir() {
        // the firm turns push on: the next "ben" brings the fcm block and Fcm starts Firebase (its token call fails here)
        v.bul("firmalar", 1).put("fcm", JSONObject().put("api_key", "AIzaSyTest0000000000000000000000000000").put("app_id", "1:123456789:android:abc123")
            .put("proje", "nora-test").put("gonderici", "123456789"))
        val a = ac()
        Harness.bekle { Prefs.fcm != null }
        // The token fetch fails here, so push is not active yet.
        assertFalse(Fcm.aktif())
        // a token handed to the push service is registered
        val s = Robolectric.buildService(FcmServisi::class.java).create().get()
        // A token handed in through the service is stored on the server, and push becomes active.
        s.onNewToken("tok-1")
        Harness.bekle { Fcm.aktif() }
        assertEquals("tok-1", v.satirlar("cihazlar_fcm").single().optString("token"))
        // a data message becomes a work notification
        s.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("id", "7")
            .addData("baslik", "Servis kaydı size atandı").addData("metin", "S-00104 · Kaya Mimarlık").addData("servis_id", "104").build())
        // A data message with id 7 is posted as notification 1007, titled from baslik, and its tap
        // opens record 104.
        assertEquals("Servis kaydı size atandı", shadowOf(nm.getNotification(1007)).contentTitle)
        assertEquals(104, dokunus(7).getIntExtra("id", 0))
        // logout takes the token off the server
        cikis(a)
        // Logout removes the token row from the server and clears the local key.
        Harness.bekle { v.satirlar("cihazlar_fcm").isEmpty() && Prefs.anahtar == null }
    }

    @Test fun donguAtananKaydiBirKezGosterir401deCikar() {
        // the web panel assigns record 108 to this user
        v.bul("servisler", 108).put("kullanici_id", 1).put("atayan_id", 4)
        val s = Robolectric.buildService(CagriServisi::class.java).create()
        try {
            Harness.bekle { nm.allNotifications.any { shadowOf(it).contentTitle == "Servis kaydı size atandı" } }
            // single() checks that the loop produced exactly one notice row, marked iletildi once
            // it was shown.
            val b = v.satirlar("bildirimler").single()
            assertTrue(b.optBoolean("iletildi"))
            assertEquals(108, dokunus(b.optInt("id")).getIntExtra("id", 0))
            // the session ends on the server: the loop logs out and stops
            v.tablo("oturumlar").let { while (it.length() > 0) it.remove(0) }
            // The loop must make another call before it sees the missing session, so a larger
            // limit is passed to bekle.
            Harness.bekle(15) { Prefs.anahtar == null && shadowOf(s.get()).isStoppedBySelf }
        } finally { s.destroy() }
    }

    @Test fun dokunusTureVeHesapTipineGoreAcar() {
        // Posts the notice through bildirimGoster and returns its tap intent.
        fun hedef(j: JSONObject): Intent { CagriServisi.bildirimGoster(app, j); return dokunus(j.optInt("id")) }
        hedef(JSONObject().put("id", 1).put("servis_id", 104)).let {
            assertEquals(ServisActivity::class.java.name, it.component!!.className); assertEquals(104, it.getIntExtra("id", 0)) }
        assertEquals(GelenActivity::class.java.name, hedef(JSONObject().put("id", 2).put("tur", "gelen")).component!!.className)
        assertEquals(GelenActivity::class.java.name, hedef(JSONObject().put("id", 3).put("tur", "denetim_sonuc")).component!!.className)
        // A servis_id alone opens the record, gelen and denetim_sonuc open the inbox, and duyuru
        // opens the home.
        assertEquals(MainActivity::class.java.name, hedef(JSONObject().put("id", 4).put("tur", "duyuru")).component!!.className)
        Harness.giris("saha@firma.test")
        hedef(JSONObject().put("id", 5).put("tur", "devriye").put("kayit_id", 9)).let {
            assertEquals("com.telbelia.mobil.saha.DevriyeActivity", it.component!!.className); assertEquals(9, it.getIntExtra("id", 0)) }
        // For a field account an unknown tur opens its home, even with a servis_id present.
        assertEquals(RolAnaActivity::class.java.name, hedef(JSONObject().put("id", 6).put("tur", "bilinmez").put("servis_id", 3)).component!!.className)
    }

    @Test fun kuyrukAgGelinceSiraylaGonderirSunucuKodunaGoreTutarYaDaAtar() {
        @Suppress("UNCHECKED_CAST")
        val islemler = Sunucu::class.java.getDeclaredField("islemler").apply { isAccessible = true }.get(Harness.sunucu) as MutableMap<String, Islem>
        // Synchronised because the server-side handler writes to the list while the test reads it.
        val gelen = Collections.synchronizedList(ArrayList<String>())
        // a queued write whose answer the test picks: HTTP `kod` with body kod `tur`, else stored
        islemler["kuyruk_dene"] = Islem { r ->
            r.p["kod"]?.let { throw Hata(it.toInt(), JSONObject().put("kod", r.s("tur")).put("mesaj", "Red $it")) }
            gelen.add(r.s("sira") + (r.dosyalar["foto"]?.let { ":" + it.veri.size } ?: "")); JSONObject()
        }
        try {
            // A 100-byte file, so a delivered upload is recorded as "2:100".
            val f = File(app.filesDir, "kuyruk_dene.jpg").apply { writeBytes(ByteArray(100)) }
            Kuyruk.ekle("kuyruk_dene", mapOf("sira" to "1"), "Bir")
            Kuyruk.ekle("kuyruk_dene", mapOf("sira" to "2"), "İki", f.absolutePath, "foto", "image/jpeg")
            // no network: both wait, with the file
            Prefs.sunucu = "https://127.0.0.1:1"
            // With the server unreachable nothing is sent; both entries wait, and the attached
            // file is kept.
            assertEquals(0, Kuyruk.isle())
            assertEquals(2, Kuyruk.adet()); assertTrue(f.exists())
            // the network is back: the home replays them in order
            Prefs.sunucu = Harness.sunucu.adres()
            ac()
            Harness.bekle { Kuyruk.adet() == 0 }
            // Opening the home replays the queue in the order it was filled, the file going with
            // the second entry.
            assertEquals(listOf("1", "2:100"), gelen.toList())
            // The attached file is deleted once its entry is sent.
            assertFalse(f.exists())
            // the server's answer decides: kept (wait and retry) or dropped
            for ((kod, tur, kalir) in listOf(Triple(401, "", true), Triple(403, "lisans", true), Triple(403, "firma_pasif", true),
                Triple(403, "deneme_kisit", false), Triple(403, "", false), Triple(408, "", true), Triple(429, "", true),
                Triple(500, "", true), Triple(503, "", true), Triple(422, "", false))) {
                // Each case starts from an empty queue with one entry, so the count after isle()
                // is 1 if kept and 0 if dropped.
                Kuyruk.temizle(app)
                Kuyruk.ekle("kuyruk_dene", mapOf("kod" to "$kod", "tur" to tur), "Deneme")
                assertEquals(0, Kuyruk.isle())
                assertEquals("$kod $tur", if (kalir) 1 else 0, Kuyruk.adet())
                assertTrue("$kod $tur", Prefs.sonOlay.startsWith(if (kalir) "Bekleyen işlemler bekletiliyor" else "Bekleyen işlem gönderilemedi (Deneme)"))
            }
            // The last case, 422, leaves the server's mesaj "Red 422" in the last-event text.
            assertTrue(Prefs.sonOlay.contains("Red 422"))
            Kuyruk.temizle(app)
            Kuyruk.ekle("kuyruk_dene", mapOf("kod" to "403", "tur" to "deneme_kisit"), "Deneme")
            Kuyruk.isle()
            // A deneme_kisit refusal gets its own text saying the entry was removed.
            assertTrue(Prefs.sonOlay.endsWith("deneme sürümünde kapalı. İşlem kuyruktan çıkarıldı."))
        } finally { islemler.remove("kuyruk_dene") }
    }

    @Test fun cikisBekleyenleriUyarirOturumBitinceGiriseDoner() {
        val a = ac()
        Kuyruk.ekle("cagri", mapOf("tel" to "05334445566", "kaynak" to "mobil"), "Arama")
        cikis(a)
        // a pending write is warned of before it is dropped
        assertEquals("Gönderilmemiş kayıtlar var", diyalog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        diyalog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        Harness.bekle { shadowOf(a).peekNextStartedActivity() != null }
        val g = shadowOf(a).nextStartedActivity
        assertEquals(GirisActivity::class.java.name, g.component!!.className)
        // Login is started with FLAG_ACTIVITY_CLEAR_TASK, so the back stack is cleared.
        assertTrue(g.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val durdu = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toSet()
        // Logout stops both the call service and the location service.
        assertTrue(durdu.containsAll(setOf(CagriServisi::class.java.name, KonumServisi::class.java.name)))
        assertEquals(0, Kuyruk.adet())
        // The queued call was dropped, not sent: the call table is still empty, and the key and
        // session are gone.
        assertTrue(Prefs.anahtar == null && v.satirlar("oturumlar").isEmpty() && v.satirlar("cagrilar").isEmpty())
        // a key the server no longer knows ends the session on the next call
        Harness.giris("ofis@firma.test")
        val b = ac()
        // Removing the server's sessions makes the next call with the old key fail.
        v.tablo("oturumlar").let { while (it.length() > 0) it.remove(0) }
        b.yukle(1)
        Harness.bekle { b.isFinishing }
        assertEquals(GirisActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        assertTrue(Prefs.anahtar == null)
        // That failure finishes the home, clears the key and shows the session-expired toast.
        assertEquals("Oturum süresi doldu, yeniden giriş yapın.", ShadowToast.getTextOfLatestToast())
    }
}
