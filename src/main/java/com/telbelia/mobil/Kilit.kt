package com.telbelia.mobil

import android.app.Activity
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Uygulama kilidi: açıksa (Prefs.kilit) uygulamaya dönüşte parmak izi / yüz / ekran kilidi sorulur. */
object Kilit {
    /** Son doğrulama ya da arka plana geçiş zamanı; 0 ise bu açılışta henüz doğrulanmadı. */
    var son: Long = 0L
    private const val SURE = 60_000L
    private const val YONTEM = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    private var soruluyor = false

    fun destekli(c: Context): Boolean =
        BiometricManager.from(c).canAuthenticate(YONTEM) == BiometricManager.BIOMETRIC_SUCCESS

    /** Kilit açıksa ve son doğrulamadan beri bir dakikadan fazla geçtiyse doğrulama ister; vazgeçilirse uygulama kapanır. */
    fun kontrol(a: Activity) {
        if (!Prefs.kilit || soruluyor || !destekli(a)) return
        if (son != 0L && System.currentTimeMillis() - son < SURE) return
        dogrula(a, "Uygulama kilitli", "Devam etmek için doğrulayın") { ok -> if (!ok) a.finishAffinity() }
    }

    fun dogrula(a: Activity, baslik: String, alt: String, sonuc: (Boolean) -> Unit) {
        val f = a as? FragmentActivity ?: return sonuc(false)
        soruluyor = true
        BiometricPrompt(f, ContextCompat.getMainExecutor(a), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                soruluyor = false; son = System.currentTimeMillis(); sonuc(true)
            }
            override fun onAuthenticationError(kod: Int, metin: CharSequence) {
                soruluyor = false; sonuc(false)
            }
        }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(baslik).setSubtitle(alt)
            .setAllowedAuthenticators(YONTEM).build())
    }
}
