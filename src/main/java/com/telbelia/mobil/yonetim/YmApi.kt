/*
 * Builds a multipart/form-data body in memory from text fields and files, then POSTs it to
 * mobil_api.php with the given action. The network I/O runs on the calling thread. The parsed JSON
 * is returned only when the status is below 400 and "ok" is true. Every other outcome throws
 * `ApiHata`.
 */
package com.telbelia.mobil.yonetim

import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.s
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Ufak multipart POST yardımcısı. */
object YmApi {
    fun cokDosyaSenkron(a: String, alanlar: Map<String, String>,
                        dosyalar: List<Pair<String, File>>): JSONObject {
        // The boundary is written between parts and sent again in the Content-Type header, so both
        // must match.
        val sinir = "NoraYm" + System.currentTimeMillis()
        val g = ByteArrayOutputStream()
        fun yaz(s: String) = g.write(s.toByteArray(Charsets.UTF_8))
        // Field values are written as raw UTF-8 text.
        for ((ad, deger) in alanlar) {
            yaz("--$sinir\r\n"); yaz("Content-Disposition: form-data; name=\"$ad\"\r\n\r\n")
            yaz(deger); yaz("\r\n")
        }
        for ((alan, f) in dosyalar) {
            yaz("--$sinir\r\n"); yaz("Content-Disposition: form-data; name=\"$alan\"; filename=\"${f.name}\"\r\n")
            // Every file part is labelled image/jpeg, whatever the file holds.
            yaz("Content-Type: image/jpeg\r\n\r\n")
            // The whole file is read into memory before it is sent.
            g.write(f.readBytes()); yaz("\r\n")
        }
        // The closing boundary ends with "--".
        yaz("--$sinir--\r\n")
        val govde = g.toByteArray()

        val sube = Prefs.subeSecim
        val url = URL(Prefs.sunucu.trimEnd('/') +
            "/mobil_api.php?a=$a" + if (sube.isNotEmpty()) "&sube=" + URLEncoder.encode(sube, "UTF-8") else "")
        val c = url.openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 15000
            c.readTimeout = 90000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Accept", "application/json")
            // When a key is stored, it is sent in both the Authorization and X-Api-Key headers.
            Prefs.anahtar?.let {
                c.setRequestProperty("Authorization", "Bearer $it")
                c.setRequestProperty("X-Api-Key", it)
            }
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$sinir")
            // The body is fully built first, so its exact length is known.
            c.setFixedLengthStreamingMode(govde.size)
            c.outputStream.use { it.write(govde) }
            val kod = c.responseCode
            // Status 400 and above is read from the error stream. A null stream gives empty text,
            // which then fails to parse as JSON.
            val metin = (if (kod >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not JSON becomes `ApiHata` carrying the status code.
            val j = try { JSONObject(metin) } catch (e: Exception) {
                throw ApiHata("Sunucu hatası ($kod)", kod)
            }
            if (kod >= 400 || !j.optBoolean("ok", false))
                // The server's "mesaj" is used when present, otherwise a generic text with the
                // status code.
                throw ApiHata(j.s("mesaj").ifBlank { "İşlem yapılamadı ($kod)" }, kod, j)
            j
        } finally {
            // Disconnect runs whether the call returns or throws.
            c.disconnect()
        }
    }
}
