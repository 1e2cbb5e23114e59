/*
 * Posts the sale fields and an optional PNG signature to satis_olustur, passes the reply to sonuc,
 * and resets the sending state whatever the outcome.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

/** Satışı (varsa imzasıyla) sunucuya gönderir, bitince yenileme göstergesini kapatır. */
internal suspend fun SatisActivity.gonderIstegi(p: Map<String, String>, png: ByteArray?) {
    try {
        val r = Api.cokParcali(
            "satis_olustur", p,
            if (png != null) "imza" else null, "imza.png", "image/png", png
        )
        sonuc(r)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported to the user as a failure.
        throw e
    } catch (e: Exception) {
        seciliDepo = 0
        if (!oturumBitti(this, e)) mesaj(this, hataMetni(e))
    } finally {
        gonderiliyor = false
        b.yenile.isRefreshing = false
    }
}
