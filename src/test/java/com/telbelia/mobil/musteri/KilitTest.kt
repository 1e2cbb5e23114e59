/*
 * Checks the app lock on return to a customer screen. The device is set to report
 * biometric-or-credential support, then Prefs.kilit is turned on and Kilit.son is backdated by two
 * minutes before resume, which makes a prompt appear. A successful check refreshes Kilit.son and
 * keeps the screen open; an error from the prompt finishes the activity.
 */
package com.telbelia.mobil.musteri

import android.hardware.biometrics.BiometricManager
import androidx.test.core.app.ApplicationProvider
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Kilit
import com.telbelia.mobil.Prefs
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class KilitTest {
    /** With the app lock on, coming back to a customer screen after a while asks for the device's check. */
    @Test fun donusteKilitSorulur() {
        val bm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(bm).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val c = karodan<MEkstreActivity>("Hesap ekstresi")
        Prefs.kilit = true
        // Pauses, then resumes with Kilit.son set 120 000 ms back, so the gap since the last
        // unlock looks like two minutes.
        fun birSureSonra() { c.pause(); Kilit.son = System.currentTimeMillis() - 120_000; c.resume() }
        birSureSonra()
        Harness.bekle { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // A Kilit.son under 5 000 ms old shows that the successful check was recorded.
        Harness.bekle { System.currentTimeMillis() - Kilit.son < 5_000 }
        assertFalse(c.get().isFinishing)
        // the check given up: the app closes
        ShadowBiometricPrompt.reset()
        birSureSonra()
        Harness.bekle { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Vazgeçildi")
        Harness.bekle { c.get().isFinishing }
    }
}
