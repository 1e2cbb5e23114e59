/*
 * Posts the prepared field map as "kalem_ekle" and reloads the activity; on a network error the
 * same map is queued in Kuyruk with a label, other errors are reported unless oturumBitti handles
 * them, and the finally block switches progress off.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

import org.json.JSONObject

class KalemEkleIslem(
    private val p: Map<String, String>,
    private val activity: ServisActivity,
    private val sec: JSONObject?
) {

    suspend fun calistir() {
        try {
            val r = Api.post("kalem_ekle", p)
            mesaj(activity, s(r, "mesaj"))
            activity.yukle()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (Kuyruk.agHatasi(e)) {
                // On a network error the request is queued and sent later
                val ad = p["aciklama"]?.takeIf { it.isNotBlank() }
                    ?: sec?.let { s(it, "ad") }
                    .orEmpty()
                Kuyruk.ekle("kalem_ekle", p, "Parça / işçilik: $ad")
                mesaj(activity, "İnternet yok: işlem telefona kaydedildi, bağlantı gelince otomatik gönderilecek.")
            } else if (!oturumBitti(activity, e)) {
                mesaj(activity, hataMetni(e))
            }
        } finally {
            activity.ilerleme(false)
        }
    }
}
