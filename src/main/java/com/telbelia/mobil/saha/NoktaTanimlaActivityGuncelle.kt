/*
 * Sends an edit of an existing point. It copies the form fields, adds the point's id and a uuid
 * from SahaApi, and can wait for a location fix before writing through yaz. A null reply is shown
 * as offline, to be sent later. Any other reply shows the warnings or a success message and then
 * reloads the screen with yukle. The finally block always clears the busy flags and the
 * location-wait text.
 */
package com.telbelia.mobil.saha

import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.s
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Noktayı günceller; istek id ve uuid ile gönderilir.
 * Sunucu yanıtta `uyari` dönerse sonuç ekranda gösterilir.
 */
internal suspend fun NoktaTanimlaActivity.guncelleIslemi(
    alanlar: Map<String, String>, konum: Boolean, n: JSONObject
) {
    try {
        // Copying keeps the caller's map free of the keys added below.
        val f = HashMap<String, String>(alanlar)
        f["id"] = n.optInt("id").toString()
        f["uuid"] = SahaApi.uuid()
        // Başarı mesajında doğruluğu göstermek için alınan konumu sakla.
        var konumSonuc: android.location.Location? = null
        if (konum) {
            b.ozet.text = "Konum alınıyor…"
            val k = konumBekle()
            if (k == null) {
                mesaj("Konum alınamadı; GPS'i açıp tekrar deneyin."); return
            }
            konumSonuc = k
            f.putAll(SahaApi.konumAlanlari(k))
            if (k.hasAccuracy()) f["dogruluk"] = k.accuracy.toInt().toString()
        }
        val r = yaz("nokta_guncelle", f)
        if (r == null) {
            mesaj("İnternet yok: değişiklik bağlantı gelince gönderilecek.")
        } else {
            val u = r.optJSONArray("uyari")
            if (u != null && u.length() > 0) {
                // Uyarı varsa sonucu göster.
                sonucGoster(r, konumSonuc)
            } else if (konumSonuc != null && konumSonuc.hasAccuracy()) {
                mesaj("Nokta güncellendi (±${konumSonuc.accuracy.toInt()} m).")
            } else {
                mesaj("Nokta güncellendi.")
            }
            yukle()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic handler below never reports it as an error.
        throw e
    } catch (e: Exception) {
        if (hataOturum(e)) return
        // Kart başka bir noktada kayıtlıysa o noktanın adını göster.
        val v = (e as? ApiHata)?.veri
        if (SahaApi.kod(e) == "kart_kayitli") {
            val ad = v?.s("nokta_ad")
            mesaj("Bu kart “${ad.orEmpty()}” noktasında zaten kayıtlı.")
        } else mesaj(hataMetni(e))
    } finally {
        islemde = false
        b.yenile.isRefreshing = false
        // The status is cleared only if it still shows the location-wait text, so other summaries
        // stay.
        if (b.ozet.text == "Konum alınıyor…") b.ozet.text = ""
    }
}
