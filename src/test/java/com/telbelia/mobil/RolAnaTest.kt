/*
 * Robolectric tests for RolAnaActivity, the role-based home screen. Each test signs in through
 * Harness and builds the activity. It waits for the first refresh to end, then taps rows of the
 * list by their visible text. Assertions check the started intents, rows in Harness.sunucu.veri
 * and Prefs. Where a test changes stored data, the order is: edit the data, click options item 1,
 * then wait for the list to change, because the reload finishes later than the click.
 */
package com.telbelia.mobil

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RolAnaTest {
    /**
     * Typed as plain View because the helpers only search and tap inside it.
     */
    private fun RolAnaActivity.liste(): android.view.View = findViewById(R.id.liste)

    /**
     * Signing in first means the activity already has a session when it is created; setup() takes
     * it through create, start and resume.
     */
    private fun ac(kimlik: String): RolAnaActivity {
        Harness.giris(kimlik)
        val a = Robolectric.buildActivity(RolAnaActivity::class.java).setup().get()
        // Returning only after the swipe layout stops refreshing means the first load's rows are
        // in the list before any lookup by text.
        Harness.bekle { !a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        return a
    }

    /**
     * A field account taps the "Vardiyam" box, which must start VardiyamActivity with extra kod
     * "vardiyam".
     */
    @Test fun sahaKutulariBendenCizilirVeAcilir() {
        val a = ac("saha@firma.test")
        Harness.tikla(a.liste(), "Vardiyam")
        val i = shadowOf(a).nextStartedActivity
        assertEquals("com.telbelia.mobil.saha.VardiyamActivity", i.component!!.className)
        assertEquals("vardiyam", i.getStringExtra("kod"))
        // a box the server no longer lists disappears on refresh
        val h = Harness.sunucu.veri.bul("hesaplar", 2)
        val kutular = h.getJSONArray("kutular")
        // Walks the array from the end so that removing index k does not shift entries still to be
        // visited; every entry with that kod goes, not just the first.
        for (k in kutular.length() - 1 downTo 0) if (kutular.getJSONObject(k).getString("kod") == "vardiyam") kutular.remove(k)
        // Options item 1 triggers the reload; the wait below polls until the removed box has gone.
        shadowOf(a).clickMenuItem(1)
        Harness.bekle { Harness.bul(a.liste(), "Vardiyam") == null }
        // Devriye still being listed shows that only the removed box dropped out.
        assertNotNull(Harness.bul(a.liste(), "Devriye"))
    }

    @Test fun musterininBakiyeKarti() {
        val v = Harness.sunucu.veri
        val a = ac("musteri@firma.test")
        assertNotNull(Harness.bul(a.liste(), "Hesap bakiyeniz"))
        // Adds a debit to cari 1; on its own this row raises the balance by 1250.5 - 0 = 1250.5.
        v.tablo("cari_hareketler").put(org.json.JSONObject().put("cari_id", 1).put("borc", 1250.5).put("alacak", 0))
        shadowOf(a).clickMenuItem(1)
        // The expected balance is computed as the screen should, as the sum of borc minus alacak
        // over cari 1's rows, with missing fields read as 0.0.
        val bakiye = v.satirlar("cari_hareketler").filter { it.optInt("cari_id") == 1 }
            .sumOf { it.optDouble("borc", 0.0) - it.optDouble("alacak", 0.0) }
        // The text must match stub.AlanOturum.tl's formatting of that sum exactly.
        Harness.bekle { Harness.bul(a.liste(), stub.AlanOturum.tl(bakiye)) != null }
        Harness.tikla(a.liste(), "Hesap ekstresi")
        assertEquals("com.telbelia.mobil.musteri.MEkstreActivity", shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun cikisGiriseDonerVeOturumuKapatir() {
        val a = ac("saha@firma.test")
        Harness.tikla(a.liste(), "Çıkış yap")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // (the notification permission request, started on create, comes first)
        Harness.bekle { generateSequence { shadowOf(a).nextStartedActivity }.any { it.component?.className == GirisActivity::class.java.name } }
        // Logout clears the local key as well as returning to login.
        assertTrue(Prefs.anahtar.isNullOrBlank())
        // The server's session row is removed too, after the local logout.
        Harness.bekle { Harness.sunucu.veri.satirlar("oturumlar").isEmpty() }
    }

    @Test fun uygulamaKilidiAyarlardanAcilipKapanir() {
        val bm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(BiometricManager::class.java)
        val sbm = Shadow.extract<ShadowBiometricManager>(bm)
        // The biometric service is set to report that authentication is possible with weak
        // biometrics or device credential before the activity is built.
        sbm.setCanAuthenticate(true)
        sbm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        val a = ac("saha@firma.test")
        Harness.tikla(a.liste(), "Parmak izi / yüz kilidi")
        // the device's prompt is shown; it answers with success
        Harness.bekle { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Answering the device prompt with success is what turns the lock on.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Harness.bekle { Prefs.kilit }
        assertNotNull(Harness.bul(a.liste(), "Açık"))
        Harness.tikla(a.liste(), "Parmak izi / yüz kilidi")
        // Checked with no wait: turning the lock off shows no prompt, so the flag must drop at
        // once.
        assertFalse(Prefs.kilit)
    }
}
