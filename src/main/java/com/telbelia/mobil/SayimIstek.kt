/*
 * Sends one request for the activity's current count and applies the reply to the screen. The
 * "sayim" action is fetched with GET, and every other action is posted and also marks the save
 * complete. Failures go to hataIsle, while cancellation is rethrown untouched so the coroutine can
 * stop.
 */
package com.telbelia.mobil

import android.view.View

import java.util.concurrent.CancellationException

import org.json.JSONObject

class SayimIstek(private val p: Map<String, String>, private val activity: SayimActivity, private val a: String, private val sessizBulunamadi: Boolean, private val sonra: (() -> Unit)?) {

    suspend fun run() {
        try {
            // Every request carries the activity's count id under "id", which overrides any "id"
            // already in p because the right-hand map wins in plus.
            val prm = p + ("id" to activity.sayimId.toString())
            val r: JSONObject = if (a == "sayim") Api.get(a, prm) else Api.post(a, prm)
            activity.goster(r)
            if (a != "sayim") activity.kayitTamam()
            when {
                a == "sayim_okut" -> {
                    activity.bip(true)
                    if (sessizBulunamadi) {
                        activity.b.ara.setText("")
                        activity.klavyeKapat()
                    }
                    sonra?.invoke()
                }
                a == "sayim_yaz" && activity.mod == "ara" -> activity.ara(activity.b.ara.text.toString().trim())
                a == "sayim_yaz" && activity.mod == "kalan" -> activity.kalanlar()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            hataIsle(e)
        } finally {
            // Runs on success, failure and cancellation alike, so mesgul is always reset.
            activity.mesgul = false
        }
    }

    // Unfound codes fall back to a search; network errors queue the request offline.
    private suspend fun hataIsle(e: Exception) {
        if (oturumBitti(activity, e)) return
        // The order of checks matters. An ended session stops here. A silent not-found searches
        // for the scanned code. A network error on a write queues it through cevrimdisi. A network
        // error on the "sayim" read shows the local summary.
        if (sessizBulunamadi && e is ApiHata && e.veri?.optBoolean("bulunamadi") == true) activity.ara(p["kod"] ?: "") else if (a != "sayim" && Kuyruk.agHatasi(e)) activity.cevrimdisi(a, p, sonra, sessizBulunamadi) else if (a == "sayim" && Kuyruk.agHatasi(e)) {
            activity.yerelOzet()
            activity.bekleyenGoster()
            activity.b.hata.setText("İnternet yok — sayım telefonda devam eder, bağlantı gelince gönderilir.")
            activity.b.hata.visibility = View.VISIBLE
        } else {
            activity.bip(false)
            activity.b.hata.setText(hataMetni(e))
            activity.b.hata.visibility = View.VISIBLE
        }
    }
}
