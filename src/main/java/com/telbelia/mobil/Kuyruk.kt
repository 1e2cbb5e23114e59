package com.telbelia.mobil

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/** Çevrimdışı kuyruk.
 *
 * SQLite yerine: diskte bir JSON-dizisi (geçici dosya + ada-taşıma ile yazılır). Ağ yokken
 * gönderilemeyen POST'lar ve fotoğraflar buraya düşer; ağ döndüğünde sırayla gönderilir.
 */
object Kuyruk {
    private val kilit = Object()
    private val isleniyor = AtomicBoolean(false)
    private lateinit var dosya: File
    private lateinit var klasor: File

    fun init(c: Context) {
        if (::dosya.isInitialized) return
        dosya = File(c.applicationContext.filesDir, "kuyruk.json")
        klasor = File(c.applicationContext.filesDir, "kuyruk").also { it.mkdirs() }
    }

    /**
     * A corrupt or unreadable file reads as an empty queue, and the next write replaces it.
     */
    private fun oku(): JSONArray =
        try { if (dosya.exists()) JSONArray(dosya.readText()) else JSONArray() } catch (_: Exception) { JSONArray() }

    private fun yaz(l: JSONArray) {
        // Önce geçici dosyaya, sonra ada-taşıma → yarım kalmış JSON riskini azalt.
        val gecici = File(dosya.parentFile, "kuyruk.tmp")
        gecici.writeText(l.toString())
        gecici.renameTo(dosya)
    }

    /**
     * This returns 0 before init instead of touching an uninitialised lateinit.
     */
    fun adet(): Int = synchronized(kilit) { if (::dosya.isInitialized) oku().length() else 0 }

