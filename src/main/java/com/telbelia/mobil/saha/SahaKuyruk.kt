package com.telbelia.mobil.saha

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.s
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Saha verisi çevrimdışıyken burada birikir; bağlantı gelince sıraya göre
 *  karşıya aktarılır. Uygulamanın dosya klasörü altındaki "saha" klasörüne yazar. */
object SahaKuyruk {
    /**
     * One day is 86,400,000 ms.
     */
    private const val GUN = 24 * 60 * 60_000L
    private val kilit = Any()
    private val isleniyor = AtomicBoolean(false)

    private lateinit var klasor: File
    /** Kuyruğun neden ilerlemediğini anlatan son hata metni; boşsa hata yok. */
    @Volatile var sonHata: String = ""
        private set
    fun sonHataTemizle() { sonHata = "" }

    fun init(c: Context) {
        // Only the first call sets the folder. Later calls do nothing.
        if (!::klasor.isInitialized) klasor = File(c.applicationContext.filesDir, "saha").apply { mkdirs() }
    }

    private fun dosya(ad: String) = File(klasor, ad)

    /**
     * A missing, unreadable or corrupt file reads as an empty list, and the next write replaces
     * it.
     */
    private fun oku(ad: String): JSONArray = try {
        val f = dosya(ad); if (f.exists()) JSONArray(f.readText()) else JSONArray()
    } catch (_: Exception) { JSONArray() }

    private fun yaz(ad: String, l: JSONArray) {
        // Önce geçici dosyaya yaz, sonra yeniden adlandır; olmazsa doğrudan yaz.
        val g = File(klasor, "$ad.tmp")
        g.writeText(l.toString())
        // If the rename fails, the file is written directly and the temporary file is removed.
        if (!g.renameTo(dosya(ad))) { dosya(ad).writeText(l.toString()); g.delete() }
    }

    fun adet(): Int = synchronized(kilit) { if (::klasor.isInitialized) oku("islemler.json").length() else 0 }
    fun fotoAdet(): Int = synchronized(kilit) { if (::klasor.isInitialized) oku("foto.json").length() else 0 }
    fun konumAdet(): Int = synchronized(kilit) { if (::klasor.isInitialized) oku("konum.json").length() else 0 }
    /**
     * Locations are not counted here.
     */
    fun bekleyen(): Int = adet() + fotoAdet()

    /** Personel oturumu açıksa ve bekleyen iş varsa gönderimi arka plan
     *  thread'inde başlatır. Hiç iş yoksa hiçbir şey yapmaz.
     *
     *  Oturum hatasında `gonder()` fırlatır; arka plan thread'inde yutulur. */
    fun arkaPlanGonder(c: Context) {
        val app = c.applicationContext
        Prefs.init(app); init(app); SahaPrefs.init(app)
        // Only personnel sessions send.
        if (Prefs.anahtar.isNullOrBlank() || Prefs.tip != "personel") return
        // Pending locations alone are enough to start a send.
        if (bekleyen() + konumAdet() == 0) return
        Thread { try { gonder() } catch (_: Exception) {} }.start()
    }

    @Volatile private var agIzleniyor = false

