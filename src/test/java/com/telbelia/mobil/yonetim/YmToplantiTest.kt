/*
 * A Robolectric test that answers a meeting invitation and reads a past meeting's minutes through
 * the UI. It checks the screens and also the data read through Harness.sunucu. The list screen l
 * serves both parts: its "Geçmiş" choice is tapped after the reply, and each row tap is followed
 * by building the detail screen from the intent l started.
 */
package com.telbelia.mobil.yonetim

import android.content.DialogInterface
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmToplantiTest {

    @Test fun katilimYanitiVeTutanak() {
        Harness.giris("ofis@firma.test")
        val l = Ym.ac(YmToplantilarActivity::class.java, YmKutu.intent(Ym.c, "ym_toplantilar")!!)
        // Before any reply, the list shows "Yanıt bekleniyor".
        assertNotNull(Harness.bul(Ym.liste(l), "Yanıt bekleniyor"))
        Harness.tikla(Ym.liste(l), "Haftalık operasyon toplantısı")
        val a = Ym.ac(YmToplantiActivity::class.java, shadowOf(l).nextStartedActivity)
        Harness.tikla(Ym.liste(a), "Katılamayacağım")
        // The optional note goes into the dialog, and its positive button is pressed directly with
        // performClick.
        Ym.yaz(Ym.dialogKok(), "Not (isteğe bağlı)", "İzindeyim")
        Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Ym.gor(a, "Katılım yanıtınız: Katılamayacağım")
        assertEquals("Katılamayacağınız düzenleyene iletildi.", Ym.toast())
        // The reply is also read back from row 1 of ym_toplantilar, under key "1" of its yanitlar
        // object, so a reply kept only on screen fails here.
        assertEquals("katilamayacak", Harness.sunucu.veri.bul("ym_toplantilar", 1).getJSONObject("yanitlar").getString("1"))

        Harness.tikla(Ym.kok(l), "Geçmiş")
        Ym.bekle(l)
        assertNotNull(Harness.bul(Ym.liste(l), "Tutanak okunmadı"))
        Harness.tikla(Ym.liste(l), "Aylık güvenlik değerlendirmesi")
        // Robolectric's nextStartedActivity removes the intent it returns. This call therefore
        // gets the start from the "Aylık güvenlik değerlendirmesi" tap, not the one read earlier.
        val g = Ym.ac(YmToplantiActivity::class.java, shadowOf(l).nextStartedActivity)
        Harness.tikla(Ym.liste(g), "Tutanağı okudum")
        Ym.gor(g, "✓ Tutanağı okudunuz.")
        // a decision is a task and opens its detail
        Harness.tikla(Ym.liste(g), "Depo kameralarının bakımı")
        // The decision row starts a screen whose "id" extra is 2.
        assertEquals(2, shadowOf(g).nextStartedActivity.getIntExtra("id", 0))
    }
}
