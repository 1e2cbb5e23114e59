/*
 * Sends a note with SahaApi.yaz, then stores it under "not" in j, saves, redraws and confirms.
 * Cancellation is rethrown; other failures show an error text unless sahaOturumBitti handles them.
 */
package com.telbelia.mobil.saha

import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun notYazKaydet(a: DevriyeActivity, p: Map<String, String>, j: JSONObject, n: String) {
    try {
        val r = SahaApi.yaz(a, "okutma_not", p)
        // This runs only if the write returns without throwing, so a failed write leaves j
        // unchanged.
        j.put("not", n)
        a.kaydet()
        a.ciz()
        // Sunucudan yanıt yoksa not yalnızca yerelde kaydedilmiştir
        mesaj(a, if (r == null) "Not kaydedildi (\u00e7evrimd\u0131\u015f\u0131)." else "Not kaydedildi.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!sahaOturumBitti(a, e)) {
            mesaj(a, hataMetni(e))
        }
    }
}
