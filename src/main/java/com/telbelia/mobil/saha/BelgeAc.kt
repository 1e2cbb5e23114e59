/*
 * Turns a JSON record into a list of downloadable documents, lets the user pick one when there are
 * several, downloads the chosen one into a "belge" folder under the app cache and opens it in
 * another app through a FileProvider content URI. Control runs sec → ac → indir → goster. ac
 * launches the work in the activity's lifecycleScope, with the download on Dispatchers.IO. A 403
 * response becomes SureDoldu, which ac answers by calling the optional yenile callback. Each
 * download first removes this folder's earlier downloads that are older than one hour.
 */
package com.telbelia.mobil.saha

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Belge açıcı: dosyayı uygulama önbelleğine indirir ve FileProvider üzerinden
 * uygun bir uygulamayla açar; açacak uygulama yoksa paylaşmayı önerir.
 */
internal object BelgeAc {

    /**
     * Checked against the running byte total while copying, so a download is abandoned once it
     * passes 31,457,280 bytes.
     */
    private const val MAKS = 30L * 1024 * 1024 // 30 MB üst sınır

    /** Nesnenin "dosyalar" listesinden, liste boşsa kendi url/ad alanlarından belge listesi. */
    fun dosyalar(x: JSONObject): List<JSONObject> {
        val l = mutableListOf<JSONObject>()
        x.optJSONArray("dosyalar")?.let { a ->
            for (i in 0 until a.length()) {
                // Non-object entries and entries without an http url are skipped.
                a.optJSONObject(i)?.let { if (it.s("url").startsWith("http")) l.add(it) }
            }
        }
        // The record's own url and ad are used only when no list entry qualified, giving at most
        // one document.
        if (l.isEmpty() && x.s("url").startsWith("http")) {
            l.add(JSONObject().put("url", x.s("url")).put("ad", x.s("ad")))
        }
        return l
    }

    /**
     * Görünümü "dokunulabilir" yapar: sistem dokunma efekti (ripple),
     * erişilebilirlik açıklaması ve tıklama dinleyicisi.
     */
    fun tiklanir(v: View, tik: () -> Unit) {
        val tv = TypedValue()
        // With resolveRefs true, tv.resourceId holds the theme's ripple drawable; setting it as
        // foreground leaves the view's background untouched.
        v.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        v.foreground = v.context.getDrawable(tv.resourceId)
        v.isClickable = true
        v.isFocusable = true
        v.contentDescription = "Dosyayı aç"
        v.setOnClickListener { tik() }
    }

    fun sec(a: AppCompatActivity, baslik: String, l: List<JSONObject>, yenile: (() -> Unit)? = null) {
        if (l.isEmpty()) return
        if (l.size == 1) { ac(a, l[0], yenile); return }
        // Labels fall back to a numbered name and append the upper-cased extension, e.g. a blank
        // second name with "pdf" gives "📎 Dosya 2 (PDF)".
        val adlar = l.mapIndexed { i, d ->
            val ad = d.s("ad").ifBlank { "Dosya ${i + 1}" }
            val uz = d.s("uzanti")
            "📎 $ad" + if (uz.isNotBlank()) " (${uz.uppercase()})" else ""
        }.toTypedArray()
        MaterialAlertDialogBuilder(a)
            .setTitle(baslik.ifBlank { "Dosya seçin" })
            .setItems(adlar) { _, i -> ac(a, l[i], yenile) }
            .setNegativeButton("Kapat", null)
            .show()
    }

    fun ac(a: AppCompatActivity, f: JSONObject, yenile: (() -> Unit)? = null) {
        val url = f.s("url")
        // The url is checked here too, since ac can be called without going through dosyalar.
        if (!url.startsWith("http")) { a.mesaj("Dosya bağlantısı yok."); return }
        a.mesaj("Dosya açılıyor…")
        a.lifecycleScope.launch {
            // CancellationException is rethrown so a cancelled scope is not reported as a failed
            // download; SureDoldu is caught before Exception because it is itself an IOException.
            try { goster(a, indir(a, url, f), f) }
            catch (e: CancellationException) { throw e }
            catch (e: SureDoldu) {
                a.mesaj("Bağlantının süresi doldu; liste yenileniyor, belgeye yeniden dokunun.")
                yenile?.invoke()
            } catch (e: Exception) {
                // Only IOException messages starting with "Dosya", the user-facing ones thrown in
                // indir, are shown; any other error gets the generic message.
                a.mesaj((e as? IOException)?.message?.takeIf { it.isNotBlank() && it.startsWith("Dosya") }
                    ?: "Dosya indirilemedi. İnternet bağlantınızı kontrol edin.")
            }
        }
    }

