/*
 * Robolectric tests of recording site visits against a simulated GPS fix: a planned visit with a
 * photo, an unplanned visit at another project, and adding a plan. konum grants fine location,
 * enables the GPS provider and pushes one fix with 8 m accuracy. Both tests use the same
 * coordinates, so the difference in their outcomes comes from the project chosen and the server
 * data. Results are checked through toasts, screen texts and rows of ym_ziyaret_plan in
 * Harness.sunucu.veri.
 */
package com.telbelia.mobil.yonetim

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import com.telbelia.mobil.Harness
import com.telbelia.mobil.saha.Saha
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmZiyaretTest {

    private fun konum(lat: Double, lng: Double) {
        // The permission is granted through the Application shadow, and konum runs before any
        // visit screen is opened in both tests.
        shadowOf(Ym.c as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = Ym.c.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is stamped with the current time, and its accuracy of 8f is what later shows
            // as "±8 m".
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    @Test fun planliZiyaretKonumVeFotoyla() {
        Harness.giris("ofis@firma.test")
        konum(41.0083, 28.9786)
        val p = Ym.ac(YmZiyaretActivity::class.java, YmKutu.intent(Ym.c, "ym_ziyaret")!!)
        Harness.tikla(Ym.liste(p), "Merkez Plaza")
        // The activity is built through a Robolectric controller rather than Ym.ac, so the test
        // keeps the controller and can call recreate on it.
        val c = Robolectric.buildActivity(YmZiyaretKaydetActivity::class.java, shadowOf(p).nextStartedActivity).setup()
        Ym.bekle(c.get())
        // the screen is recreated while the gallery is open: the photo still reaches its field
        Harness.tikla(Ym.liste(c.get()), "Fotoğraf ekle")
        // The dialog entry at position 1 is chosen, and the intent it starts for a result is
        // captured before the activity is recreated.
        Ym.dialog().listView.performItemClick(null, 1, 1)
        val istek = shadowOf(c.get()).nextStartedActivityForResult
        c.recreate()
        // After recreate, c.get() returns the new activity instance, not the one that started the
        // gallery.
        val a = c.get()
        // The returned image is a real file in cacheDir holding the bytes of Saha.resim(1), passed
        // back as a file Uri in the result's data.
        val f = File(a.cacheDir, "ziyaret.jpg").apply { writeBytes(Saha.resim(1)) }
        // The old request code is dispatched to the new instance's AndroidX registry, which
        // restores its code-to-key map from saved state. The photo therefore arrives only if the
        // launcher is registered again under the same key.
        a.activityResultRegistry.dispatchResult(istek.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Harness.bekle { Ym.resimler(Ym.liste(a)) == 1 }
        Ym.gor(a, "✓ Konum alındı (±8 m)")
        Ym.yaz(Ym.liste(a), "Kontrol notları", "Kapı kartları çalışıyor")
        Harness.tikla(Ym.liste(a), "★ 4")
        Harness.tikla(Ym.liste(a), "Ziyareti kaydet")
        Harness.bekle { a.isFinishing }
        // The distance is matched with \d+ because the test sets only the device position; "1
        // fotoğraf" counts the single image dispatched above.
        assertEquals(true, Ym.toast()!!.matches(Regex("Ziyaret kaydedildi\\. Konum doğrulandı \\(\\d+ m\\)\\. 1 fotoğraf\\.")))
        // Saving a visit opened from the plan sets that plan row's durum to "yapildi".
        assertEquals("yapildi", Harness.sunucu.veri.bul("ym_ziyaret_plan", 1).getString("durum"))
        p.yukle()
        Ym.bekle(p)
        // After the reload, the plan list is empty, and the saved visit's "Konum doğrulandı" text
        // appears on the same screen.
        assertNotNull(Harness.bul(Ym.liste(p), "Planlı ziyaretiniz yok."))
        assertNotNull(Harness.bul(Ym.liste(p), "Konum doğrulandı"))
    }

    @Test fun plansizZiyaretUzaktaVePlanEkleme() {
        Harness.giris("ofis@firma.test")
        konum(41.0083, 28.9786)
        val p = Ym.ac(YmZiyaretActivity::class.java)
        Harness.tikla(Ym.liste(p), "Liman Deposu")
        // The entry at position 0 of the dialog opened by the project tap is chosen.
        Ym.dialog().listView.performItemClick(null, 0, 0)
        val a = Ym.ac(YmZiyaretKaydetActivity::class.java, shadowOf(p).nextStartedActivity)
        Ym.gor(a, "✓ Konum alındı (±8 m)")
        Harness.tikla(Ym.liste(a), "Ziyareti kaydet")
        Harness.bekle { a.isFinishing }
        // The coordinates are the same as in the planned test, yet this save reports the position
        // as outside the project area.
        assertEquals(true, Ym.toast()!!.contains("Konum proje alanının dışında"))
        // planning a later visit for a project
        shadowOf(p).clickMenuItem(1)
        // The positive button is fetched before the project is selected, and it is clicked only
        // after the selection.
        val kaydet = Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        Ym.sec(Ym.dialogKok(), "Proje", "Liman Deposu")
        kaydet.performClick()
        Harness.bekle { Ym.toast() == "Plan eklendi." }
        // The new plan is read back as row 2 of ym_ziyaret_plan, with proje_id 2 for Liman Deposu.
        assertEquals(2, Harness.sunucu.veri.bul("ym_ziyaret_plan", 2).getInt("proje_id"))
    }
}
