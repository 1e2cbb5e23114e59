/*
 * Asks the "surum" endpoint for the published build and, when its code is above the built-in 48
 * and a URL is present, offers a dialog that opens the URL for download. When elle is true, an
 * up-to-date note or the error text is shown instead, and automatic checks stay silent.
 * Cancellation is rethrown.
 */
package com.telbelia.mobil

import android.content.Intent
import android.net.Uri

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.surumKontrol(elle: Boolean) {
    try {
        val j = Api.get("surum"); val kod = j.optInt("kod"); val url = j.s("url")
        if (kod > 48 && url.isNotBlank()) {
            // When zorunlu, the dialog cannot be dismissed, has no "Sonra" button, and finish()
            // runs after "İndir" even if the browser failed to open.
            val zorunlu = j.optBoolean("zorunlu")
            MaterialAlertDialogBuilder(this)
                .setTitle("Güncelleme var: ${j.s("ad").ifBlank { kod.toString() }}")
                .setMessage(j.s("notlar").ifBlank { "Uygulamanın yeni sürümü yayınlandı." } +
                    "\n\nİndirilen dosyayı açıp “Yükle”ye basın. İlk seferde telefon “bilinmeyen kaynaklardan yükleme” izni isteyebilir.")
                .setCancelable(!zorunlu)
                .setPositiveButton("İndir") { _, _ ->
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { mesaj(this, "Tarayıcı açılamadı: $url") }
                    if (zorunlu) finish()
                }
                .apply { if (!zorunlu) setNegativeButton("Sonra", null) }
                .show()
        } else if (elle) {
            mesaj(this, "Uygulama güncel: 4.3.5 (kod 48)" +
                if (kod > 0) " · sunucudaki: ${j.s("ad")} (kod $kod)" else " · sunucuda yayınlanmış sürüm yok")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { if (elle) mesaj(this, hataMetni(e)) }
}
