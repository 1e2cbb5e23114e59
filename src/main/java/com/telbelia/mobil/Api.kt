/*
 * Sends requests to the server's mobil_api.php endpoint and returns the JSON reply. Each call
 * builds a connection in baglanti, which reads the server address, selected branch and key from
 * Prefs at call time. The body is sent as a form, a query string or multipart data, and oku then
 * reads the status and JSON, turning any failure into ApiHata. Suspend variants run the
 * synchronous ones on Dispatchers.IO, while indir streams the response to a file instead of
 * parsing JSON.
 */
package com.telbelia.mobil

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {
    /** Sunucu API adresi. */
    private val taban: String get() = "${Prefs.sunucu.trimEnd('/')}/mobil_api.php"

    /**
     * Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&", so {"q": "a
     * b"} becomes "q=a+b". An empty map gives "", which baglanti treats as having no extra query.
     */
    private fun kodla(params: Map<String, String>): String = params.entries.joinToString("&") {
        "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
    }

    private fun baglanti(
        islem: String,
        yontem: String,
        sorgu: String = "",
        okuma: Int = 45000
    ): HttpURLConnection {
        // The branch is read again on every request, so changing it in Prefs affects the next
        // call. For example, islem "liste", sorgu "x=1" and branch "A" give
        // …/mobil_api.php?a=liste&x=1&sube=A.
        val sube = Prefs.subeSecim
        val adres = "$taban?a=$islem" +
            (if (sorgu.isNotEmpty()) "&$sorgu" else "") +
            // Giriş dışındaki isteklere seçili şube eklenir.
            (if (sube.isNotEmpty() && islem != "giris")
                "&sube=${URLEncoder.encode(sube, "UTF-8")}" else "")
        val c = URL(adres).openConnection() as HttpURLConnection
        // Bağlantı süresi kısa, okuma süresi çağırana göre ayarlanır.
        c.connectTimeout = 15000
        c.readTimeout = okuma
        c.requestMethod = yontem
        c.setRequestProperty("Accept", "application/json")
        // Anahtar hem Bearer hem X-Api-Key olarak gönderilir.
        val anahtar = Prefs.anahtar
        if (anahtar != null) {
            c.setRequestProperty("Authorization", "Bearer $anahtar")
            c.setRequestProperty("X-Api-Key", anahtar)
        }
        return c
    }

    private fun oku(c: HttpURLConnection): JSONObject {
        try {
            val kod = c.responseCode
            // A status of 400 or above is read from errorStream. If the stream is null, the text
            // is "", which fails JSON parsing and goes through the summary branch below.
            val metin = (if (kod >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) ?: ""
            val j = try {
                JSONObject(metin)
            } catch (e: Exception) {
                // Gövde JSON değilse HTML etiketlerini atıp kısa bir özet göster.
                val ozet = metin.replace(Regex("<[^>]*>"), " ")
                    .replace(Regex("\\s+"), " ").trim().take(160)
                // Geçici sunucu/vekil hataları: tekrar denemeyi öner.
                val geciciKod = setOf(502, 503, 504, 522, 524)
                val mesaj = when {
                    kod in geciciKod ->
                        "Sunucu zamanında yanıt vermedi ($kod). Biraz sonra tekrar deneyin."
                    kod >= 400 ->
                        "Sunucu hatası ($kod)" +
                            (if (ozet.isNotEmpty()) ": $ozet"
                            else " — sunucu boş yanıt döndü (PHP ölümcül hata; sunucu hata günlüğüne bakın).")
                    else -> "Sunucu yanıtı okunamadı. Sunucu adresini kontrol edin."
                }
                throw ApiHata(mesaj, kod)
            }
            // A 2xx reply is still an error unless its "ok" field is true, and a missing "ok"
            // counts as false. The parsed JSON is passed into ApiHata so callers can inspect it.
            if (kod >= 400 || !j.optBoolean("ok", false))
                // Hata mesajı "mesaj" alanından, yoksa title/detail alanlarından alınır.
                throw ApiHata(
                    j.s("mesaj").takeIf { it.isNotBlank() }
                        ?: listOf(j.s("title"), j.s("detail"))
                            .filter { it.isNotBlank() }.joinToString(" – ")
                            .ifBlank {
                                // Cloudflare origin hataları (520–530).
                                if (kod in 520..530)
                                    "Sunucuya ulaşılamadı (Cloudflare $kod). Site açıksa birkaç dakika sonra tekrar deneyin."
                                else "İşlem yapılamadı ($kod)"
                            },
                    kod, j)
            return j
        } finally {
            // The connection is released here on both return and throw, so every caller that hands
            // its connection to oku leaves the disconnect to it.
            c.disconnect()
        }
    }

    /** Senkron (arka plan işleri için). UI'de KULLANMA. */
    fun postSenkron(a: String, p: Map<String, String>, okuma: Int = 45000): JSONObject {
        val c = baglanti(a, "POST", okuma = okuma)
        // The body is encoded to bytes first because fixed-length streaming needs the byte count,
        // not the character count. Multi-byte UTF-8 characters make the two differ.
        val g = kodla(p).toByteArray(Charsets.UTF_8)
        // doOutput and the streaming mode must be set before outputStream is opened, or the
        // request cannot carry a body.
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        c.setFixedLengthStreamingMode(g.size)
        c.outputStream.use { it.write(g) }
        return oku(c)
    }

    /** Senkron GET (arka plan). UI'de KULLANMA. */
    fun getSenkron(a: String, p: Map<String, String> = emptyMap(), okuma: Int = 45000): JSONObject =
        oku(baglanti(a, "GET", kodla(p), okuma))

    /**
     * Unlike post, this always uses baglanti's default 45-second read timeout.
     */
    suspend fun get(a: String, p: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) { oku(baglanti(a, "GET", kodla(p))) }

    suspend fun post(a: String, p: Map<String, String>, okuma: Int = 45000): JSONObject =
        withContext(Dispatchers.IO) { postSenkron(a, p, okuma) }

    /** Senkron çok parçalı yükleme. UI'de KULLANMA. */
    fun cokParcaliSenkron(
        a: String, alanlar: Map<String, String>, dosyaAlan: String? = null,
        dosyaAd: String = "dosya", mime: String = "application/octet-stream",
        veri: ByteArray? = null
    ): JSONObject {
        // The boundary is built from the current time and is not checked against the field or file
        // contents.
        val sinir = "NoraSinir${System.currentTimeMillis()}"
        val g = ByteArrayOutputStream()
        fun yaz(s: String) = g.write(s.toByteArray(Charsets.UTF_8))
        // Field names and values are written as they are, with no escaping.
        for ((ad, deger) in alanlar)
            yaz("--$sinir\r\nContent-Disposition: form-data; name=\"$ad\"\r\n\r\n$deger\r\n")
        // The file part is added only when both dosyaAlan and veri are non-null; otherwise only
        // the text fields are sent.
        if (dosyaAlan != null && veri != null) {
            yaz("--$sinir\r\nContent-Disposition: form-data; name=\"$dosyaAlan\"; filename=\"$dosyaAd\"\r\nContent-Type: $mime\r\n\r\n")
            g.write(veri); yaz("\r\n")
        }
        yaz("--$sinir--\r\n")
        // The whole body is held in memory so its length is known for setFixedLengthStreamingMode.
        // The size of veri therefore directly affects memory use.
        val govde = g.toByteArray()

        // Uploads get a 90-second read timeout instead of the 45-second default.
        val c = baglanti(a, "POST", okuma = 90000)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$sinir")
        c.setFixedLengthStreamingMode(govde.size)
        c.outputStream.use { it.write(govde) }
        return oku(c)
    }

    suspend fun cokParcali(
        a: String, alanlar: Map<String, String>, dosyaAlan: String? = null,
        dosyaAd: String = "dosya", mime: String = "application/octet-stream",
        veri: ByteArray? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        cokParcaliSenkron(a, alanlar, dosyaAlan, dosyaAd, mime, veri)
    }

    /** Dosyayı GET ile indirip hedef dosyaya yazar. */
    suspend fun indir(
        a: String, p: Map<String, String>, hedef: File
    ): File = withContext(Dispatchers.IO) {
        val c = baglanti(a, "GET", kodla(p), okuma = 90000)
        // This replaces the application/json Accept header that baglanti set.
        c.setRequestProperty("Accept", "*/*")
        val kod = c.responseCode
        val tur = c.contentType ?: ""
        // A JSON reply counts as failure even with a 2xx status. oku throws the server's own
        // message when "ok" is not true. If "ok" is true, oku returns and the generic error below
        // is thrown instead. Either way oku has already disconnected.
        if (kod >= 400 || tur.startsWith("application/json")) {
            oku(c) // JSON hata döndürmüşse açıklamayı çıkar
            throw ApiHata("Dosya alınamadı ($kod)", kod)
        }
        try {
            // Missing parent directories are created, and any existing target file is overwritten.
            hedef.parentFile?.mkdirs()
            c.inputStream.use { giris ->
                FileOutputStream(hedef).use { cikis -> giris.copyTo(cikis) }
            }
            hedef
        } finally {
            c.disconnect()
        }
    }

    /**
     * The file is read entirely on the IO dispatcher and uploaded as the "foto" part with type
     * image/jpeg. musteriGorur is sent as "1" or "0".
     */
    suspend fun foto(id: Int, dosya: File, asama: String, aciklama: String, musteriGorur: Boolean): JSONObject {
        val alanlar = mapOf("id" to id.toString(), "asama" to asama,
            "aciklama" to aciklama, "musteri_gorur" to if (musteriGorur) "1" else "0")
        return cokParcali("foto", alanlar, dosyaAlan = "foto", dosyaAd = dosya.name,
            mime = "image/jpeg", veri = withContext(Dispatchers.IO) { dosya.readBytes() })
    }
}
