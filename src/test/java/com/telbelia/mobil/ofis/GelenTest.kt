/*
 * Checks the office inbox. Opening a notification lowers the unopened count, records who opened
 * it, and either shows a dialog or starts the linked service or account screen. Once all are
 * opened, the Yeni chip lists nothing. A notification removed from the server after the list
 * loaded gives a not-found toast and starts nothing.
 */
package com.telbelia.mobil.ofis

import com.telbelia.mobil.CariActivity
import com.telbelia.mobil.GelenActivity
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import com.telbelia.mobil.ServisActivity
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GelenTest {
    @Test fun listeAcilirOkunmamisAzalir() {
        val a = ac(GelenActivity::class.java)
        val liste = a.findViewById<android.view.View>(R.id.liste)
        bekle { metin(a, "2 bildirim henüz açılmadı") }
        Harness.tikla(liste, "Teklif onaylandı")
        bekle { metin(a, "1 bildirim henüz açılmadı") }
        assertTrue(pencere().isShowing)
        // Row 1 of gelen is expected to be the Teklif onaylandı notification; acan holds the
        // opener's display name.
        assertEquals("Ofis Kullanıcısı", Harness.sunucu.veri.bul("gelen", 1).getString("acan"))
        Harness.tikla(liste, "Müşteri onarımı onayladı")
        bekle { shadowOf(a).peekNextStartedActivity() != null }
        val s = shadowOf(a).nextStartedActivity
        assertEquals(ServisActivity::class.java.name to 701, s.component!!.className to s.getIntExtra("id", 0))
        Harness.tikla(liste, "Ödeme alındı")
        bekle { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(CariActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        bekle { metin(a, "Tüm bildirimler açıldı") }
        a.findViewById<ChipGroup>(R.id.kapsam).check(R.id.kYeni)
        bekle { a.findViewById<android.view.ViewGroup>(R.id.liste).childCount == 0 }
    }

    @Test fun silinmisBildiriminMesaji() {
        val a = ac(GelenActivity::class.java)
        bekle { metin(a, "Ödeme alındı") }
        // Removes array index 2 of gelen, the row expected to be Ödeme alındı; the list on screen
        // still shows it.
        Harness.sunucu.veri.tablo("gelen").remove(2)
        Harness.tikla(a.findViewById(R.id.liste), "Ödeme alındı")
        bekle { toast() == "Bildirim bulunamadı." }
        assertFalse(shadowOf(a).peekNextStartedActivity() != null)
    }
}
