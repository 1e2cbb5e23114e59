/*
 * Receives Firebase callbacks. A new token goes to Fcm.kaydet. A non-empty data message is copied
 * key by key into a JSONObject and passed to CagriServisi.bildirimGoster, but only while an
 * anahtar is stored. Both callbacks call Prefs.init first.
 */
package com.telbelia.mobil

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/** Firebase servisi: yenilenen token'ı kaydeder, gelen veri mesajını
 *  CagriServisi üzerinden bildirim olarak gösterir. */
class FcmServisi : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Prefs.init(this)
        Fcm.kaydet(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Prefs.init(this)
        if (Prefs.anahtar.isNullOrBlank()) return
        val data = message.data
        if (data.isEmpty()) return
        val j = JSONObject()
        for ((k, v) in data) j.put(k, v)
        CagriServisi.bildirimGoster(this, j)
    }
}
