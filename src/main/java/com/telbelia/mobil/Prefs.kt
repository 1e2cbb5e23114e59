/*
 * Keeps settings, session values and an offline cache in one private SharedPreferences file,
 * exposed as typed properties over the helpers oku and yaz. init must run before any property is
 * used, because sp is lateinit and throws until assigned. cikis clears the cache and session keys
 * but keeps settings such as sunucu and cihaz_id.
 */
package com.telbelia.mobil

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Prefs {
    private lateinit var sp: SharedPreferences
    /**
     * Only the first call opens the file, and later calls do nothing. The application context is
     * used rather than the caller's own.
     */
    fun init(c: Context) { if (!::sp.isInitialized) sp = c.applicationContext.getSharedPreferences("nora", Context.MODE_PRIVATE) }

    // Kaydedilmiş http:// adresleri https:// olarak döndürülür.
    var sunucu: String
        get() { val v = oku("sunucu") ?: "https://servis-sunucu.example"; return if (v.startsWith("http://", true)) "https://" + v.substring(7) else v }
        set(v) = yaz("sunucu", v)
    var anahtar: String?
        get() = oku("anahtar"); set(v) = yaz("anahtar", v)
    var kullanici: String
        get() = oku("kullanici") ?: ""; set(v) = yaz("kullanici", v)
    var firma: String
        get() = oku("firma") ?: ""; set(v) = yaz("firma", v)
    var kapsam: String
        get() = oku("kapsam") ?: "tum"; set(v) = yaz("kapsam", v)
    /**
     * Defaults to true when never set. Every other Boolean flag here defaults to false.
     */
    var cagri: Boolean
        get() = sp.getBoolean("cagri", true); set(v) { sp.edit().putBoolean("cagri", v).apply() }
    var sonOlay: String
        get() = oku("son_olay") ?: "Henüz arama algılanmadı"; set(v) = yaz("son_olay", v)
    var pilSoruldu: Boolean
        get() = sp.getBoolean("pil_soruldu", false); set(v) { sp.edit().putBoolean("pil_soruldu", v).apply() }
    var fcm: String?
        get() = oku("fcm"); set(v) = yaz("fcm", v)
    var fcmToken: String?
        get() = oku("fcm_token"); set(v) = yaz("fcm_token", v)
    var ben: String?
        get() = oku("ben"); set(v) = yaz("ben", v)
    var subeSecim: String
        get() = oku("sube_secim") ?: ""; set(v) = yaz("sube_secim", v)
    var subeAd: String
        get() = oku("sube_ad") ?: ""; set(v) = yaz("sube_ad", v)
    var kilit: Boolean
        get() = sp.getBoolean("kilit", false); set(v) { sp.edit().putBoolean("kilit", v).apply() }
    // Konum paylaşma ayarı
    var konumPaylas: Boolean
        get() = sp.getBoolean("konum_paylas", false); set(v) { sp.edit().putBoolean("konum_paylas", v).apply() }
    var konumSoruldu: Boolean
        get() = sp.getBoolean("konum_soruldu", false); set(v) { sp.edit().putBoolean("konum_soruldu", v).apply() }
    var tip: String
        get() = oku("tip") ?: "kullanici"; set(v) = yaz("tip", v)
    var kuyrukSahibi: String
        get() = oku("kuyruk_sahibi") ?: ""; set(v) = yaz("kuyruk_sahibi", v)
    // Bu cihazın kimliği: ilk okumada rastgele üretilir ve saklanır.
    val cihazId: String
        get() {
            var v = oku("cihaz_id")
            if (v == null) {
                // Without hyphens a UUID has 32 hex digits, so the id is "and-" plus 24 of them,
                // 28 characters in all. cikis never removes it.
                v = "and-" +
                    UUID.randomUUID().toString().replace("-", "").take(24)
                yaz("cihaz_id", v)
            }
            return v
        }

    // Çevrimdışı önbellek: değer ve kayıt zamanı saklanır.
    fun onbellekYaz(k: String, v: String) {
        sp.edit().putString("ob_$k", v).putLong("obz_$k", System.currentTimeMillis()).apply()
        if (k.startsWith("servis_")) {  // servis önbelleği en fazla 40 kayıt tutar, en eskiler silinir
            // ob_idler lists servis_ keys newest first. Dropping k before adding it at the front
            // keeps each key only once, so rewriting a key just moves it to the front.
            val idler = (oku("ob_idler") ?: "").split(',').filter { it.isNotBlank() && it != k }.toMutableList()
            idler.add(0, k)
            val e = sp.edit()
            // For example, with 40 keys listed, a new key makes 41, and the last one has its ob_
            // value removed.
            while (idler.size > 40) e.remove("ob_${idler.removeAt(idler.size - 1)}")
            e.putString("ob_idler", idler.joinToString(",")).apply()
        }
    }
    fun onbellekOku(k: String): String? = oku("ob_$k")
    /**
     * Returns 0 for a key never cached.
     */
    fun onbellekZaman(k: String): Long = sp.getLong("obz_$k", 0)

    fun cikis() {
        // Önbellek de silinir.
        val e = sp.edit()
        // The ob_idler list also starts with "ob_", so it is cleared here too.
        sp.all.keys.filter { it.startsWith("ob_") || it.startsWith("obz_") }.forEach { e.remove(it) }
        e.remove("anahtar").remove("kullanici").remove("firma")
            .remove("fcm_token").remove("ben").remove("sube_secim").remove("sube_ad")
            .remove("konum_paylas").remove("konum_soruldu").remove("tip").apply()
    }
    private fun oku(k: String) = sp.getString(k, null)
    /**
     * A null value removes the key, so nullable properties such as anahtar read back as null.
     */
    private fun yaz(k: String, v: String?) { sp.edit().putString(k, v).apply() }
}
