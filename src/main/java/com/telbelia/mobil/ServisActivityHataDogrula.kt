/*
 * Sends the record's id as "hid" to hata_dogrula, shows the reply or a default text, then reloads;
 * errors are shown unless oturumBitti handles them.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Hata kaydını sunucuda doğrular ve listeyi yeniler. */
internal suspend fun ServisActivity.hataDogrula(h: JSONObject) {
    try {
        // optInt yields 0 when the record has no usable "id".
        val r = Api.post("hata_dogrula", mapOf("hid" to h.optInt("id").toString()))
        mesaj(r.s("mesaj").ifBlank { "Doğrulandı" })
        yukle()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { if (!oturumBitti(e)) mesaj(hataMetni(e)) }
}