    /** Ağ geri gelince arka planda gönderimi tetikler. Kayıt başarılı olunca
     *  süreç başına bir kez kurulur. */
    fun agIzle(c: Context) {
        if (agIzleniyor) return
        val app = c.applicationContext
        try {
            val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { arkaPlanGonder(app) }
            })
            // The flag is set only after registration succeeds, so a failed attempt can be retried
            // on a later call.
            agIzleniyor = true
        } catch (_: Exception) { }
    }

    /** Saha klasöründeki tüm dosyaları siler. */
    fun temizle() {
        if (!::klasor.isInitialized) return
        synchronized(kilit) { klasor.listFiles()?.forEach { it.delete() } }
    }

    /** İşlem kuyruğuna kayıt ekler. "kalemler", "noktalar" ve "cevaplar"
     *  alanları "[" ile başlıyorsa JSONArray olarak gömülür; diğerleri düz
     *  String kalır. "uuid" alanı kaydın kendisine yazılır, veriye girmez. */
    fun ekle(islemTuru: String, alanlar: Map<String, String>, basa: Boolean = false) {
        synchronized(kilit) {
            val veri = JSONObject()
            for ((k, v) in alanlar) {
                // The uuid is kept out of veri. If none is given, a new one is generated.
                if (k == "uuid") continue
                val dizi = if ((k == "kalemler" || k == "noktalar" || k == "cevaplar") &&
                    v.trim().startsWith("["))
                    // If the text does not parse as an array, it is stored as a plain string.
                    try { JSONArray(v.trim()) } catch (_: Exception) { null } else null
                if (dizi != null) veri.put(k, dizi) else veri.put(k, v)
            }
            val kayit = JSONObject()
                .put("uuid", alanlar["uuid"] ?: SahaApi.uuid())
                .put("a", islemTuru)
                .put("veri", veri)
                .put("olusturma", System.currentTimeMillis())
            val l = oku("islemler.json")
            // A record put at the head goes out first in the next batch.
            if (basa) {
                // Kaydı kuyruğun başına ekle.
                val n = JSONArray(); n.put(kayit)
                for (i in 0 until l.length()) n.put(l.get(i))
                yaz("islemler.json", n)
            } else { l.put(kayit); yaz("islemler.json", l) }
        }
    }

    /** Konum noktasını kuyruğa ekler; son bir günü ve en çok 3000 noktayı tutar. */
    @Throws(JSONException::class)
    fun konumEkle(l: Location, adim: Int?) {
        synchronized(kilit) {
            val liste = oku("konum.json")
            val nokta = JSONObject()
            nokta.put("lat", l.latitude)
            nokta.put("lng", l.longitude)
            if (l.hasAccuracy()) nokta.put("acc", l.accuracy)
            // Speed is converted from m/s to km/h. For example, 10 m/s becomes 36.
            if (l.hasSpeed()) nokta.put("hiz", l.speed * 3.6)
            if (adim != null && adim > 0) nokta.put("adim", adim)
            // Konum zamanı yoksa şimdiki zaman; ikisine de saat farkı eklenir.
            nokta.put("zaman", (l.time.takeIf { it > 0L } ?: System.currentTimeMillis()) + SahaPrefs.saatFarkMs)
            liste.put(nokta)
            val sinir = System.currentTimeMillis() - GUN
            val taze = JSONArray()
            for (i in 0 until liste.length()) {
                val k = liste.optJSONObject(i) ?: continue
                // Points older than a day are dropped. Stored times include saatFarkMs but are
                // compared with the device clock.
                if (k.optLong("zaman") >= sinir) taze.put(k)
            }
            // Points are appended in arrival order, so removing from the front drops the oldest
            // first.
            while (taze.length() > 3000) taze.remove(0)
            yaz("konum.json", taze)
        }
    }

    fun konumTemizle() {
        if (::klasor.isInitialized) synchronized(kilit) { dosya("konum.json").delete() }
    }

    /** Fotoğrafı saha klasörüne kopyalar ve okutma kimliğiyle yükleme
     *  kuyruğuna ekler. */
    @Throws(JSONException::class)
    fun fotoEkle(f: File, okutmaId: Int, okutmaUuid: String, mime: String = "image/jpeg") {
        synchronized(kilit) {
            // nanoTime keeps the copy names distinct, and a blank extension becomes "jpg".
            val hedef = File(klasor, "foto_${System.nanoTime()}.${f.extension.ifBlank { "jpg" }}")
            f.copyTo(hedef, overwrite = true)
            val l = oku("foto.json")
            l.put(JSONObject()
                .put("dosya", hedef.absolutePath)
                .put("okutma_id", okutmaId)
                .put("okutma_uuid", okutmaUuid)
                .put("mime", mime)
                .put("uuid", SahaApi.uuid())
                .put("olusturma", System.currentTimeMillis()))
            yaz("foto.json", l)
        }
    }

    /** Fotoğrafı saha klasörüne kopyalar ve kuyruğa ekler; yüklemede
     *  `islemTuru` işlemiyle ve `alan` alanlarıyla gönderilir. */
    @Throws(JSONException::class)
    fun fotoEkleUc(f: File, islemTuru: String, alan: Map<String, String>,
                   mime: String = "image/jpeg") {
        synchronized(kilit) {
            val hedef = File(klasor, "foto_${System.nanoTime()}.${f.extension.ifBlank { "jpg" }}")
            f.copyTo(hedef, overwrite = true)
            val l = oku("foto.json")
            val alanJson = JSONObject().apply {
                for ((k, v) in alan) put(k, v)
            }
            l.put(JSONObject()
                .put("dosya", hedef.absolutePath)
                .put("a", islemTuru)
                .put("alan", alanJson)
                .put("mime", mime)
                .put("uuid", SahaApi.uuid())
                .put("olusturma", System.currentTimeMillis()))
            yaz("foto.json", l)
        }
    }

    /**
     * Kuyrukları sırayla sunucuya gönderir. Konum gönderiminden öğrenilen takip
     * durumunu döndürür; başka bir gönderim sürüyorsa ya da işlemler kaldıysa null.
     */
    fun gonder(): Boolean? {
        if (!::klasor.isInitialized) return null
        // Only one send runs at a time; a call made while another is running returns null at once,
        // and the finally block always clears the flag, even when a session error is rethrown.
        if (!isleniyor.compareAndSet(false, true)) return null
        try {
            islemleriGonder()
            // Locations and photos wait until every queued operation has gone, so photos are not
            // uploaded before the records they belong to.
            if (adet() > 0) return null // işlemler takılıysa fotoğraf/konum da beklesin
            val konum = konumlariGonder()
            fotolariGonder()
            return konum
        } finally { isleniyor.set(false) }
    }

    private fun islemleriGonder() {
        // Records older than seven days are dropped unsent.
        val yediGun = System.currentTimeMillis() - 7 * GUN
        // After a rejected batch, records go one at a time, so only the bad record is dropped.
        var enCok = 100
        while (true) {
            val partiJson = JSONArray()
            synchronized(kilit) {
                var l = oku("islemler.json")
                val guncel = JSONArray()
                for (i in 0 until l.length()) {
                    val k = l.optJSONObject(i) ?: continue
                    if (k.optLong("olusturma") >= yediGun) guncel.put(k)
                }
                if (guncel.length() != l.length()) { l = guncel; yaz("islemler.json", l) }
                // Batches hold at most 100 records. For example, 250 records go as 100, 100 and
                // 50.
                val n = minOf(enCok, l.length())
                for (i in 0 until n) {
                    val k = l.getJSONObject(i)
                    partiJson.put(JSONObject()
                        .put("uuid", k.s("uuid"))
                        .put("a", k.s("a"))
                        .put("veri", k.optJSONObject("veri") ?: JSONObject()))
                }
            }
            if (partiJson.length() == 0) return

            val r = try {
                SahaApi.jsonPostSenkron("sync", JSONObject()
                    .put("cihaz_id", Prefs.cihazId).put("islemler", partiJson))
            } catch (e: Exception) {
                if (SahaApi.oturumDustu(e)) throw e
                sonHata = e.hataMetni()
                if (SahaApi.kaliciRet(e)) {
                    // A rejected batch of several records does not tell which one is bad: resend
                    // them one by one.
                    if (partiJson.length() > 1) { enCok = 1; continue }
                    // Sunucunun kabul etmeyeceği kayıt kuyruğun başını tıkamasın diye atılır.
                    synchronized(kilit) {
                        val l = oku("islemler.json")
                        // Only the head record, sent alone, is dropped. The loop then sends the
                        // rest.
                        if (l.length() > 0) { l.remove(0); yaz("islemler.json", l) }
                    }
                    continue
                }
                // On a connection error the queue is left as it is.
                return // bağlantı sorunu: döndür, sonra tekrar dene
            }

            val sil = HashSet<String>()
            var tut = false
            val sonuclar = r.optJSONArray("sonuclar") ?: JSONArray()
            for (i in 0 until sonuclar.length()) {
                val s = sonuclar.optJSONObject(i) ?: continue
                // Results marked "tekrar_dene" stay queued. Every other result, whether it
                // succeeded or failed, is removed by uuid.
                if (!s.optBoolean("ok") && s.s("kod") == "tekrar_dene") tut = true
                else {
                    sil.add(s.s("uuid"))
                    if (!s.optBoolean("ok"))
                        sonHata = s.s("mesaj").ifBlank { s.s("kod") }
                }
            }
            synchronized(kilit) {
                val l = oku("islemler.json"); val yeni = JSONArray()
                for (i in 0 until l.length()) {
                    val k = l.optJSONObject(i) ?: continue
                    if (k.s("uuid") !in sil) yeni.put(k)
                }
                yaz("islemler.json", yeni)
            }
            r.optJSONObject("mesai")?.let {
                SahaPrefs.konumTakip = it.optBoolean("konum_takip", SahaPrefs.konumTakip)
            }
            // Stops when some record must be retried or nothing was removed, so an empty or
            // unmatched reply cannot loop forever.
            if (tut || sil.isEmpty()) return
        }
    }

    private fun konumlariGonder(): Boolean? {
        var takip: Boolean? = null
        while (true) {
            // The points read are removed by content below, not by position: a fix saved during
            // the request may have trimmed the front of the file meanwhile.
            val okunan = HashSet<String>()
            val (paket, n) = synchronized(kilit) {
                val l = oku("konum.json")
                // The cutoff is one minute inside the one-day window. A point 23h59m30s old is
                // skipped and not sent, but it is still counted in n and removed below.
                val sinir = System.currentTimeMillis() - GUN + 60_000
                val p = JSONArray(); var n = 0
                for (i in 0 until l.length()) {
                    val k = l.optJSONObject(i) ?: continue
                    n++; okunan.add(k.toString())
                    if (k.optLong("zaman") >= sinir) p.put(k)
                    // Every point read counts toward n, including skipped stale ones, and one
                    // request carries at most 300 points. For example, 750 points go as 300, 300
                    // and 150.
                    if (n >= 300) break
                }
                Pair(p, n)
            }
            if (n == 0) return takip
            // If every point in the chunk was stale, no request is made, but the chunk is still
            // removed.
            if (paket.length() > 0) try {
                val r = SahaApi.jsonPostSenkron("konum", JSONObject().put("noktalar", paket))
                // If the reply does not say otherwise, tracking is assumed to be on.
                takip = r.optBoolean("konum_takip", true)
                SahaPrefs.konumTakip = takip
                // The interval changes only when the reply includes one.
                if (r.has("konum_aralik_sn")) SahaPrefs.konumAralikSn = r.optInt("konum_aralik_sn", 60)
            } catch (e: Exception) {
                if (SahaApi.oturumDustu(e)) throw e
                // Outside working hours, tracking is switched off and the chunk is dropped rather
                // than retried.
                if (e is ApiHata && SahaApi.kod(e) == "mesai_disi") {
                    SahaPrefs.konumTakip = false
                    takip = false
                } else if (!SahaApi.kaliciRet(e)) { sonHata = e.hataMetni(); return takip }
            }
            // Başarılı ya da kalıcı hatalı parça dahil hepsini düş (tekrar denenmesin).
            synchronized(kilit) {
                val l = oku("konum.json"); val kalan = JSONArray()
                // Drops the entries read under the lock. Points added since then are kept.
                for (i in 0 until l.length()) if (l.get(i).toString() !in okunan) kalan.put(l.get(i))
                yaz("konum.json", kalan)
            }
        }
    }

    private fun fotolariGonder() {
        while (true) {
            // Photos are uploaded one at a time from the head. A failing head blocks the photos
            // behind it until it succeeds or is dropped.
            val k = synchronized(kilit) { oku("foto.json").optJSONObject(0) } ?: return
            val f = File(k.s("dosya"))
            // false ise kayıt kuyrukta kalır ve sonra tekrar denenir.
            var at = true
            // If the copied file is gone, "at" stays true and the record is removed without an
            // upload.
            if (f.exists()) {
                try {
                    val p = mutableMapOf("uuid" to k.s("uuid"))
                    // Kayıtla birlikte alanlar saklandıysa onlar, yoksa okutma kimliği gönderilir.
                    val alan = k.optJSONObject("alan")
                    if (alan != null) {
                        for (anahtar in alan.keys())
                            p[anahtar] = alan.s(anahtar)
                    } else {
                        // A positive okutma_id is preferred. Otherwise the okutma_uuid is sent.
                        val (ad, deger) = if (k.optInt("okutma_id") > 0)
                            "okutma_id" to k.optInt("okutma_id").toString()
                        else "okutma_uuid" to k.s("okutma_uuid")
                        p[ad] = deger
                    }
                    val tur = k.s("a").ifBlank { "foto_yukle" }
                    Api.cokParcaliSenkron(tur, p, "dosya", f.name,
                        k.s("mime").ifBlank { "image/jpeg" }, f.readBytes())
                } catch (e: Exception) {
                    if (SahaApi.oturumDustu(e)) throw e
                    // Kalıcı ret ya da üst kaydın bulunamadığı 404 kalıcı sayılır.
                    val kalici = SahaApi.kaliciRet(e) ||
                        (e is ApiHata && e.kod == 404 && SahaApi.kod(e) in setOf(
                            "okutma_bulunamadi", "devriye_bulunamadi", "atlama_bulunamadi"))
                    if (!kalici) { sonHata = e.hataMetni(); at = false }
                    else sonHata = "Fotoğraf yüklenemedi: " + e.hataMetni()
                    if (kalici && SahaApi.kod(e) in setOf(
                            "okutma_bulunamadi", "atlama_bulunamadi", "devriye_bulunamadi") &&
                        System.currentTimeMillis() - k.optLong("olusturma") < GUN)
                        // Once a day has passed, the same not-found error drops the record.
                        at = false // üst kayıt henüz gelmemiş olabilir: bir gün dolmadan atma
                }
            }
            if (!at) return // kalsın, sonra tekrar denensin
            synchronized(kilit) {
                val l = oku("foto.json")
                if (l.length() > 0) { l.remove(0); yaz("foto.json", l) }
                // The copy in the saha folder is deleted together with its record.
                f.delete()
            }
        }
    }
}
