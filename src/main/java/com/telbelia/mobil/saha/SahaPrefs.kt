package com.telbelia.mobil.saha

import android.content.Context
import android.content.SharedPreferences
import com.telbelia.mobil.Prefs
import org.json.JSONObject

/** Saha istemcisi depolama katmanı: mevcut oturum/Prefs'e dokunmadan ayrı bir
 *  "saha" prefs tablosu kullanır. Ağ yokken bile son çekilen veri burada kalır. */
object SahaPrefs {
    private lateinit var sp: SharedPreferences

    fun init(c: Context) {
        // Runs only once, and uses the application context so no Activity is kept alive. Accessors
        // other than saatFarkMs need this to have run first.
        if (!::sp.isInitialized) sp = c.applicationContext.getSharedPreferences("saha", Context.MODE_PRIVATE)
    }

    private fun oku(k: String): String? = sp.getString(k, null)
    /**
     * Writing null removes the key, so the getters return null again.
     */
    private fun yaz(k: String, v: String?) { sp.edit().putString(k, v).apply() }

    var ozet: String?; get() = oku("ozet"); set(v) = yaz("ozet", v)
    var devriye: String?; get() = oku("devriye"); set(v) = yaz("devriye", v)

    /** Konum takibi açık mı? */
    var konumTakip: Boolean
        get() = sp.getBoolean("konum_takip", false)
        set(v) = sp.edit().putBoolean("konum_takip", v).apply()

    /** Konum yollama aralığı (sn); 15–600 aralığına sıkıştırılır. */
    var konumAralikSn: Int
        get() = sp.getInt("konum_aralik", 60)
        set(v) = sp.edit().putInt("konum_aralik", v.coerceIn(15, 600)).apply()

    /** Devriyede birikmiş mesafe. */
    var devriyeMesafe: Float; get() = sp.getFloat("dv_mesafe", 0f); set(v) = sp.edit().putFloat("dv_mesafe", v).apply()

    /** Adım sayacı: ilk okunan sensör değeri (-1: henüz yok; uygulama yeniden başlasa da korunur). */
    var adimBaslangic: Float; get() = sp.getFloat("adim_bas", -1f); set(v) = sp.edit().putFloat("adim_bas", v).apply()
    /** Son kaydedilen adım sayısı. */
    var adimSon: Int; get() = sp.getInt("adim_son", 0); set(v) = sp.edit().putInt("adim_son", v).apply()

    /** "ob_" önekli anahtarlarda tutulan önbellek kayıtları. */
    fun onbellek(k: String): String? = oku("ob_$k")
    fun onbellekYaz(k: String, v: String) = yaz("ob_$k", v)

    fun temizle(c: Context) {
        // Calls init first so clearing works even before any other init; this also drops firma_id
        // and the step baseline.
        init(c); sp.edit().clear().apply()
        SahaKuyruk.init(c); SahaKuyruk.temizle()
        SahaKonumServisi.durdur(c)   // konum takibi de durdurulur
    }

    // ── Sunucu saat farkı (ms) ────────────────────────────────────────────
    // Sunucu saati ile yerel saat arasındaki fark; init()'ten önce 0 okunur
    // ve yazma yok sayılır.
    private const val SAAT_FARK_ESIK_MS = 30_000L   // bunun altındaki farklar gürültü sayılır
    var saatFarkMs: Long
        get() = if (::sp.isInitialized) sp.getLong("saat_fark", 0L) else 0L
        set(v) { if (::sp.isInitialized) sp.edit().putLong("saat_fark", v).apply() }

    /** Sunucu zamanından farkı güncelle; eşiğin altındaki fark 0 olarak yazılır. */
    fun saatFarkGuncelle(sunucuMs: Long) {
        // A missing or non-positive server time keeps the previous offset rather than resetting
        // it.
        if (sunucuMs <= 0L) return
        val fark = sunucuMs - System.currentTimeMillis()
        // A 45 000 ms difference is stored as is, while a 20 000 ms difference is stored as 0, so
        // small drift never shifts times.
        saatFarkMs = if (Math.abs(fark) >= SAAT_FARK_ESIK_MS) fark else 0L
    }

    fun firmaId(): Int {
        val ben = Prefs.ben
        // Firma kimliği önce üst düzey "firma", sonra "ekran.firma" altında aranır;
        // bulunamazsa son kaydedilen firma_id kullanılır.
        if (ben == null) {
            // Aktif oturum yok: son kaydedilen firma_id.
            return sp.getInt("firma_id", 0)
        }
        // Malformed "ben" JSON falls back to the last saved firma_id.
        return try {
            val d = JSONObject(ben)
            // optInt gives 0 when "id" is absent, so only a positive top-level id is taken here.
            val zarf = d.optJSONObject("firma")?.optInt("id") ?: 0
            if (zarf > 0) zarf
            else d.optJSONObject("ekran")?.optJSONObject("firma")?.optInt("id")?.takeIf { it > 0 }
                ?: sp.getInt("firma_id", 0)
        } catch (_: Exception) { sp.getInt("firma_id", 0) }
    }

    /** Son bilinen firma_id'yi ayrı bir anahtarda tut (yalnızca pozitif değerler). */
    fun firmaIdYaz(id: Int) { if (id > 0) sp.edit().putInt("firma_id", id).apply() }
}
