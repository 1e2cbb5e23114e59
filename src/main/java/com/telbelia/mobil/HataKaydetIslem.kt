/*
 * Sends a "hata_kaydet" request, shows the reply's message and reloads the activity; any failure
 * other than cancellation is shown as a message unless oturumBitti returns true.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class HataKaydetIslem(
    private val activity: ServisActivity,
    private val kod: () -> String,
    private val kut: Boolean,
    private val son: Ref.ObjectRef<JSONObject?>
) {

    suspend fun calistir() {
        try {

            // kod is called only here, at send time; kut becomes "1" or an empty string, and a
            // null son record is sent as "".
            val r = Api.post("hata_kaydet", mapOf(
                "id" to "${activity.id}",
                "kod" to kod(),
                "kutuphane" to (if (kut) "1" else ""),
                "kayit" to (son.element?.toString() ?: "")))
            mesaj(activity, s(r, "mesaj"))
            activity.yukle()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (!oturumBitti(activity, e)) mesaj(activity, hataMetni(e))
        }
    }
}
