/*
 * Reads the discount and VAT inputs, posts them with the item's id and unit price as
 * "kalem_fiyat", shows the reply message and reloads the activity; errors are reported unless
 * oturumBitti handles them, and progress is switched off in finally.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

import com.google.android.material.textfield.TextInputEditText

import org.json.JSONObject

class KalemFiyatIslem(
    private val activity: ServisActivity,
    private val islem: JSONObject,
    private val birimFiyat: String,
    private val iskontoInput: TextInputEditText,
    private val kdvInput: TextInputEditText
) {

    suspend fun calistir() {
        try {
            // Commas become dots, so "12,5" is sent as "12.5"; blank fields fall back to "0"
            // discount and "20" VAT below.
            val iskonto = iskontoInput.text.toString().trim().replace(',', '.')
            val kdv = kdvInput.text.toString().trim().replace(',', '.')

            val r = Api.post("kalem_fiyat", mapOf(
                "id" to "${activity.id}",
                "islem_id" to "${islem.optInt("id")}",
                "birim_fiyat" to birimFiyat,
                "iskonto" to (iskonto.ifEmpty { "0" }),
                "kdv_orani" to (kdv.ifEmpty { "20" })))
            mesaj(activity, s(r, "mesaj"))
            activity.yukle()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (!oturumBitti(activity, e)) mesaj(activity, hataMetni(e))
        } finally {
            activity.ilerleme(false)
        }
    }
}
