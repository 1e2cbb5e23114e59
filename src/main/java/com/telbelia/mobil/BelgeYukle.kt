/*
 * Reads the chosen file off the main thread, rejects unreadable files or ones over 20 MB, and
 * sends it in a multipart belge_yukle request with the activity id, type, trimmed description and
 * the customer-visibility flag. On any outcome, progress is turned off and the screen reloads.
 */
package com.telbelia.mobil

import android.net.Uri
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Secili dosyayi okuyup belge_yukle ile sunucuya yollar; sonunda ilerlemeyi kapatir ve ekrani yeniler.

internal suspend fun belgeYukle(
    activity: ServisActivity,
    tur: String,
    ac: TextInputEditText,
    mg: MaterialCheckBox,
    ad: String,
    mime: String,
    uri: Uri,
) {
    try {
        val veri = withContext(Dispatchers.IO) { activity.belgeVeriOku(uri) } ?: throw Exception("Dosya okunamadı.")
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes, so a file one byte larger fails here
        // before any network call.
        if (veri.size > 20 * 1024 * 1024) throw Exception("Dosya 20 MB'tan büyük olamaz.")
        val r = Api.cokParcali(
            "belge_yukle",
            mapOf(
                "id" to activity.id.toString(), "tur" to tur,
                "aciklama" to ac.text.toString().trim(),
                "musteri_gorur" to (if (mg.isChecked) "1" else "0"),
            ),
            "dosya", ad, mime, veri,
        )
        activity.mesaj(r.s("mesaj"))
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error message.
        throw e
    } catch (e: Exception) {
        // The message is skipped when oturumBitti reports the session ended.
        if (!activity.oturumBitti(e)) activity.mesaj(hataMetni(e))
    } finally { activity.ilerleme(false); activity.yukle() }
}
