package com.telbelia.mobil

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stub.Sunucu

/** Shared by the tests: the server stand-in, a login as GirisActivity does it, and waiting for background work. */
object Harness {
    val sunucu: Sunucu by lazy { Sunucu.baslat(0) }

    /**
     * The app's singletons keep their stores across tests (Robolectric gives each test a new application):
     * they forget them here, so that the next init binds this test's application, and start empty.
     */
    fun temiz() {
        for ((o, alanlar) in listOf(Prefs to listOf("sp"), Kuyruk to listOf("dosya", "klasor"),
            com.telbelia.mobil.saha.SahaPrefs to listOf("sp"), com.telbelia.mobil.saha.SahaKuyruk to listOf("klasor"),
            com.telbelia.mobil.saha.TurPrefs to listOf("sp")))
            for (a in alanlar) o.javaClass.getDeclaredField(a).apply { isAccessible = true }.set(o, null)
        // a queue run of an earlier test's (cut off) thread must not hold the "running" flag
        for (o in listOf(Kuyruk, com.telbelia.mobil.saha.SahaKuyruk))
            (o.javaClass.getDeclaredField("isleniyor").apply { isAccessible = true }.get(o) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        val c: Context = ApplicationProvider.getApplicationContext()
        Prefs.init(c); Kuyruk.init(c)
        // FileProvider keeps each authority's folders (the previous test's data dir) in a static cache
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** Resets the app's stores and the stand-in to its seed, then logs in as this account. */
    fun giris(kimlik: String, sifre: String = "1234") {
        temiz()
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

    /** Clicks the nearest clickable view that holds this exact text (a tile, a row, a button). */
    fun tikla(kok: View, metin: String) {
        var v: View? = bul(kok, metin) ?: throw AssertionError("görünüm yok: $metin")
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v) { "tıklanamaz: $metin" }.performClick()
    }

    fun bul(kok: View, metin: String): TextView? = when {
        kok is TextView && kok.text.toString() == metin -> kok
        kok is ViewGroup -> (0 until kok.childCount).firstNotNullOfOrNull { bul(kok.getChildAt(it), metin) }
        else -> null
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
