package com.telbelia.mobil.saha

import android.net.Uri
import com.telbelia.mobil.Api
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Devriye fotoğrafını hazırlayıp yükler; bağlantı yoksa ya da kuyrukta bekleyen iş varsa
 * fotoğrafı kuyruğa bırakır. Her durumda geçici dosyaları siler ve sıradaki fotoğrafa geçer.
 */
internal suspend fun DevriyeActivity.fotoYukle(h: JSONObject, u: Uri) {
    var hazir: File? = null
    try {
        hazir = withContext(Dispatchers.IO) { fotoHazirla(u) }
        // A blank "a" falls back to "foto_yukle".
        val a = h.s("a").ifBlank { "foto_yukle" }
        val p = HashMap<String, String>()
        (h.optJSONObject("alan"))?.let { al -> for (k in al.keys()) p[k] = al.s(k) }
        // İstenirse son konum ve çekim anı da alanlara eklenir.
        if (h.optBoolean("konum")) {
            CarpmaServisi.sonKonum?.let { p.putAll(SahaApi.konumAlanlari(it)) }
            p["zaman"] = sahaSimdiMs().toString()
        }
        // This is true only when some key ends in "_uuid" and none of the three direct id keys is
        // present.
        val uuidli = p.keys.any { it.endsWith("_uuid") } &&
            p.keys.none { it == "okutma_id" || it == "atlama_id" || it == "devriye_id" }
        // Üst kaydı yalnızca uuid ile bilinen ya da kuyrukta iş varken çekilen fotoğraf
        // doğrudan yüklenmez, kuyruğa bırakılır.
        if (uuidli || SahaKuyruk.adet() > 0) {
            SahaKuyruk.fotoEkleUc(hazir, a, p)
            mesaj(this, "Fotoğraf kaydedildi; bağlantı gelince yüklenecek.")
        } else try {
            // The uuid goes only into this direct request; the queued parameters never get one
            // here.
            val f = hazir; val dosya = f.name; val istek = p + ("uuid" to SahaApi.uuid())
            val bytes = withContext(Dispatchers.IO) { fotoBaytlari(f) }
            Api.cokParcali(a, istek, "dosya", dosya, "image/jpeg", bytes)
            (dv?.optJSONArray("noktalar"))?.nesneler()?.find { it.optInt("id") == h.optInt("nokta_id") }
                ?.let { it.put("medya_sayisi", it.optInt("medya_sayisi") + 1) }
            kaydet(); ciz(); mesaj(this, "Fotoğraf yüklendi.")
        } catch (e: Exception) {
            // Geçici bir ağ hatasında fotoğraf kuyruğa alınır; diğer hatalar yukarı iletilir.
            if (!SahaApi.gecici(e)) throw e
            SahaKuyruk.fotoEkleUc(hazir, a, p)
            mesaj(this, "İnternet yok: fotoğraf bağlantı gelince yüklenecek.")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine ends instead of showing an error
        // message.
        throw e
    } catch (e: Exception) {
        if (!sahaOturumBitti(this, e)) mesaj(this, hataMetni(e))
    } finally {
        // This runs on success, failure and cancellation alike, so temp files are removed and the
        // photo sequence always continues.
        hazir?.delete(); fotoDosya?.delete(); fotoSiraDevam()
    }
}
