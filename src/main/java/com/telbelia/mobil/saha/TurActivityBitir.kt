/*
 * Ends the current tour on the server. It flushes the location buffer, posts tur_bitir with the
 * tour id and a force flag, flushes again, clears stored tour state, shows a summary dialog and
 * redraws. The server error code in the failure path decides what happens next.
 */
package com.telbelia.mobil.saha

import android.location.Location
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// TurActivity genişletmesi: devriye turunu sunucuda bitirir
internal suspend fun TurActivity.bitirIslem(konum: Location?, t: JSONObject, zorla: Boolean) {
    try {
        // Bekleyen konum tamponunu göndermeyi dene; hata turu bitirmeyi engellemez
        withContext(Dispatchers.IO) {
            try { TurKonumServisi.tamponuGonder() } catch (e: Exception) { Unit }
        }
        // A missing "id" makes optInt return 0, which is sent as "0"; zorla goes as "1" or "0".
        val p = konumP(konum); p.put("tur_id", t.optInt("id").toString())
        p.put("zorla", if (zorla) "1" else "0")
        val r = Api.post("tur_bitir", p)
        // Reached only when tur_bitir succeeded, since a failed post jumps straight to the catch.
        withContext(Dispatchers.IO) {
            try { TurKonumServisi.tamponuGonder() } catch (e: Exception) { Unit }
        }
        // Stored and in-memory tour are cleared before ciz, so it draws with no active tour.
        TurPrefs.guncelle(this, null, null)
        tour = null
        // A missing "tur" object becomes an empty one, so building the dialog title does not hit a
        // null.
        val tur = r.optJSONObject("tur") ?: JSONObject()
        MaterialAlertDialogBuilder(this)
            .setTitle("Tur bitti · ${tur.s("no")}")
            .setMessage(r.s("mesaj"))
            .setPositiveButton("Tamam", null).show()
        ciz()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(this, e)) {
            // kod is empty for any error that is not an ApiHata or has no "kod", so those cases
            // reach the generic message.
            val kod = (e as? ApiHata)?.veri?.s("kod").orEmpty()
            if (kod == "acik_denetim") {
                // For an open inspection, confirming calls bitirSor again with zorla = true to
                // force the close.
                MaterialAlertDialogBuilder(this)
                    .setTitle("Bitmemiş denetim")
                    .setMessage("${e.message}\n\nTur yine de kapatılsın mı?")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Kapat") { _, _ -> bitirSor(zorla = true) }
                    .show()
            } else if (kod == "tur_bitti") {
                // The server reports the tour already ended, so local state is cleared and
                // reloaded through yukle.
                TurPrefs.guncelle(this, null, null)
                yukle()
            } else mesaj(this, if (e is IOException) "Turu bitirmek için internet gerekir." else e.hataMetni())
        }
    } finally {
        islemde = false
        b.yenile.isRefreshing = false
    }
}
