/*
 * Downloads a document into cacheDir/belge, turns the file into a content URI through FileProvider
 * and opens it with a viewer, falling back to a share chooser when no app can view that type.
 */
package com.telbelia.mobil

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Belgeyi indirir, FileProvider ile açar; açacak uygulama yoksa paylaşır. */
internal suspend fun ServisActivity.belgeAcIslem(x: JSONObject) {
    // Cancellation is rethrown; other failures show a message unless the session ended, and the
    // progress indicator is always turned off.
    try {
        // A blank extension becomes bin, so the cached file name and the MIME lookup still have
        // one.
        val uz = s(x, "uzanti").ifBlank { "bin" }
        val dosya = Api.indir("belge_indir",
            mapOf("id" to x.optInt("id").toString()),
            File(File(cacheDir, "belge"), "belge_${x.optInt("id")}.$uz")
        )
        val uri = FileProvider.getUriForFile(this, "$packageName.dosya", dosya)
        val tip = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(uz) ?: "application/octet-stream"
        try {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, tip).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: ActivityNotFoundException) {
            // No viewer exists for this MIME type, so offer a send chooser titled with the
            // document name.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(tip)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                s(x, "ad")))
        }
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { if (!oturumBitti(e)) mesaj(hataMetni(e))
    } finally { ilerleme(false) }
}
