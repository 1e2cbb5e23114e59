/*
 * Saves each changed note field with its own request and queues offline ones in Kuyruk, then
 * reports, reloads the activity and clears its progress state.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

/** Değişen notları tek tek gönderir; ağ hatasında isteği kuyruğa alır. */
suspend fun notSheetKaydet(degisen: Map<String, String>, activity: ServisActivity) {
    // Set when any field was queued, so the final message says sending is still pending.
    var yerelYazildi = false
    try {
        for ((alan, metin) in degisen) {
            val p = mapOf(
                "id" to activity.servisId.toString(),
                "alan" to alan, "metin" to metin, "mod" to "degistir"
            )
            try {
                Api.post("not", p)
            } catch (ag: Exception) {
                // Only network failures are queued; any other error skips the remaining fields and
                // the reload.
                if (ag is CancellationException || !Kuyruk.agHatasi(ag)) throw ag
                Kuyruk.ekle("not", p, "Teknik not")
                yerelYazildi = true
            }
        }
        mesaj(
            activity,
            if (yerelYazildi) "İnternet yok: işlem telefona kaydedildi, bağlantı gelince otomatik gönderilecek."
            else "Notlar kaydedildi."
        )
        activity.yukle()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(activity, e))
            mesaj(activity, hataMetni(e))
    } finally {
        // Runs after success, failure and cancellation alike.
        activity.ilerleme(false)
    }
}