    fun temizle(c: Context) {
        init(c)
        synchronized(kilit) {
            try { dosya.delete() } catch (_: Exception) {}
            try { klasor.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
        }
    }

    /** Eylem adı belirli bir önekle (örn. "konum") başlayan kaç iş kuyrukta duruyor. */
    fun adet(onek: String): Int = synchronized(kilit) {
        if (!::dosya.isInitialized) return 0
        var n = 0
        val l = oku()
        for (i in 0 until l.length()) if ((l.optJSONObject(i)?.optString("a") ?: "").startsWith(onek)) n++
        n
    }

    /** Bir gönderim hatası ağ kaynaklı mı? Ağ hataları IOException olarak gelir; sunucu cevabı
     *  gelince ApiHata fırlar — bu ikisini ayırıyoruz. Ağ hatasında iş kuyrukta kalır. */
    fun agHatasi(e: Throwable): Boolean = e is IOException

    fun ekle(a: String, alanlar: Map<String, String>, aciklama: String,
             dosyaYolu: String? = null, dosyaAlan: String? = null, mime: String? = null) {
        synchronized(kilit) {
            val l = oku()
            l.put(JSONObject().apply {
                put("a", a)
                put("alanlar", JSONObject(alanlar))
                put("aciklama", aciklama)
                // This is a display-only stamp (day.month hour:minute, no year). Processing order
                // is array position.
                put("zaman", SimpleDateFormat("dd.MM HH:mm", Locale("tr")).format(Date()))
                if (dosyaYolu != null) {
                    put("dosya", dosyaYolu); put("dosya_alan", dosyaAlan); put("mime", mime)
                }
            })
            yaz(l)
        }
    }

    fun fotoEkle(id: Int, f: File, asama: String, aciklama: String, musteriGorur: Boolean) {
        // Copying into the queue folder lets the caller delete the original. The nanoTime name
        // keeps copies apart, and the copy is deleted when its item leaves the queue. init must
        // have run first.
        val hedef = File(klasor, "foto_${System.nanoTime()}.jpg")
        f.copyTo(hedef, overwrite = true)
        ekle("foto",
            mapOf("id" to id.toString(), "asama" to asama, "aciklama" to aciklama,
                "musteri_gorur" to if (musteriGorur) "1" else "0"),
            "Fotoğraf yükleme", hedef.absolutePath, "foto", "image/jpeg")
    }

    /** Kuyruğu sırayla gönder. İlk ağ hatasında DURUR. Başarı sayısını döner.
     *  Senkron — ana işparçacığında çağrılmamalı. */
    /** Aynı anda TEK bir gönderici çalışsın: eşzamanlı tetiklemeler aynı kuyruğu işleyip
     *  kayıtları çift gönderemesin. */
    fun isle(bekle: Boolean = false): Int {
        // A concurrent caller returns 0 at once, unless it asks to wait for its turn (bekle).
        while (!isleniyor.compareAndSet(false, true)) { if (!bekle) return 0; Thread.sleep(50) }
        try { return isleIc() } finally { isleniyor.set(false) }
    }

    private fun isleIc(): Int {
        var tamam = 0
        while (true) {
            // Only the head is read under the lock. The network call runs outside it, so ekle is
            // not blocked while sending.
            val ilk = synchronized(kilit) { oku().optJSONObject(0) } ?: break
            try {
                val alan = mutableMapOf<String, String>()
                val a = ilk.optJSONObject("alanlar") ?: JSONObject()
                for (k in a.keys()) alan[k] = a.optString(k)
                val yol = ilk.optString("dosya", "")
                if (yol.isNotEmpty()) {
                    val f = File(yol)
                    if (f.exists()) {
                        Api.cokParcaliSenkron(
                            ilk.optString("a"), alan, ilk.optString("dosya_alan", "foto"),
                            f.name, ilk.optString("mime", "image/jpeg"), f.readBytes()
                        )
                        tamam++
                    } else {
                        // Dosya yoksa yeniden denenemez — kuyruktan at + bildir.
                        Prefs.sonOlay = "Bekleyen işlemin dosyası bulunamadı (${ilk.optString("aciklama")}); işlem atlandı."
                    }
                } else {
                    Api.postSenkron(ilk.optString("a"), alan)
                    tamam++
                }
            } catch (e: Exception) {
                // On an IOException the head stays in place and the loop ends.
                if (agHatasi(e)) break                       // geçici (ağ): sonra yeniden denenir, kuyrukta kalsın
                // Geçici hatalar (oturum/firma/lisans) bekletilir, atılmaz.
                val kod403 = if (e is ApiHata && e.kod == 403) e.veri?.optString("kod") ?: "" else ""
                val gecici403 = (kod403 == "firma_pasif" || kod403 == "lisans")
                val gecici = e is ApiHata && (
                    e.kod == 401                 // oturum düştü → yeniden giriş sonrası
                    || (e.kod == 403 && gecici403) // firma pasif/lisans; deneme_kisit değil
                    || e.kod == 408 || e.kod == 429 || e.kod >= 500)
                if (gecici) {
                    Prefs.sonOlay = "Bekleyen işlemler bekletiliyor: ${hataMetni(e)}"
                    break
                }
                // Kalıcı red → kuyruktan at + bildir.
                if (e is ApiHata && e.kod == 403) {
                    val neden = if (kod403 == "deneme_kisit") "deneme sürümünde kapalı" else hataMetni(e)
                    Prefs.sonOlay = "Bekleyen işlem gönderilemedi (${ilk.optString("aciklama")}): $neden. İşlem kuyruktan çıkarıldı."
                } else {
                    Prefs.sonOlay = "Bekleyen işlem gönderilemedi (${ilk.optString("aciklama")}): ${hataMetni(e)}"
                }
            }
            // The file is re-read because ekle may have appended while sending. Index 0 is removed
            // after a success, a missing file, or a permanent rejection, along with its attached
            // file, but only while it is still the job just sent: after temizle a new job may
            // stand there.
            synchronized(kilit) {
                val l = oku()
                if (l.length() > 0 && l.optJSONObject(0)?.toString() == ilk.toString()) {
                    l.optJSONObject(0)?.optString("dosya", "")?.takeIf { it.isNotEmpty() }
                        ?.let { File(it).delete() }
                    l.remove(0)
                    yaz(l)
                }
            }
        }
        return tamam
    }
}
