/*
 * Robolectric tests of GirisActivity against the local test server from Harness, which is reset to
 * its seed before each test. ekran types an address, login and password and presses the button.
 * acilan waits on the main looper until an activity has been started and returns its class name.
 * The tests cover the home screen each account type opens, the messages for bad input, choosing
 * between two accounts and a second-step code.
 */
package com.telbelia.mobil

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.AlanOturum

@RunWith(RobolectricTestRunner::class)
class GirisTest {
    @Before fun hazirla() {
        Harness.temiz()
        Harness.sunucu.veri.sifirla()
    }

    private fun ekran(kimlik: String, sifre: String, sunucu: String = Harness.sunucu.adres()): GirisActivity {
        // The key is cleared first, since a stored key makes GirisActivity skip straight to a home
        // screen; the server box is made visible so the address can be typed.
        Prefs.anahtar = null
        val a = Robolectric.buildActivity(GirisActivity::class.java).setup().get()
        a.b.sunucuKutu.visibility = View.VISIBLE
        a.b.sunucu.setText(sunucu); a.b.eposta.setText(kimlik); a.b.sifre.setText(sifre)
        a.b.btnGiris.performClick()
        return a
    }

    private fun acilan(a: GirisActivity): String {
        // peek waits without taking the intent, and nextStartedActivity then takes it, so the next
        // call sees the next start.
        Harness.bekle { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component!!.className
    }

    @Test fun hesabinAnaEkraniAcilir() {
        assertEquals(MainActivity::class.java.name, acilan(ekran("ofis@firma.test", "1234")))
        assertEquals("kullanici", Prefs.tip)
        assertEquals(RolAnaActivity::class.java.name, acilan(ekran("saha@firma.test", "1234")))
        assertEquals(RolAnaActivity::class.java.name, acilan(ekran("musteri@firma.test", "1234")))
        assertEquals("musteri", Prefs.tip)
        // a stored key skips the login
        acilan(ekran("saha@firma.test", "1234"))
        // Built right after a login that left the key in place, so the start happens during setup
        // and needs no waiting.
        val b = Robolectric.buildActivity(GirisActivity::class.java).setup().get()
        assertEquals(RolAnaActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    }

    @Test fun hataliGirislerKodunMesajiniGosterir() {
        // An empty login is rejected before any request, so the toast is already there without
        // waiting.
        ekran("", "1234")
        assertEquals("Telefon / e-posta ve şifreyi girin.", ShadowToast.getTextOfLatestToast())
        ekran("ofis@firma.test", "1234", "http://127.0.0.1:1")
        assertEquals("Sunucu adresi https:// ile başlamalı.", ShadowToast.getTextOfLatestToast())
        val a = ekran("ofis@firma.test", "yanlis")
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Telefon / e-posta veya şifre hatalı." }
        assertTrue(Prefs.anahtar.isNullOrBlank())
        // After the failed login the button is enabled again for another try.
        assertTrue(a.b.btnGiris.isEnabled)
    }

    @Test fun birdenFazlaHesaptanSecilir() {
        val a = ekran("cift@firma.test", "1234")
        Harness.bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, d.listView.adapter.count)
        // Two accounts are listed, and clicking the second one logs in with the personnel type.
        shadowOf(d.listView).performItemClick(1)
        assertEquals(RolAnaActivity::class.java.name, acilan(a))
        assertEquals("personel", Prefs.tip)
    }

    @Test fun ikiAdimliKodSorulur() {
        val a = ekran("iki@firma.test", "1234")
        Harness.bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        var d = ShadowDialog.getLatestDialog() as AlertDialog
        // The current code from the seeded secret for this 30-second step.
        val kod = AlanOturum.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30_000)
        // a wrong code asks again, with the server's message
        alan(d).setText(if (kod == "000000") "111111" else "000000")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a new dialog has replaced the first one, compared by identity.
        Harness.bekle { ShadowDialog.getLatestDialog() !== d }
        d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.findViewById<android.widget.TextView>(android.R.id.message)!!.text.startsWith("Doğrulama kodu hatalı."))
        alan(d).setText(kod)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, acilan(a))
    }

    /**
     * Searches the dialog's views depth-first for the first EditText and fails if there is none.
     */
    private fun alan(d: AlertDialog): android.widget.EditText {
        fun ara(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { ara(g.getChildAt(it)) } }
        return ara(d.window!!.decorView)!!
    }
}
