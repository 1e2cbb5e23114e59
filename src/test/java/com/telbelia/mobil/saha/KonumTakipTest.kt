package com.telbelia.mobil.saha

import android.os.Looper
import com.telbelia.mobil.Harness
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KonumTakipTest {
    @Test fun mesaideKonumlarGiderMesaiBitinceTakipDurur() {
        Saha.giris()
        val plan = Saha.veri.tablo("vardiya_plan")
        while (plan.length() > 0) plan.remove(0)   // on duty only by the started period
        val a = Saha.kutu("Vardiyam", VardiyamActivity::class.java).get()
        Saha.var_(a, "Mesaiyi başlat")
        Harness.tikla(Saha.liste(a), "Mesaiyi başlat")
        // the reloaded summary: the start's reply is handled and the reload's queue send is over
        Saha.var_(a, "Mesaiyi bitir")
        assertTrue(Saha.veri.satirlar("mesailer").isNotEmpty())
        val i = shadowOf(Saha.app).nextStartedService
        val servis = Robolectric.buildService(SahaKonumServisi::class.java, i).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Harness.bekle { Saha.veri.satirlar("konumlar").any { it.has("adim") } }
        val k = Saha.veri.satirlar("konumlar").last()
        assertEquals(2, k.optInt("hesap_id"))
        assertEquals(41.0082, k.optDouble("lat"), 1e-6)
        // the service's send thread has ended, so the next tick sends again
        Harness.bekle { Thread.getAllStackTraces().values.none { s -> s.any { it.className.startsWith(SahaKonumServisi::class.java.name) } } }

        // the period ends on the server: the next batch is refused (mesai_disi) and tracking stops itself
        Saha.veri.satirlar("mesailer")[0].put("bitis", "2026-01-01 00:00:00")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Harness.bekle { shadowOf(servis).isStoppedBySelf }
        assertFalse(SahaPrefs.konumTakip)
        assertEquals(0, SahaKuyruk.konumAdet())
    }
}
