/*
 * Sends one scan's collected answers to the field API in a lifecycle coroutine, then stores the
 * answers and answer status back in that scan object. It then saves and redraws, queues one photo
 * step for each question needing a photo plus an optional per-scan photo, and starts the queue.
 */
package com.telbelia.mobil.saha

import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal fun DevriyeActivity.cevapGonderDevam(
        cevaplar: JSONArray, n: JSONObject, fotoGerek: List<JSONObject>,
        sonraFoto: Boolean
) {
    lifecycleScope.launch {
        try {
            val p = mutableMapOf<String, String>()
            p["cevaplar"] = cevaplar.toString()
            p["uuid"] = SahaApi.uuid()
            // A positive okutma_id identifies the scan; if it is zero or missing, okutma_uuid is
            // sent instead.
            if (n.optInt("okutma_id") > 0) p["okutma_id"] = "${n.optInt("okutma_id")}"
            else p["okutma_uuid"] = n.s("okutma_uuid")

            val r = SahaApi.yaz(this@cevapGonderDevam, "cevap_kaydet", p)
            n.put("cevaplar", cevaplar)
            // A null reply counts as an offline save, and the status is complete only when no
            // photos are required.
            if (r == null) {
                n.put("cevap_durumu", JSONObject().put("tamam", fotoGerek.isEmpty()))
                mesaj("Cevaplar kaydedildi (çevrimdışı).")
            } else {
                r.optJSONObject("cevap_durumu")?.let { n.put("cevap_durumu", it) }
                val kritik = (r.optJSONArray("kritik_soru_ids")?.length() ?: 0) > 0
                mesaj(
                        (if (kritik) "⚠ Kritik cevap yöneticinize bildirildi." else "Cevaplar kaydedildi.") +
                                if (r.has("puan_yuzde") && !r.isNull("puan_yuzde"))
                                        " Puan %${r.optDouble("puan_yuzde").toString().removeSuffix(".0").replace('.', ',')}"
                                else ""
                )
            }
            kaydet(); ciz()

            for (q in fotoGerek) {
                val s = q.s("metin")
                fotoSira.addLast(s to { fotoCek(n, q.optInt("id")) })
            }
            if (sonraFoto) fotoSira.addLast(
                "Firmanız her okutmada fotoğraf istiyor." to { fotoCek(n) }
            )
            fotoSiraDevam()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!sahaOturumBitti(e)) mesaj(hataMetni(e))
        }
    }
}
