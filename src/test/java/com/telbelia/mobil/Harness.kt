package com.telbelia.mobil

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stub.Sunucu

/** Shared by the tests: the server stand-in, a login as GirisActivity does it, and waiting for background work. */
object Harness {
    val sunucu: Sunucu by lazy { Sunucu.baslat(0) }

    /** Resets the stand-in to its seed, then logs in as this account. */
    fun giris(kimlik: String, sifre: String = "1234") {
        sunucu.veri.sifirla()
        val c: Context = ApplicationProvider.getApplicationContext()
        Prefs.init(c)
        Prefs.sunucu = sunucu.adres()
        val j = Api.postSenkron("giris", mapOf("kimlik" to kimlik, "sifre" to sifre))
        kuyrukSahibiDenetle(c, j)
        Prefs.anahtar = j.getString("anahtar")
        oturumBilgisiYaz(j)
        Prefs.ben = JSONObject(j.toString()).apply { remove("anahtar") }.toString()
    }

    /** Runs the main looper (letting background threads work) until [kosul] holds; fails after [saniye]. */
    fun bekle(saniye: Int = 10, kosul: () -> Boolean) {
        repeat(saniye * 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (kosul()) return
            Thread.sleep(20)
        }
        throw AssertionError("koşul $saniye sn içinde sağlanmadı")
    }
}
