/*
 * Builds the fleet fuel form as one card and saves it through yaz to ym_filo_yakit, with an
 * optional receipt photo; after a successful or queued save the screen closes.
 */
package com.telbelia.mobil.yonetim

import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi

/** Filo yakıt kaydı: plaka, tarih, km, litre, tutar ve fiş fotoğrafı → ym_filo_yakit. */
class YmYakitActivity : YmTemel() {
    override val baslik = "Yakıt kaydı"
    override val otomatikYenile = false

    override suspend fun ciz() {
        // Cleared first so that redrawing does not add a second form below the first.
        b.liste.removeAllViews()
        val k = beyazKart(6)
        val (pk, pe) = girisAlani("Araç plakası")
        // Defaults to today and caps the choice at today, so no future date can be picked.
        val (tk, te) = tarihAlani("Tarih", ymBugun(), enCok = ymBugun())
        val (kk, ke) = girisAlani("Kilometre", "", true)
        val (lk, le) = girisAlani("Litre", "", true)
        val (uk, ue) = girisAlani("Tutar (₺)", "", true)
        listOf(pk, tk, kk, lk, uk).forEach { k.addView(it) }
        k.addView(yazi("Fiş fotoğrafı (isteğe bağlı)", 12f, YM_GRI, true, 10))
        val fa = FotoAlani(1, "Fiş fotoğrafı")
        k.addView(fa.gorunum)
        b.liste.addView(k)

        b.liste.addView(dugmeSatiri(kucukDugme("Yakıtı kaydet", true) {
            val plaka = pe.text.toString().trim()
            // Only plate and litres are required; km and amount may be sent empty.
            if (plaka.isEmpty() || le.text.toString().isBlank()) { mesaj("Plakayı ve litreyi yazın."); return@kucukDugme }
            islem {
                val r = yaz("ym_filo_yakit", mapOf(
                    "plaka" to plaka, "tarih" to te.text.toString(), "km" to ke.text.toString().trim(),
                    "litre" to le.text.toString().trim().replace(',', '.'),
                    "tutar" to ue.text.toString().trim().replace(',', '.')),
                    "Yakıt: $plaka", dosyalar = fa.liste("fis"))
                // A queued record (null) also closes the form, as the visit and incident forms do.
                r?.let { mesaj(it.s("mesaj").ifBlank { "Yakıt kaydedildi." }) }
                finish()
            }
        }))
    }
}
