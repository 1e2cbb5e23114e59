/*
 * Looks up stock by code and puts the first match into the cart, asking for an option first only
 * when the record has options but none embedded.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

import org.json.JSONArray

/** Stok arar, bulunan ilk kaydı sepete koyar. */
internal suspend fun SatisActivity.stokEkleIstegi(
    kod: String,
    tam: Boolean,
    id: Int,
) {
    try {
        val r = Api.get(
            "stok_ara",
            mapOf("q" to kod, "tam" to if (tam) "1" else "0") +
                    if (id > 0) mapOf("id" to id.toString()) else emptyMap(),
        )
        // A reply without kayitlar is treated the same as an empty result.
        val l = r.optJSONArray("kayitlar") ?: JSONArray()
        if (l.length() == 0) {
            mesaj(this, "Ürün bulunamadı: $kod")
            return
        }
        val x = l.getJSONObject(0)
        // This is only a warning; the record is still processed below.
        if (!x.has("sec")) {
            mesaj(
                this,
                "Sunucu seçenekleri göndermiyor: web panelindeki Atlas eklentisini son sürüme güncelleyin.",
            )
        }
        if (Secenek.var_(x)) {
            // Kayıtta seçenek zaten varsa sorulmaz, olduğu gibi girer.
            val gomulu = x.s("secenek")
            when {
                gomulu.isNotBlank() -> sepeteKoy(x, gomulu)
                else -> secenekSor(x) { an -> sepeteKoy(x, an) }
            }
            // Skips the plain add below; with secenekSor the item is added later, in its callback.
            return
        }
        sepeteKoy(x, "")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(this, e)) mesaj(this, hataMetni(e))
    }
}
