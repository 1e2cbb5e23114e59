/*
 * Robolectric tests for MainActivity, the office account's home. @Before signs in as the office
 * account and resets the Prefs flags the screen reads. It also clears the static
 * MainActivity.bilgilerimIzin, so each test starts from the same state. Expected counts come
 * straight from the records in Harness.sunucu.veri rather than fixed numbers, so the tests follow
 * the data. Helpers drive the profile menu dialog and advance the main looper's clock for
 * debounced search and timed location fixes. They also pop started intents in order. @After
 * empties the Kuyruk queue so writes left by one test do not reach the next.
 */
package com.telbelia.mobil.ana

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.materialswitch.MaterialSwitch
import com.telbelia.mobil.*
import com.telbelia.mobil.yonetim.AlarmlarActivity
import com.telbelia.mobil.yonetim.KonumlarActivity
import com.telbelia.mobil.yonetim.OpOzetActivity
import com.telbelia.mobil.yonetim.SsDosyalarActivity
import com.telbelia.mobil.yonetim.YmGorevlerActivity
import com.telbelia.mobil.yonetim.YmMerkezActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 3: the office-staff home, from login through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnaTest {
    /**
     * A getter, so the application context is fetched on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val v get() = Harness.sunucu.veri

    /**
     * Prefs outlive a single test, so a value such as kapsam "benim", set by the list test, would
     * otherwise carry into the next one.
     */
    @Before fun temiz() {
        Harness.giris("ofis@firma.test")
        Prefs.kapsam = "tum"; Prefs.konumPaylas = false; Prefs.konumSoruldu = false; Prefs.cagri = true
        // The profile-item probe result is held statically on MainActivity; clearing it lets the
        // box test watch the probe set it again.
        MainActivity.bilgilerimIzin = null
    }

    /**
     * Clears the offline queue after each test, whatever it left behind.
     */
    @After fun son() { Kuyruk.temizle(app) }

    private fun ac(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for both the end of refresh and a non-empty list, so a test whose first page would
        // be empty cannot use this helper.
        Harness.bekle { !a.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing && liste(a).adapter!!.itemCount > 0 }
        return a
    }

    private fun liste(a: MainActivity) = a.findViewById<RecyclerView>(R.id.liste)
    /**
     * Moves the main looper's clock forward by ms and runs whatever was posted for that time, such
     * as the 500 ms search pause.
     */
    private fun zaman(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog, or if none has been
     * shown.
     */
    private fun diyalog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the profile menu and picks the item that starts with [metin]. */
    private fun menu(a: MainActivity, metin: String) {
        a.findViewById<View>(R.id.profil).performClick()
        val lv = diyalog().listView
        // Takes the first item whose text starts with metin; first() throws if the menu has no
        // such item.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(metin) }
        sec(lv, i)
    }

    private fun sec(lv: android.widget.ListView, i: Int) {
        // Passes the item's own view and id so the click reaches the listener as a real tap would;
        // idle() then runs the work it posted.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call removes one intent from the started queue, so successive calls read intents in the
     * order they were started.
     */
    private fun acilan(a: MainActivity): Intent = shadowOf(a).nextStartedActivity

    /** How many stored service records match (what the screen must show). */
    private fun say(f: (JSONObject) -> Boolean) = v.satirlar("servisler").count(f)
    /**
     * Treats user 1 as the signed-in office user when counting "mine".
     */
    private fun benim(s: JSONObject) = s.optInt("kullanici_id") == 1

    @Test fun servisListesiSayfaKapsamAramaVeBosDurum() {
        val a = ac()
        val l = liste(a)
        val hepsi = say { true }
        // The first page holds 10 rows while the counter shows the full total, so the data needs
        // at least 10 records.
        assertEquals(10, l.adapter!!.itemCount)
        assertEquals("$hepsi kayıt", a.findViewById<TextView>(R.id.adet).text.toString())
        // the end of the list brings page 2
        l.scrollToPosition(9); shadowOf(Looper.getMainLooper()).idle()
        // Scrolling to row 9, the last of page 1, loads page 2; with 25 records the list reaches
        // 20, with 14 it reaches 14.
        Harness.bekle { l.adapter!!.itemCount == minOf(hepsi, 20) }
        // a row opens its record
        l.measure(0, 0); l.layout(0, 0, 1080, 4000)
        l.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(ServisActivity::class.java.name, acilan(a).component!!.className)
        // scope "mine" is stored and narrows the list
        a.findViewById<Chip>(R.id.kBenim).performClick()
        // Choosing "mine" reloads page 1 with only user 1's records, so the list size is min(10,
        // their count).
        Harness.bekle { l.adapter!!.itemCount == minOf(10, say(::benim)) }
        assertEquals("benim", Prefs.kapsam)
        // search as you type, after the pause
        val ara = a.findViewById<EditText>(R.id.ara)
        // The list only changes after the typing pause, so the clock is moved on 500 ms.
        ara.setText("eczane"); zaman(500)
        Harness.bekle { l.adapter!!.itemCount == say { benim(it) && it.optString("cari").lowercase(java.util.Locale("tr")).contains("eczane") } }
        ara.setText("yokboyle"); zaman(500)
        Harness.bekle { l.adapter!!.itemCount == 0 }
        // An empty result shows the empty-state view with the "Sonuç yok" title.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bos).visibility)
        assertEquals("Sonuç yok", a.findViewById<TextView>(R.id.bosBaslik).text.toString())
        // pull to refresh shows what was stored meanwhile
        ara.setText(""); zaman(500)
        val once = say(::benim)
        Harness.bekle { l.adapter!!.itemCount == minOf(10, once) }
        // The JSON round-trip copies record 101, so giving the copy id 900 leaves the original
        // untouched.
        v.tablo("servisler").put(JSONObject(v.bul("servisler", 101).toString()).put("id", 900).put("fis_no", "S-00900"))
        val yenile = a.findViewById<SwipeRefreshLayout>(R.id.yenile)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(yenile) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both the list and the counter must show the new record: once mine becomes once + 1.
        Harness.bekle { (l.adapter!!.itemCount == minOf(10, once + 1)) && a.findViewById<TextView>(R.id.adet).text.toString() == "${once + 1} kayıt" }
        // a failed load says so
        Prefs.sunucu = "https://127.0.0.1:1"
        a.yukle(1)
        Harness.bekle { !yenile.isRefreshing }
        // The failure is reported in a toast containing "bağlanılamadı".
        assertTrue(ShadowToast.getTextOfLatestToast()!!.contains("bağlanılamadı"))
    }

    @Test fun koduAcTekCokVeHic() {
        val a = ac()
        val ara = a.findViewById<EditText>(R.id.ara)
        // Fires the keyboard's search action, which looks the code up at once instead of waiting
        // for the typing pause.
        fun yaz(kod: String) { ara.setText(kod); ara.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        yaz("S-00103")
        // Peek leaves the intent in the queue for acilan to read on the next line.
        Harness.bekle { shadowOf(a).peekNextStartedActivity() != null }
        // A single match on fis_no S-00103 opens that record directly, with id 103.
        acilan(a).let { assertEquals(ServisActivity::class.java.name, it.component!!.className); assertEquals(103, it.getIntExtra("id", 0)) }
        // two records with one serial: a picker
        v.bul("servisler", 110).put("seri_no", "SN0701")
        yaz("SN0701")
        Harness.bekle { ShadowDialog.getLatestDialog()?.isShowing == true && (diyalog().listView?.adapter?.count ?: 0) == 2 }
        sec(diyalog().listView, 1)
        // The picker's order is not fixed here, so either id is accepted.
        assertTrue(acilan(a).getIntExtra("id", 0) in setOf(102, 110))
        // nothing matches
        yaz("YOK-1")
        // A code matching no record opens nothing and shows a toast containing "bulunamadı".
        Harness.bekle { ShadowToast.getTextOfLatestToast()?.contains("bulunamadı") == true }
        // the camera scanner needs Play services: its failure is told (ML Kit starts from its provider, as on a device)
        Robolectric.setupContentProvider(com.google.mlkit.common.internal.MlKitInitProvider::class.java)
        a.findViewById<View>(R.id.btnTara).performClick()
        Harness.bekle { ShadowToast.getTextOfLatestToast()?.startsWith("Tarayıcı açılamadı") == true }
    }

    @Test fun baslikSayilarVeZil() {
        val a = ac()
        // Moves the clock on a second so the header views have been filled in.
        zaman(1000)
        fun t(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("Ofis Kullanıcısı", t(R.id.selam))
        assertEquals("Örnek Güvenlik ve Servis", t(R.id.firmaAd))
        assertEquals("OK", t(R.id.profil))
        fun acik(f: (JSONObject) -> Boolean) = say { !it.optBoolean("kapali") && f(it) }
        // randevu is compared by prefix with the ISO date yyyy-MM-dd, so any timestamp stored with
        // today's date counts as an appointment today.
        val bugun = java.time.LocalDate.now().toString()
        // Every figure counts only open records (kapali false): all of them, urgent ones, late
        // ones and those with an appointment today.
        assertEquals(listOf("${acik { true }} açık", "${acik { it.optString("oncelik") == "Acil" }} acil",
            "${acik { it.optBoolean("gecikti") }} gecikti", "${acik { it.optString("randevu").startsWith(bugun) }} randevu"),
            listOf(t(R.id.sAcik), t(R.id.sAcil), t(R.id.sGecikti), t(R.id.sRandevu)))
        assertEquals("${acik { it.optBoolean("hazir") }} cihaz teslime hazır", t(R.id.heroTeslim))
        // The goal line counts user 1's closed records against a fixed 20.
        assertEquals("Aylık hedef: ${say { benim(it) && it.optBoolean("kapali") }} / 20 kapanış", t(R.id.hedefYazi))
        a.findViewById<View>(R.id.btnZil).performClick()
        assertEquals(GelenActivity::class.java.name, acilan(a).component!!.className)
    }

    @Test fun surumDenetimi() {
        var a = ac()
        // With only the current release stored, starting the home shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        menu(a, "Güncellemeleri denetle")
        // Picking the menu item reports the app as up to date in a toast.
        Harness.bekle { ShadowToast.getTextOfLatestToast()?.startsWith("Uygulama güncel: 4.3.5") == true }
        // a newer build is offered at start; a binding one cannot be put off and closes the home
        v.tablo("surumler").put(JSONObject().put("id", 2).put("kod", 49).put("ad", "4.3.6").put("url", "https://firma.test/app.apk").put("zorunlu", true))
        a = ac()
        Harness.bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = diyalog()
        // A binding update offers no cancel and no hidden dismissal: the dialog is not cancelable,
        // and the negative button is absent or not visible.
        assertFalse(shadowOf(d).isCancelable)
        assertNull(d.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == View.VISIBLE })
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        // Accepting starts an intent with the release's url as data and finishes the home.
        assertEquals("https://firma.test/app.apk", acilan(a).dataString)
        assertTrue(a.isFinishing)
    }

    @Test fun ayarlarAramaIletimiVeTestCagrisi() {
        val a = ac()
        menu(a, "Ayarlar")
        val k = diyalog()
        fun t(id: Int) = k.findViewById<TextView>(id)!!.text.toString()
        assertEquals(Harness.sunucu.adres(), t(R.id.sunucu))
        // The key is shown masked: the text has bullets and never contains the whole key.
        assertTrue(t(R.id.anahtar).contains("••••") && !t(R.id.anahtar).contains(Prefs.anahtar!!))
        assertEquals(Prefs.sonOlay, t(R.id.sonOlay))
        // the switch stops and starts call forwarding
        val sw = k.findViewById<MaterialSwitch>(R.id.swCagri)!!
        assertTrue(sw.isChecked)
        sw.performClick()
        assertFalse(Prefs.cagri)
        // Turning forwarding off stops CagriServisi, read from the application's stopped-service
        // queue.
        assertEquals(CagriServisi::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        sw.performClick()
        assertTrue(Prefs.cagri)
        // permissions, battery, test call
        k.findViewById<View>(R.id.btnIzin).let { it!!.performClick() }
        // The permission button's request must include READ_CALL_LOG.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_CALL_LOG))
        k.findViewById<View>(R.id.btnPil).let { it!!.performClick() }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, acilan(a).action)
        k.findViewById<View>(R.id.btnTest).let { it!!.performClick() }
        // The test call is stored on the server with kaynak "test" before its toast appears.
        Harness.bekle { v.satirlar("cagrilar").any { it.optString("kaynak") == "test" } }
        Harness.bekle { ShadowToast.getTextOfLatestToast()?.startsWith("Test çağrısı gönderildi") == true }
    }

    @Test fun caldigindaNumaraWebeIletilir() {
        // The service is created directly, without the home, so only its broadcast handling is
        // exercised.
        val s = Robolectric.buildService(CagriServisi::class.java).create()
        try {
            // Builds a ringing PHONE_STATE_CHANGED broadcast and adds the incoming number only
            // when tel is not null.
            fun cal(tel: String?) = app.sendBroadcast(Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_RINGING)
                .apply { if (tel != null) putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, tel) })
            cal(null)
            // A ring with no number stores no call, and only the last-event text says the number
            // could not be read.
            Harness.bekle { Prefs.sonOlay.contains("numara alınamadı") }
            cal("0533 444 55 66")
            Harness.bekle { Prefs.sonOlay.contains("iletildi ✓ Demir Eczanesi") }
            // single() also checks that exactly one call row exists, so the ring without a number
            // stored nothing.
            assertEquals("mobil", v.satirlar("cagrilar").single().optString("kaynak"))
        } finally { s.destroy() }
    }

    @Test fun konumPaylasimiBirKezSorulurVeGonderir() {
        // Granted before start, so the sharing flow is not stopped at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = ac()
        menu(a, "Canlı konum paylaşımı")
        diyalog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        // Accepting the one-time question sets both konumSoruldu and konumPaylas.
        assertTrue(Prefs.konumSoruldu && Prefs.konumPaylas)
        // Pops started services until one is KonumServisi.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className == KonumServisi::class.java.name })
        // the service sends fixes as the device moves; 401 turns sharing off
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        val s = Robolectric.buildService(KonumServisi::class.java).create().startCommand(0, 1)
        // Each fix carries the current wall and elapsed times, so it is seen as fresh; only
        // latitude changes between calls.
        fun git(lat: Double) = shadowOf(lm).simulateLocation(android.location.Location("gps").apply {
            latitude = lat; longitude = 29.0; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
        git(41.0)
        // The first fix leads to exactly one location row for account 1.
        Harness.bekle { v.satirlar("konumlar").count { it.optInt("hesap_id") == 1 } == 1 }
        // Emptying the sessions makes the next send fail with 401.
        v.tablo("oturumlar").let { while (it.length() > 0) it.remove(0) }
        var lat = 41.0
        // the provider hands on a fix a minute later, further away
        Harness.bekle { if (Prefs.konumPaylas) { zaman(61_000); lat += 0.01; git(lat) }; !Prefs.konumPaylas && shadowOf(s.get()).isStoppedBySelf }
        // turning it on again asks no more
        Harness.giris("ofis@firma.test")
        val b = ac()
        menu(b, "Canlı konum paylaşımı")
        // konumSoruldu is still true from the first run, so the menu item turns sharing on with no
        // dialog, and the check needs no wait.
        assertTrue(Prefs.konumPaylas)
        // an account of another tip, with sharing left on, starts no service (it would stop before startForeground)
        while (shadowOf(app).nextStartedService != null) Unit
        Prefs.tip = "personel"
        KonumServisi.baslat(app)
        // With tip "personel", baslat starts nothing even though konumPaylas is still on.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun kutularMenulerVeGirisKorumalari() {
        val a = ac()
        // Taps the box with that text in the quick-action area and returns the intent it started.
        fun kutu(metin: String) = Harness.tikla(a.findViewById(R.id.hizli), metin).let { acilan(a) }
        mapOf("Rota" to RotaActivity::class.java, "Saha haritası" to SahaHaritaActivity::class.java,
            "Müşteriler" to CariActivity::class.java, "Teklifler" to TeklifListeActivity::class.java,
            "Sayım" to SayimActivity::class.java, "Onay bekleyenler" to OnaylarActivity::class.java,
            "Ekip" to EkipActivity::class.java, "Performans" to PerformansActivity::class.java,
            "Alarmlar" to AlarmlarActivity::class.java, "Personel konumları" to KonumlarActivity::class.java,
            "Operasyon özeti" to OpOzetActivity::class.java, "Dosyalarım" to SsDosyalarActivity::class.java,
            "Yönetim merkezi" to YmMerkezActivity::class.java, "Görevler" to YmGorevlerActivity::class.java,
        ).forEach { (metin, sinif) -> assertEquals(metin, sinif.name, kutu(metin).component!!.className) }
        assertEquals("ym_gorevler", kutu("Görevler").getStringExtra("kod"))
        // The "Stok" box opens stock with the extra tara set to true.
        assertTrue(kutu("Stok").getBooleanExtra("tara", false))
        a.findViewById<View>(R.id.fabYeni).performClick()
        // The add button opens a blank new record, with no extras at all.
        acilan(a).let { assertEquals(YeniServisActivity::class.java.name, it.component!!.className); assertNull(it.extras) }
        // bottom menu
        val alt = a.findViewById<BottomNavigationView>(R.id.altMenu)
        // Bottom-menu item ids 2 and 4 open the inbox and stock.
        alt.selectedItemId = 2
        assertEquals(GelenActivity::class.java.name, acilan(a).component!!.className)
        alt.selectedItemId = 4
        assertEquals(StokActivity::class.java.name, acilan(a).component!!.className)
        // "Bilgilerim" shows once the probe says yes
        Harness.bekle { MainActivity.bilgilerimIzin == false }
        // Adding the box to account 1 and building the home again turns the probe to true and
        // shows the menu item.
        v.bul("hesaplar", 1).getJSONArray("kutular").put(JSONObject().put("kod", "bilgilerim").put("baslik", "Bilgilerim"))
        val b = ac()
        Harness.bekle { MainActivity.bilgilerimIzin == true }
        menu(b, "Bilgilerim")
        assertEquals("com.telbelia.mobil.saha.BilgilerimActivity", acilan(b).component!!.className)
        // guards: no key → login; another tip → its home
        Prefs.tip = "personel"
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(RolAnaActivity::class.java.name, acilan(c).component!!.className)
        // With no key the home sends to login even though tip is still "personel", so the key
        // check is not tied to tip.
        Prefs.anahtar = null
        val d = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(GirisActivity::class.java.name, acilan(d).component!!.className)
    }
}
