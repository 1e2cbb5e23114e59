/*
 * Runs a face check before a shift or patrol starts. dogrula fetches the yuz_durum status and
 * caches it, and only when the feature is on, the event needs it and the record is "onayli" does
 * it store the callback in devam and offer a photo. cek saves the camera shot to a cache file, the
 * launcher result goes to gonder or to the retry dialog iptalSor, and gonder uploads it and calls
 * the callback with the returned id or null. A non-null devam or a true sorguda makes new dogrula
 * calls return at once.
 */
package com.telbelia.mobil.saha

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.Foto
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Yüz doğrulama akışı. Kamerayla fotoğraf çekip backend'e gönderir; başarılı olursa
 * sunucunun verdiği dogrulama_id'yi geri döner. Gerektirmiyorsa sessizce null döner, akışı bloklamaz. */
class YuzDogrulayici(private val a: AppCompatActivity) {

    private val kamera: ActivityResultLauncher<Uri> = a.registerForActivityResult(
        OnKameraCek()
    ) { basarili ->
        val f = dosya
        // A cleared devam means the user gave up, so a late camera result is dropped.
        val cb = devam ?: return@registerForActivityResult
        // A file of zero bytes counts as a failed shot, even when the camera reports success.
        if (basarili && f != null && f.length() > 0) gonder(f, cb) else iptalSor(cb)
    }

    /**
     * Pending callback. It is set only after the prompt is shown and is kept across retries until
     * the flow ends or the user gives up.
     */
    private var devam: ((String?) -> Unit)? = null
    private var dosya: File? = null
    private var olay: String = ""
    /**
     * True only while the status request runs, which covers the time before devam is set.
     */
    private var sorguda = false

    /** devam: doğrulama gerekmiyorsa ya da yapılamıyorsa null, onaylandıysa dogrulama_id ile çağrılır;
     * vazgeçilirse çağrılmaz. */
    fun dogrula(olay: String, devam: (String?) -> Unit) {
        // A second call during either phase is ignored, and its callback never runs.
        if (sorguda || this.devam != null) return
        this.olay = olay
        sorguda = true
        a.lifecycleScope.launch {
            val d = try {
                val j = Api.get("yuz_durum")
                SahaPrefs.init(a)
                SahaPrefs.onbellekYaz("yuz_durum", j.toString())
                j
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On session loss the callback is never called.
                if (SahaApi.oturumDustu(e)) { sahaOturumBitti(a, e); return@launch }
                null
            } finally {
                // Runs on cancellation and on session loss too, so sorguda cannot stay stuck.
                sorguda = false
            }
            // Hata olursa akışı bloklama
            if (d == null || !d.optBoolean("acik") || !d.optBoolean(olay + "_gerekli")) {
                // For olay "devriye" the key read is "devriye_gerekli". A missing key reads as
                // false, so the flow goes on without a check.
                devam(null); return@launch
            }
            val durum = d.s("durum")
            // Any status other than "onayli" lets the flow go on with null. Only an empty status
            // also shows the enrolment hint.
            if (durum != "onayli") {
                if (d.s("durum").isEmpty()) {
                    mesaj(a, "Yüz kaydınız yok. Ana ekrandaki “Yüz kaydım” bölümünden kaydolun.")
                }
                devam(null); return@launch
            }
            this@YuzDogrulayici.devam = devam
            // Every olay other than "mesai" gets the patrol wording.
            val baslik = if (olay == "mesai") "Mesaiye başlamadan" else "Devriyeye başlamadan"
            MaterialAlertDialogBuilder(a)
                .setTitle("Yüz doğrulama")
                .setMessage("$baslik önce kimliğinizi doğrulayın.\n\nÖn kamerayla, yüzünüz ortada ve aydınlık olacak şekilde bir fotoğraf çekin.")
                .setPositiveButton("Fotoğraf çek") { _, _ -> cek() }
                .setNegativeButton("Vazgeç") { _, _ -> this@YuzDogrulayici.devam = null }
                .setCancelable(false)
                .show()
        }
    }

    private fun cek() {
        val klasor = File(a.cacheDir, "foto").apply { mkdirs() }
        // The timestamp gives each attempt its own file, and dosya lets the launcher callback find
        // it.
        val f = File(klasor, "yuz_${System.currentTimeMillis()}.jpg")
        dosya = f
        try {
            // getUriForFile throws when no provider with this authority covers the path, and the
            // catch below ends the flow.
            val uri = FileProvider.getUriForFile(a, a.packageName + ".dosya", f)
            kamera.launch(uri)
        } catch (e: Exception) {
            mesaj(a, "Kamera açılamadı.")
            devam = null
        }
    }

    private fun iptalSor(cb: (String?) -> Unit) {
        MaterialAlertDialogBuilder(a)
            .setTitle("Fotoğraf çekilmedi")
            .setMessage("Doğrulama için yüz fotoğrafı gerekiyor.")
            .setPositiveButton("Tekrar çek") { _, _ -> cek() }
            .setNegativeButton("Vazgeç") { _, _ -> devam = null }
            // Back or a tap outside gives up like Vazgeç, so later verifications are not blocked.
            .setOnCancelListener { devam = null }
            .show()
    }

    private fun gonder(f: File, cb: (String?) -> Unit) {
        a.lifecycleScope.launch {
            try {
                val hazir = withContext(Dispatchers.IO) { Foto.hazirla(a, Uri.fromFile(f), 1280) }
                val alanlar = HashMap<String, String>().apply { put("olay", olay) }
                // Location fields are sent only when a last location is known.
                CarpmaServisi.sonKonum?.let { alanlar.putAll(SahaApi.konumAlanlari(it)) }
                val r = Api.cokParcali(
                    "yuz_dogrula", alanlar, "foto", hazir.name, "image/jpeg",
                    withContext(Dispatchers.IO) { hazir.readBytes() }
                )
                try { f.delete(); hazir.delete() } catch (_: Exception) {}
                // An "engel" reply keeps devam so that "Tekrar çek" can retry. The callback is not
                // called here.
                if (r.optBoolean("engel")) {
                    MaterialAlertDialogBuilder(a)
                        .setTitle("Doğrulanamadı")
                        .setMessage(r.s("mesaj").ifBlank { "Yüzünüz doğrulanamadı." } +
                            "\n\nIşığa dönüp yüzünüz kadrajın ortasında olacak şekilde tekrar deneyin.")
                        .setPositiveButton("Tekrar çek") { _, _ -> cek() }
                        .setNegativeButton("Vazgeç") { _, _ -> devam = null }
                        .setOnCancelListener { devam = null }
                        .show()
                    return@launch
                }
                if (!r.optBoolean("basarili") && r.s("mesaj").isNotBlank()) {
                    mesaj(a, r.s("mesaj"))
                }
                devam = null
                val id = r.optInt("dogrulama_id")
                // For example, dogrulama_id 57 passes "57", while a missing or zero id passes
                // null.
                cb(if (id > 0) id.toString() else null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (sahaOturumBitti(a, e)) { devam = null; return@launch }
                devam = null
                // Temporary errors let the caller go on with null. Other errors only show a
                // message, and cb is never called.
                if (SahaApi.gecici(e)) { cb(null); return@launch }
                mesaj(a, hataMetni(e))
            }
        }
    }
}
