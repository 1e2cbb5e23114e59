/*
 * Posts an action, shows the server's "mesaj" and "bildirim" texts joined by newlines (or
 * "Tamam.") and reloads. On a network error with a queue description, it stores the request in
 * Kuyruk instead. The progress indicator is cleared in every case.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

/** İşlemi gönderir; internet yoksa (ve kuyruk açıklaması verildiyse) kuyruğa alır. */
internal suspend fun ServisActivity.gonder(endpoint: String, params: Map<String, String>, kuyrukAciklama: String?) {
    try {
        val r = Api.post(endpoint, params)
        mesaj(listOf(r.s("mesaj"), r.s("bildirim")).filter { it.isNotBlank() }.joinToString("\n").ifBlank { "Tamam." })
        yukle()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is neither queued nor shown as an error.
        throw e
    } catch (e: Exception) {
        if (kuyrukAciklama != null && Kuyruk.agHatasi(e)) {
            Kuyruk.ekle(endpoint, params, kuyrukAciklama)
            mesaj("İnternet yok: işlem telefona kaydedildi, bağlantı gelince otomatik gönderilecek.")
        } else if (!oturumBitti(e)) mesaj(hataMetni(e))
    } finally {
        ilerleme(false)
    }
}
