package com.telbelia.mobil.sahais

import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.saha.Saha
import com.telbelia.mobil.saha.TurPrefs
import java.io.File
import org.json.JSONArray

/** Field-staff login (Saha.giris), with the tour store and the root queue pointed at this test's application. */
object Is {
    fun giris() {
        Saha.giris()
        alan(TurPrefs, "sp", Saha.app.getSharedPreferences("tur", 0))
        TurPrefs.tamponYaz(JSONArray()); TurPrefs.turId = 0
        alan(Kuyruk, "dosya", File(Saha.app.filesDir, "kuyruk.json"))
        alan(Kuyruk, "klasor", File(Saha.app.filesDir, "kuyruk").apply { mkdirs() })
        // FileProvider keeps the roots of the first test's application (another cache directory)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Harness.bekle, failing with the latest toast (what the screen said instead). */
    fun bekle(kosul: () -> Boolean) = try { com.telbelia.mobil.Harness.bekle(10, kosul) } catch (e: Throwable) {
        throw AssertionError("son mesaj: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), e)
    }

    private fun alan(o: Any, ad: String, deger: Any?) =
        o.javaClass.getDeclaredField(ad).apply { isAccessible = true }.set(o, deger)
}
