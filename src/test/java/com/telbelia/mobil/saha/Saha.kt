package com.telbelia.mobil.saha

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.RolAnaActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the field-staff tests share: login with a location fix, the home tiles, dialogs, camera, no network. */
object Saha {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val veri get() = Harness.sunucu.veri

    /** Logs in as the field staff (fresh saha store and queue), with location granted and a fix at Merkez Plaza. */
    fun giris() {
        Harness.giris("saha@firma.test")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The app's stores are objects that outlive one test's application: point them at this one.
        SahaPrefs.init(app); SahaKuyruk.init(app)
        alan(SahaPrefs, "sp", app.getSharedPreferences("saha", 0))
        alan(SahaKuyruk, "klasor", File(app.filesDir, "saha").apply { mkdirs() })
        SahaKuyruk.temizle(); SahaKuyruk.sonHataTemizle()
        CarpmaServisi.durdur(); CarpmaServisi.iptal(app); alan(CarpmaServisi, "sonAlarm", 0L)
        konum(41.0082, 28.9784)
    }

    private fun alan(o: Any, ad: String, deger: Any?) =
        o.javaClass.getDeclaredField(ad).apply { isAccessible = true }.set(o, deger)

    fun konum(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    /** Taps this tile on the field-staff home and starts the screen the app starts. */
    fun <T : Activity> kutu(baslik: String, sinif: Class<T>): ActivityController<T> {
        val ana = Robolectric.buildActivity(RolAnaActivity::class.java).setup().get()
        Harness.bekle { !ana.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        Harness.tikla(ana.findViewById(R.id.liste), baslik)
        val i = shadowOf(ana).nextStartedActivity
        assertEquals(sinif.name, i.component!!.className)
        return Robolectric.buildActivity(sinif, i).setup()
    }

    fun liste(a: Activity): View = a.findViewById(R.id.liste)

    fun var_(a: Activity, metin: String) = Harness.bekle { Harness.bul(liste(a), metin) != null }

    fun diyalog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun baslik(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun dugme(hangi: Int = DialogInterface.BUTTON_POSITIVE) {
        diyalog().getButton(hangi).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into the n-th text field of the latest dialog. */
    fun yaz(metin: String, n: Int = 0) {
        val l = ArrayList<EditText>()
        fun topla(v: View) { if (v is EditText) l.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) topla(v.getChildAt(i)) }
        topla(diyalog().window!!.decorView)
        l[n].setText(metin)
    }

    /** Taps the entry of a list dialog (secenekSec). */
    fun sec(metin: String) {
        val lv = diyalog().listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == metin }
        shadowOf(lv).performItemClick(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The button with this text inside the card that shows [kart]. */
    fun kartDugme(a: Activity, kart: String, dugme: String) {
        var v: View = Harness.bul(liste(a), kart)!!
        while (Harness.bul(v, dugme) == null) v = v.parent as View
        Harness.tikla(v, dugme)
    }

    /** No server: requests fail as without network. */
    fun kapat() { Prefs.sunucu = "https://127.0.0.1:9" }
    fun ac() { Prefs.sunucu = Harness.sunucu.adres() }

    /** A JPEG: blocks of grey from this seed (0: one flat grey, no face in it). */
    fun resim(tohum: Int): ByteArray {
        val r = Random(tohum.toLong())
        val im = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) {
            val g = if (tohum == 0) 128 else r.nextInt(256)
            for (i in 0 until 32) for (j in 0 until 32) im.setRGB(x * 32 + i, y * 32 + j, g * 0x10101)
        }
        return ByteArrayOutputStream().also { ImageIO.write(im, "jpg", it) }.toByteArray()
    }

    /** Answers the camera the screen opened: the picture goes to its output, and the result is OK. */
    fun kamera(a: Activity, tohum: Int): android.content.Intent {
        var i = shadowOf(a).nextStartedActivityForResult.intent
        while (i.action != android.provider.MediaStore.ACTION_IMAGE_CAPTURE) i = shadowOf(a).nextStartedActivityForResult.intent
        val uri = checkNotNull(i.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)) { "kamera değil: $i ${i.extras?.keySet()}" }
        File(app.cacheDir, "foto/" + uri.lastPathSegment).writeBytes(resim(tohum))
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        return i
    }
}
