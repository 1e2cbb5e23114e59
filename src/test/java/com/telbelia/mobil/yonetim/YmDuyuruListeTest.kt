/*
 * Drives the announcement screen and the read-only management lists through Robolectric, tapping
 * rows by their visible text and checking the summary line, dialogs and toasts the screens show.
 * Each test logs in first, opens a screen with the intent YmKutu builds for a box code, and relies
 * on Ym.ac to wait until the screen's first load has finished before anything is read.
 */
package com.telbelia.mobil.yonetim

import android.content.DialogInterface
import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YmDuyuruListeTest {

    @Test fun duyuruOkunduOnayi() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmDuyurularActivity::class.java, YmKutu.intent(Ym.c, "ym_duyurular")!!)
        assertEquals("2 okunmamış · 2 duyuru", a.findViewById<TextView>(R.id.ozet).text.toString())
        // Rows are tapped by their full label, ● prefix included; this announcement opens a dialog
        // that carries the "Okudum, anladım" button.
        Harness.tikla(Ym.liste(a), "● Yılbaşı vardiya planı")
        Ym.dialogde("Okudum, anladım")
        Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.bekle { Ym.toast() == "Teşekkürler, okundu onayınız alındı." }
        // Waits for the reload that follows the acknowledgement, so the list is rebuilt before it
        // is searched again.
        Ym.bekle(a)
        assertNotNull(Harness.bul(Ym.liste(a), "Yılbaşı vardiya planı"))
        // one that needs no acknowledgement counts as read once opened
        Harness.tikla(Ym.liste(a), "● Yemekhane menüsü")
        Ym.dialogde("Yemekhane menüsü")
        assertNull(Harness.bul(Ym.dialogKok(), "Okudum, anladım"))
        Ym.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Ym.bekle(a)
        // With both announcements read, the summary goes from "2 okunmamış" to "0 okunmamış" while
        // the total stays at 2.
        assertEquals("0 okunmamış · 2 duyuru", a.findViewById<TextView>(R.id.ozet).text.toString())
    }

    @Test fun saltOkunurListeler() {
        Harness.giris("ofis@firma.test")
        val h = Ym.ac(YmListeActivity::class.java, YmKutu.intent(Ym.c, "ym_hedefler")!!)
        assertEquals("Hedeflerim", h.supportActionBar!!.title)
        assertNotNull(Harness.bul(Ym.liste(h), "Müşteri ziyareti"))
        // Moving to the previous month starts a reload, and Ym.bekle waits for it before the
        // month's target row is looked for.
        Harness.tikla(Ym.liste(h), "‹ Önceki ay")
        Ym.bekle(h)
        assertNotNull(Harness.bul(Ym.liste(h), "Hedef: 8 ziyaret · gerçekleşen: 8 ziyaret · 100 puan"))

        val u = Ym.ac(YmListeActivity::class.java, YmKutu.intent(Ym.c, "ym_uyum")!!)
        assertEquals("1 süresi geçmiş · 2 kalem", u.findViewById<TextView>(R.id.ozet).text.toString())
        // After the 90-day range is chosen and the list reloads, the insurance item must be
        // listed.
        Harness.tikla(Ym.kok(u), "90 gün")
        Ym.bekle(u)
        assertNotNull(Harness.bul(Ym.liste(u), "İş yeri sigortası"))

        val e = Ym.ac(YmListeActivity::class.java, YmKutu.intent(Ym.c, "ym_egitimlerim")!!)
        assertEquals("1 yaklaşan · 2 eğitim", e.findViewById<TextView>(R.id.ozet).text.toString())
        assertNotNull(Harness.bul(Ym.liste(e), "Sertifika YG-2026-114"))

        val m = Ym.ac(YmListeActivity::class.java, YmKutu.intent(Ym.c, "ym_musteri")!!)
        // Tapping a customer row opens a dialog headed by the customer's name and a number.
        Harness.tikla(Ym.liste(m), "Örnek Müşteri A.Ş.")
        Ym.dialogde("Örnek Müşteri A.Ş. · 65")
    }
}
