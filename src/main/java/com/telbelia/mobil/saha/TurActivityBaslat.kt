/*
 * Starts a patrol tour on the server. It sends the location parameters plus the device uuid and
 * the "android" source to tur_basla. It keeps the returned tour and settings both in the activity
 * and in TurPrefs, then shows a message and redraws.
 */
package com.telbelia.mobil.saha

import android.location.Location
import com.telbelia.mobil.Api
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import java.io.IOException
import java.util.concurrent.CancellationException

// TurActivity genişletmesi: devriye turunu sunucuda başlatır
internal suspend fun TurActivity.baslatIslem(konum: Location?) {
    try {
        val p = konumP(konum)
        p.put("uuid", SahaApi.uuid())
        p.put("kaynak", "android")
        val r = Api.post("tur_basla", p)
        tour = r.optJSONObject("tur")
        ayar = r.optJSONObject("ayar")
        TurPrefs.guncelle(this, tour, ayar)
        // A blank server message falls back to a default text, and a null location adds a GPS
        // warning to it.
        val base = r.s("mesaj").ifBlank { "Devriye turu başladı." }
        val suf = if (konum == null) " (konum alınamadı — GPS'i kontrol edin)" else ""
        mesaj(this, base + suf)
        ciz()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it reaches the coroutine instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(this, e))
            mesaj(this, if (e is IOException) "Turu başlatmak için internet gerekir." else e.hataMetni())
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag and the refresh
        // spinner are always cleared.
        islemde = false
        b.yenile.isRefreshing = false
    }
}
