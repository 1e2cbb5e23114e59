/*
 * Tests the shift screen. The first test starts and ends a working period online, then starts one
 * offline, where it waits in SahaKuyruk. A fresh screen shows the pending count and sends the item
 * with its "Şimdi gönder" entry. The test then closes the period behind the screen's back so that
 * the end request is refused. The second test denies location permission and checks that a pause
 * and resume does not ask for it again.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.DialogInterface
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telbelia.mobil.Api
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VardiyamTest {
    /**
     * Open periods are the mesailer rows of hesap_id 2 whose bitis is empty.
     */
    private fun acikMesai() = Saha.veri.satirlar("mesailer").filter { it.optInt("hesap_id") == 2 && it.optString("bitis").isEmpty() }

    @Test fun mesaiBaslarBiterCevrimdisiKuyruktaBekler() {
        Saha.giris()
        val a = Saha.kutu("Vardiyam", VardiyamActivity::class.java).get()
        Saha.var_(a, "Mesaiyi başlat")
        assertNotNull(Harness.bul(Saha.liste(a), "Vardiya çizelgem"))
        Harness.tikla(Saha.liste(a), "Mesaiyi başlat")
        Harness.bekle { acikMesai().size == 1 }
        assertEquals("41.0082000", acikMesai()[0].optString("lat"))
        Harness.bekle { ShadowToast.getTextOfLatestToast()?.startsWith("Mesai başladı") == true }
        // the working period switches location tracking on
        assertEquals(SahaKonumServisi::class.java.name, shadowOf(Saha.app).nextStartedService.component!!.className)
        Saha.var_(a, "Mesaiyi bitir")
        Harness.tikla(Saha.liste(a), "Mesaiyi bitir")
        // Confirms the dialog that the end tap opens.
        Saha.dugme()
        Harness.bekle { acikMesai().isEmpty() }
        Saha.var_(a, "Mesaiyi başlat")

        // offline the start is queued and shown as pending; "Şimdi gönder" sends it once the server is back
        Saha.kapat()
        Harness.tikla(Saha.liste(a), "Mesaiyi başlat")
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "İnternet yok: mesai başlangıcı kaydedildi, bağlantı gelince gönderilecek." }
        assertEquals(1, SahaKuyruk.adet())
        // A new screen instance loads the queue state at creation, so it lists the one pending
        // item that adet() reported.
        val b = Robolectric.buildActivity(VardiyamActivity::class.java).setup().get()
        Saha.var_(b, "Gönderilmeyi bekleyen işlem: 1")
        Saha.ac()
        Harness.tikla(Saha.liste(b), "Şimdi gönder")
        Saha.var_(b, "Mesaiyi bitir")
        assertEquals(0, SahaKuyruk.adet())
        assertEquals(1, acikMesai().size)

        // a period closed elsewhere: the server answers mesai_yok, the screen reloads
        acikMesai()[0].put("bitis", "2026-01-01 00:00:00")
        Harness.tikla(Saha.liste(b), "Mesaiyi bitir")
        Saha.dugme(DialogInterface.BUTTON_POSITIVE)
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Açık mesainiz yok." }
        Saha.var_(b, "Mesaiyi başlat")
        // The refused end adds no row, so the two periods stay as they were.
        assertTrue(Saha.veri.satirlar("mesailer").size == 2)
    }

    @Test fun reddedilenKonumIzniHerDonusteSorulmaz() {
        Saha.giris()
        // An open period is created through Api before the screen opens, with location permission
        // then denied, and the screen goes on to request the permission.
        Api.postSenkron("mesai_basla", mapOf("lat" to "41.0082", "lng" to "28.9784"))
        shadowOf(Saha.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val c = Robolectric.buildActivity(VardiyamActivity::class.java).setup()
        Harness.bekle { shadowOf(c.get()).lastRequestedPermission != null }
        // the prompt was answered no; the screen resumes, reloads and asks no more
        ShadowActivity::class.java.getDeclaredField("lastRequestedPermission").apply { isAccessible = true }.set(shadowOf(c.get()), null)
        // A pause followed by a resume stands in for returning from the answered prompt.
        c.pause().resume()
        Harness.bekle { !c.get().findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        assertNull(shadowOf(c.get()).lastRequestedPermission)
    }
}
