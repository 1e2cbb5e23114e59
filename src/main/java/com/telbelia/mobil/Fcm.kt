package com.telbelia.mobil

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Anlık bildirim (FCM): kayıtlı işletme ayarlarıyla FirebaseApp başlatılır,
 * token alınıp sunucuya kaydedilir.
 */
object Fcm {

    /**
     * fcmToken is set only after the server accepts it, so this also means registration has
     * succeeded.
     */
    fun aktif(): Boolean = !Prefs.fcm.isNullOrBlank() && !Prefs.fcmToken.isNullOrBlank()

    /** İşletme ayarlarıyla Firebase'i başlatır ve token'ı kaydettirir. */
    fun baslat(c: Context) {
        Prefs.init(c)
        val json = Prefs.fcm
        if (json.isNullOrBlank()) return
        if (Prefs.anahtar.isNullOrBlank()) return     // giriş yapmadan token kaydedilemez
        if (Prefs.tip == "musteri") return            // yalnızca personel uygulamasında çalışsın

        try {
            val j = JSONObject(json)
            // The default app is initialized only once. Calling initializeApp a second time would
            // throw.
            if (FirebaseApp.getApps(c).isEmpty()) {
                val opts = FirebaseOptions.Builder()
                    .setApiKey(j.getString("api_key"))
                    .setApplicationId(j.getString("app_id"))
                    .setProjectId(j.getString("proje"))
                    .setGcmSenderId(j.getString("gonderici"))
                    .build()
                FirebaseApp.initializeApp(c.applicationContext, opts)
            }
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { tok -> if (!tok.isNullOrBlank()) kaydet(tok) }
        } catch (e: Exception) {
            // A missing key or bad JSON is recorded in sonOlay instead of crashing.
            Prefs.sonOlay = "Firebase başlatılamadı: ${e.message ?: ""}"
        }
    }

    /** Token'ı sunucuya kaydeder (arka planda). */
    fun kaydet(token: String) {
        if (Prefs.anahtar.isNullOrBlank() || Prefs.tip == "musteri") return
        // If the post fails, the token is not stored, so aktif() stays false.
        Thread {
            try {
                Api.postSenkron("fcm_kayit",
                    mapOf("token" to token, "cihaz_id" to Prefs.cihazId,
                          "platform" to "android"))
                Prefs.fcmToken = token
            } catch (_: Exception) {
            }
        }.start()
    }

    /** Yerel tokeni siler. */
    fun yerelSil() {
        try {
            if (Prefs.fcmToken.isNullOrBlank()) return
            FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Exception) { /* Firebase hiç başlatılmamışsa sessizce geç */ }
        // The token is cleared even if deleteToken failed.
        Prefs.fcmToken = null
    }

    /** Token'ı sunucudan siler; token yerelde yoksa istek yapılmaz. */
    fun sil() {
        // Call this before yerelSil, which clears the token this check needs.
        if (Prefs.fcmToken.isNullOrBlank()) return
        try {
            Api.postSenkron("fcm_kayit",
                mapOf("token" to "", "cihaz_id" to Prefs.cihazId, "platform" to "android"))
        } catch (_: Exception) { /* sessizce geç */ }
    }
}
