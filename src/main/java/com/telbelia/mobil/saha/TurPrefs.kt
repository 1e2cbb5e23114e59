/*
 * Keeps open-tour state, location settings and a buffer of pending location records in a private
 * SharedPreferences file named "tur". Every accessor reads the lateinit sp, so init must run
 * first; guncelle and temizle call it themselves. guncelle stores the tour only when its durum is
 * "acik" and then starts TurKonumServisi; otherwise it zeroes the tour and stops the service. The
 * buffer methods are synchronized, so their read-modify-write cycles do not interleave.
 */
package com.telbelia.mobil.saha

import android.content.Context
import android.content.SharedPreferences
import com.telbelia.mobil.s
import org.json.JSONArray
import org.json.JSONObject

/** Açık tur durumu, konum ayarları ve konum tamponu. */
object TurPrefs {
    private lateinit var sp: SharedPreferences
    fun init(c: Context) {
        if (!::sp.isInitialized)
            sp = c.applicationContext.getSharedPreferences("tur", Context.MODE_PRIVATE)
    }

    var turId: Int
        get() = sp.getInt("tur_id", 0)
        set(v) = sp.edit().putInt("tur_id", v).apply()
    var turNo: String
        get() = sp.getString("tur_no", "") ?: ""
        set(v) = sp.edit().putString("tur_no", v).apply()
    var aralikSn: Int
        get() = sp.getInt("aralik", 45)
        set(v) = sp.edit().putInt("aralik", v.coerceIn(15, 600)).apply()
    var mesafeM: Int
        get() = sp.getInt("mesafe", 100)
        set(v) = sp.edit().putInt("mesafe", v.coerceIn(20, 1000)).apply()

    @Synchronized
    fun tampon(): JSONArray =
        try {
            JSONArray(sp.getString("tampon", "[]"))
        } catch (_: Exception) {
            // Unparseable stored text yields an empty array, so the next write replaces it.
            JSONArray()
        }

    @Synchronized
    fun tamponYaz(a: JSONArray) = sp.edit().putString("tampon", a.toString()).apply()

    @Synchronized
    fun ekle(o: JSONObject) {
        val a = tampon()
        // With 3001 entries after the append, indices 1 to 3000 are kept and the oldest at index 0
        // is dropped.
        a.put(o)
        // sınır: 3000 kaydı aşarsa en eskiler atılır
        val b = if (a.length() > 3000) JSONArray().also { n ->
            for (i in a.length() - 3000 until a.length()) n.put(a[i])
        } else a
        tamponYaz(b)
    }

    @Synchronized
    fun dus(n: Int) {
        val a = tampon()
        val b = JSONArray()
        // Removes the first n entries; an n at or above the length leaves an empty buffer.
        for (i in n until a.length()) b.put(a[i])
        tamponYaz(b)
    }

    fun guncelle(c: Context, tur: JSONObject?, ayar: JSONObject?) {
        init(c)
        if (tur != null && s(tur, "durum") == "acik") {
            turId = tur.optInt("id")
            turNo = s(tur, "no")
            ayar?.let {
                if (it.has("aralik_sn")) aralikSn = it.optInt("aralik_sn", 45)
                if (it.has("mesafe_m")) mesafeM = it.optInt("mesafe_m", 100)
            }
            TurKonumServisi.baslat(c)
        } else {
            turId = 0
            turNo = ""
            // not: tampon temizlenmez
            TurKonumServisi.durdur(c)
        }
    }

    fun temizle(c: Context) {
        init(c)
        // Clearing removes the tour, the settings and the buffer together, so the getters fall
        // back to 45 and 100.
        sp.edit().clear().apply()
        TurKonumServisi.durdur(c)
    }
}