    /**
     * Lowercases, keeps letters and digits, caps at five characters, falls back to "bin": ".PDF"
     * gives "pdf", "" gives "bin".
     */
    private fun uzanti(f: JSONObject): String =
        f.s("uzanti").lowercase().filter { it.isLetterOrDigit() }.take(5).ifBlank { "bin" }

    private suspend fun indir(a: AppCompatActivity, url: String, f: JSONObject): File =
        withContext(Dispatchers.IO) {
            // Önbellekteki bir saatten eski indirilmiş belgeler silinir.
            val klasor = File(a.cacheDir, "belge").apply { mkdirs() }
            // Cutoff is one hour before now, and only files named with the bd_ prefix are removed.
            val sinir = System.currentTimeMillis() - 3_600_000L
            klasor.listFiles()?.forEach { f0 ->
                if (f0.name.startsWith("bd_") && f0.lastModified() < sinir) f0.delete()
            }
            // Uses the record's id, or the url hash masked non-negative, plus a millisecond
            // timestamp, e.g. id 42 and pdf gives bd_42_<millis>.pdf, so repeat opens create new
            // files.
            val hedef = File(klasor, "bd_${f.optInt("id", url.hashCode() and 0x7fffffff)}_${System.currentTimeMillis()}.${uzanti(f)}")
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                // 15 s to connect, 60 s allowed between reads.
                connectTimeout = 15000; readTimeout = 60000; instanceFollowRedirects = true
            }
            try {
                // Reading responseCode sends the request.
                val kod = c.responseCode
                if (kod == 403) throw SureDoldu() // bağlantının süresi dolmuş; çağıran listeyi yeniler
                if (kod == 404) throw IOException("Dosya sunucuda bulunamadı.")
                if (kod >= 400) throw IOException("Dosya alınamadı ($kod).")
                c.inputStream.use { inp ->
                    hedef.outputStream().use { out ->
                        val b = ByteArray(16384); var toplam = 0L; var n: Int
                        // read returns -1 at end of stream; the total is checked before each
                        // write, so no more than MAKS bytes reach the file.
                        while (inp.read(b).also { n = it } >= 0) {
                            toplam += n; if (toplam > MAKS) throw IOException("Dosya çok büyük.")
                            out.write(b, 0, n)
                        }
                    }
                }
                hedef
            } catch (e: Exception) { hedef.delete(); throw e } // yarım dosya önbellekte kalmasın
            finally { c.disconnect() }
        }

    private fun goster(a: AppCompatActivity, dosya: File, f: JSONObject) {
        // The authority is the package name plus ".dosya".
        val u = FileProvider.getUriForFile(a, a.packageName + ".dosya", dosya)
        // The record's mime wins; otherwise it is looked up from the cleaned extension, defaulting
        // to application/octet-stream.
        val mime = f.s("mime").ifBlank {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(uzanti(f)) ?: "application/octet-stream"
        }
        val gor = Intent(Intent.ACTION_VIEW).setDataAndType(u, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            a.startActivity(gor)
        } catch (e: ActivityNotFoundException) {
            // Açacak uygulama yoksa dosyayı paylaşmayı öner.
            MaterialAlertDialogBuilder(a)
                .setTitle("Bu dosyayı açacak uygulama yok")
                .setMessage(
                    "Telefonunuzda bu dosya türünü (${uzanti(f).uppercase()}) açabilecek bir uygulama " +
                        "bulunamadı. Dosyayı paylaşarak başka bir uygulamaya ya da kişiye gönderebilirsiniz."
                )
                .setPositiveButton("Paylaş") { _, _ ->
                    try {
                        // The share intent carries the same URI and read grant, with the document
                        // name, or "Belge", as chooser title.
                        a.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType(mime)
                                    .putExtra(Intent.EXTRA_STREAM, u)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                f.s("ad").ifBlank { "Belge" }
                            )
                        )
                    } catch (_: Exception) { a.mesaj("Paylaşılamadı.") }
                }
                .setNegativeButton("Kapat", null)
                .show()
        }
    }

    /** Sunucu 403 döndüğünde: bağlantının süresi dolmuş. */
    private class SureDoldu : IOException("Bağlantının süresi doldu.")
}
