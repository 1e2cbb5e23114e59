package com.telbelia.mobil.saha

import android.content.Context
import android.location.Location
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.s
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Saha uçları için ortak istemci katmanı:
 *  - geçici hatada işlemi "bekleyen işlem" kuyruğuna alır,
 *  - idempotent uuid + zaman damgalı yazma,
 *  - varsayılan 60 sn okuma zaman aşımı.
 */
object SahaApi {

    /** ApiHata gövdesindeki "kod" alanı; yoksa boş. */
    fun kod(e: Throwable): String = (e as? ApiHata)?.veri?.s("kod") ?: ""

    /** Bekleyen işleme alınabilir "geçici" hatalar; aksi (kalıcı ret/
     *  doğrulama) kuyrukta anlamsız. */
    fun gecici(e: Throwable): Boolean = when (e) {
        is IOException -> true
        is ApiHata -> e.kod == 408 || e.kod == 429 || e.kod >= 500
        else -> false
    }

    /** Oturumun düştüğünü gösteren hatalar: 401 ya da 403 ile birlikte
     *  personel_pasif/uygulama_kapali/oturum gövde kodu. */
    fun oturumDustu(e: Throwable): Boolean {
        if (e !is ApiHata) return false
        if (e.kod == 401) return true
        if (e.kod == 403) {
            val k = kod(e)
            return k == "personel_pasif" || k == "uygulama_kapali" || k == "oturum"
        }
        return false
    }

    /** Sunucunun kalıcı reddi — yeniden denemekle düzelmez. Yalnız 400/413/415/422. */
    fun kaliciRet(e: Throwable): Boolean =
        e is ApiHata && e.kod in setOf(400, 413, 415, 422)

    /** uuid saatten bağımsız idempotency damgasıdır (timestamp değil). */
    fun uuid(): String = UUID.randomUUID().toString()

    private fun oku(c: HttpURLConnection): JSONObject {
        try {
            val kod = c.responseCode
            // HttpURLConnection throws on inputStream for error statuses, so the error body is
            // read from errorStream instead. When that stream is null, the body is treated as
            // empty text.
            val akis = if (kod >= 400) c.errorStream else c.inputStream
            val metin = akis?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }.orEmpty()
            val j = try {
                JSONObject(metin)
            } catch (_: Exception) {
                // A body that is not JSON still becomes an ApiHata. A status of 0 is reported as
                // 500 so that gecici treats it as temporary.
                throw ApiHata(
                    if (kod < 500 && kod != 0) "Sunucu yanıtı okunamadı ($kod)." else "Sunucu geçici olarak yanıt vermiyor ($kod).",
                    if (kod == 0) 500 else kod
                )
            }
            // An HTTP success whose "ok" is missing or false also fails. The parsed body is
            // attached so that kod() can read its "kod" field.
            if (kod >= 400 || !j.optBoolean("ok", false))
                throw ApiHata(j.s("mesaj").ifBlank { "İşlem yapılamadı ($kod)" }, kod, j)
            return j
        } finally { c.disconnect() }
    }

    /** mobil_api.php ucuna JSON gövdeli POST atar; yanıtı [oku] ile çözer. */
    fun jsonPostSenkron(a: String, govde: JSONObject, okuma: Int = 60_000): JSONObject {
        val c = (URL(Prefs.sunucu.trimEnd('/') + "/mobil_api.php?a=$a")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = okuma
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("X-Cihaz", Prefs.cihazId)
            Prefs.anahtar?.let {
                setRequestProperty("Authorization", "Bearer $it"); setRequestProperty("X-Api-Key", it)
            }
        }
        // put also writes the action name into the caller's govde object.
        val b = govde.put("a", a).toString().toByteArray(Charsets.UTF_8)
        // The length is the UTF-8 byte count, not the character count, so Turkish letters that
        // take two bytes are sized correctly.
        c.setFixedLengthStreamingMode(b.size)
        c.outputStream.use { it.write(b) }
        return oku(c)
    }

    /** [jsonPostSenkron]'u IO dispatcher'ında çalıştırır. */
    suspend fun jsonPost(a: String, govde: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { jsonPostSenkron(a, govde) }

    // ── Bekleyen işlem (offline) kuyruğu ──────────────────────────
    /**
     * [a] uca idempotent (uuid+zaman damgalı) yazar. Geçici hatada
     * (ağ, 408/429, 5xx) işlemi ucuyla birlikte bekleyen kuyruğa alır ve null döner.
     */
    fun yazSenkron(c: Context, a: String, alanlar: Map<String, String>, basa: Boolean = false): JSONObject? {
        val p = alanlar.toMutableMap()
        // A uuid or zaman the caller already supplies is kept. A retried operation then resends
        // the same values and stays idempotent.
        if (p["uuid"].isNullOrBlank()) p["uuid"] = uuid()
        if (p["zaman"].isNullOrBlank()) p["zaman"] = sahaSimdiMs().toString()
        SahaKuyruk.init(c)
        // Kuyrukta bekleyen varsa önce onları göndermeyi dene; hâlâ bekleyen kaldıysa
        // sıra korunsun diye yeniyi de kuyruğa ekle.
        if (SahaKuyruk.adet() > 0) {
            // A flush failure is ignored here. The count check below decides whether the new write
            // is queued.
            try { SahaKuyruk.gonder() } catch (_: Exception) {}
        }
        // While anything is still pending, the new write goes behind it. This keeps the order in
        // which the server receives writes.
        if (SahaKuyruk.adet() > 0) { SahaKuyruk.ekle(a, p, basa); return null }
        return try { Api.postSenkron(a, p) } catch (e: Exception) {
            if (!gecici(e)) throw e  // gerçek sunucu reddi → kullanıcı görsün
            SahaKuyruk.ekle(a, p, basa); null
        }
    }

    suspend fun yaz(c: Context, a: String, alanlar: Map<String, String>, basa: Boolean = false): JSONObject? =
        withContext(Dispatchers.IO) { yazSenkron(c, a, alanlar, basa) }

    /** FCM token'ını bu cihaz için sunucuya kaydeder. */
    fun fcmKaydetSenkron(token: String) {
        Api.postSenkron("fcm_kayit", mapOf("cihaz_id" to Prefs.cihazId, "token" to token, "platform" to "android"))
    }

    fun konumAlanlari(l: Location?): Map<String, String> = buildMap {
        if (l == null) return@buildMap
        // Locale.US keeps the decimal separator a dot. A Turkish default locale would produce a
        // comma.
        put("lat", "%.7f".format(Locale.US, l.latitude))
        put("lng", "%.7f".format(Locale.US, l.longitude))
        // Accuracy is sent in whole metres; 12.6 becomes "13".
        if (l.hasAccuracy()) put("dogruluk", Math.round(l.accuracy).toString())
    }
}
