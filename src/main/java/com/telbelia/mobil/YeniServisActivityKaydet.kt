/*
 * Opens a new service record on the server, then uploads each chosen photo under the returned id,
 * queueing those that fail for network reasons. It ends with a dialog showing the server message
 * and photo counts.
 */
package com.telbelia.mobil

import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun YeniServisActivity.kaydet(p: Map<String, String>) {
    try {
        val r = Api.post("servis_ac", p)
        val yeniId = r.optInt("id")
        // fy counts uploaded photos and fk counts queued ones; any remaining photos failed.
        var fy = 0; var fk = 0
        fotolar.forEachIndexed { i, u ->
            b.ozet.text = "Fotoğraf yükleniyor ${i + 1} / ${fotolar.size}…"
            try {
                val dosya = withContext(Dispatchers.IO) { dosyaHazirla(this@kaydet, u) }
                try { Api.foto(yeniId, dosya, "kabul", "Ürün kabul", true); fy++ }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    // Only network errors are queued; other errors reach the outer catch and skip
                    // this photo.
                    if (!Kuyruk.agHatasi(e)) throw e
                    Kuyruk.fotoEkle(yeniId, dosya, "kabul", "Ürün kabul", true); fk++
                } finally { dosya.delete() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the loop instead of counting as a skipped
                // photo.
                throw e
            } catch (e: Exception) {
                // the photo is skipped and counted as not uploaded
            }
        }
        val fotoMesaj = if (fotolar.isEmpty()) "" else buildString {
            append("\n")
            if (fy > 0) append("$fy fotoğraf yüklendi.")
            if (fk > 0) append(" $fk fotoğraf internet gelince yüklenecek.")
            // With three photos, one uploaded and one queued, this adds "1 fotoğraf yüklenemedi."
            if (fy + fk < fotolar.size) append(" ${fotolar.size - fy - fk} fotoğraf yüklenemedi.")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Kayıt açıldı")
            .setMessage(r.s("mesaj") + fotoMesaj)
            .setCancelable(false)
            .setPositiveButton("Kaydı aç") { _, _ ->
                startActivity(
                    Intent(this, ServisActivity::class.java).putExtra("id", yeniId)
                )
                finish()
            }
            .show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An error is shown only when oturumBitti returns false for it.
        if (!oturumBitti(e)) mesaj(hataMetni(e))
    } finally {
        // This runs on success, failure or cancellation, so the form can be submitted again.
        gonderiliyor = false
        b.yenile.isRefreshing = false
    }
}
