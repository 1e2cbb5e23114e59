package com.telbelia.mobil

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Secilen fotograflari tek tek yukler, internet yoksa kuyruga alir.

internal suspend fun fotoYukle(activity: ServisActivity, uriler: List<Uri>, asama: String, aciklama: String, musteriGorur: Boolean) {
    // Bir fotograf yuklenemese bile digerlerini dene; internet yoksa o fotografi
    // kuyruga al (internet gelince otomatik yollanir). Sonunda toplu ozet ver.
    var yuklenen = 0; var kuyrugaAlinan = 0
    try {
        for ((i, u) in uriler.withIndex()) {
            activity.b.ilerlemeMetin.text = "Yükleniyor ${i + 1} / ${uriler.size}"
            val f = withContext(Dispatchers.IO) { Foto.hazirla(activity, u) }
            // Each prepared file is deleted after its attempt, whether it was uploaded, queued or
            // failed.
            try {
                try {
                    Api.foto(activity.id, f, asama, aciklama, musteriGorur)
                    yuklenen++
                } catch (e: Exception) {
                    // Internet yoksa yerel kuyruga al (internet gelince otomatik yollanir).
                    if (e is CancellationException || !Kuyruk.agHatasi(e)) throw e
                    Kuyruk.fotoEkle(activity.id, f, asama, aciklama, musteriGorur)
                    kuyrugaAlinan++
                }
            } finally { f.delete() }
        }
        activity.mesaj(when {
            kuyrugaAlinan > 0 -> "$yuklenen fotoğraf yüklendi, $kuyrugaAlinan fotoğraf internet gelince yüklenecek."
            else -> "$yuklenen fotoğraf yüklendi."
        })
    } catch (e: CancellationException) { throw e }   // iptal: yukari ilet
    catch (e: Exception) {
        // A non-network error or a Foto.hazirla failure stops the loop, so the remaining photos
        // are skipped. The message counts only photos already uploaded, not queued ones.
        if (!activity.oturumBitti(e)) activity.mesaj((if (yuklenen > 0) "$yuklenen fotoğraf yüklendi. " else "") + hataMetni(e))
    } finally { activity.ilerleme(false); activity.yukle() }
}
