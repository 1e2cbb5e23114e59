/*
 * Builds the screen for recording a site visit. It has a header card showing the name, the purpose
 * and the location status, then a form card with text fields, a single-choice 1–5 score and a
 * photo area, and then a save button. Location lookup starts after the screen is drawn. Tapping
 * the status text retries it, and the result is kept in konum until save. Saving sends the fields,
 * the score, the plan or project id, any coordinates and the photos through yaz, then closes the
 * activity.
 */
package com.telbelia.mobil.yonetim

import android.location.Location
import android.view.View
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.util.Locale

/** Konum yakalamalı, foto destekli ziyaret kaydı. */
class YmZiyaretKaydetActivity : YmTemel() {
    override val baslik = "Ziyaret kaydet"
    override val otomatikYenile = false
    /**
     * Taken when the activity object is created and used to fill in the duration when the user
     * leaves it blank.
     */
    private val baslangic = System.currentTimeMillis()
    private var konum: Location? = null
    private var konumYazi: TextView? = null

    override suspend fun ciz() {
        // Clears the list first so a redraw does not add the cards a second time.
        b.liste.removeAllViews()
        val plan = intent.getIntExtra("plan", 0)
        val proje = intent.getIntExtra("proje", 0)
        // A plan id above zero marks the visit as planned. Zero or a missing extra means
        // unplanned, and save then sends proje_id instead of ziyaret_id.
        b.ozet.text = if (plan > 0) "Planlı ziyaret" else "Plansız ziyaret"

        val k = beyazKart(6)
        k.addView(yazi(intent.getStringExtra("ad").orEmpty(), 17f, YM_LACIVERT, true))
        intent.getStringExtra("amac")?.takeIf { it.isNotBlank() }?.let { k.addView(yazi(it, 13f, YM_GRI, ust = 2)) }
        konumYazi = yazi("Konum alınıyor…", 13f, YM_GRI, true, 8).apply { setOnClickListener { konumBul() } }
        k.addView(konumYazi)
        k.addView(yazi("Konumunuz projenin koordinatıyla karşılaştırılır (yarıçap ${intent.getIntExtra("yaricap", 0)} m).",
            12f, YM_GRI, ust = 4))
        b.liste.addView(k)

        // Form
        val f = beyazKart(8)
        val (nk, ne) = girisAlani("Kontrol notları", null, false, 2)
        val (gk, ge) = girisAlani("Personelle görüşme", null, false, 2)
        val (yk, ye) = girisAlani("Müşteri yetkilisi")
        val (mk, me) = girisAlani("Müşteri görüşmesi", null, false, 2)
        val (tk, te) = girisAlani("Tespitler / aksiyon gereken konular", null, false, 2)
        val (sk, se) = girisAlani("Süre (dk, boşsa otomatik)", null, true)
        listOf(nk, gk, yk, mk, tk, sk).forEach { f.addView(it) }
        f.addView(yazi("Genel puan", 12f, YM_GRI, true, 10))
        val puan = ChipGroup(this).apply {
            isSingleSelection = true
            for (n in 1..5) {
                addView(Chip(this@YmZiyaretKaydetActivity).apply {
                    // The tag holds the numeric score, and save reads it back from the checked
                    // chip.
                    id = View.generateViewId(); text = "★ $n"; tag = n; isCheckable = true
                })
            }
        }
        f.addView(puan)
        f.addView(yazi("Fotoğraflar", 12f, YM_GRI, true, 10))
        val fa = FotoAlani(10)
        f.addView(fa.gorunum)
        b.liste.addView(f)

        b.liste.addView(dugmeSatiri(this,
            kucukDugme("Ziyareti kaydet", true) {
                val veri = mutableMapOf(
                    "kontrol_notlari" to ne.text.toString().trim(),
                    "personel_gorusme" to ge.text.toString().trim(),
                    "musteri_yetkili" to ye.text.toString().trim(),
                    "musteri_gorusme" to me.text.toString().trim(),
                    "tespitler" to te.text.toString().trim(),
                    "sure_dk" to se.text.toString().trim().ifBlank {
                        // Elapsed milliseconds are divided down to whole minutes. For example, 30
                        // s gives 0, which maxOf raises to 1, and 150 s gives 2.
                        maxOf(1L, (System.currentTimeMillis() - baslangic) / 60000).toString()
                    }
                )
                // With no chip checked, checkedChipId is View.NO_ID, findViewById returns null and
                // the score is sent as an empty string.
                veri["puan"] = (puan.findViewById<Chip>(puan.checkedChipId)?.tag?.toString() ?: "")
                if (plan > 0) veri["ziyaret_id"] = plan.toString() else veri["proje_id"] = proje.toString()
                konum?.let {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale
                    // is. Seven decimals are used.
                    veri["lat"] = String.format(Locale.US, "%.7f", it.latitude)
                    veri["lng"] = String.format(Locale.US, "%.7f", it.longitude)
                    veri["dogruluk_m"] = it.accuracy.toInt().toString()
                }
                islem {
                    val r = yaz("ym_ziyaret_kaydet", veri, "Saha ziyareti", dosyalar = fa.liste("foto[]"))
                    // Falls back to a fixed text when the response's mesaj is blank. finish() runs
                    // even when r is null.
                    r?.let { mesaj(it.s("mesaj").ifBlank { "Ziyaret kaydedildi." }) }
                    finish()
                }
            })
        )
        // Called last so that konumYazi already exists when the callback writes to it.
        konumBul()
    }

    private fun konumBul() {
        konumYazi?.text = "Konum alınıyor…"
        // The callback may deliver null. In that case konum is cleared and the text asks the user
        // to tap and retry.
        konumAl { l ->
            konum = l
            konumYazi?.text = if (l != null) "✓ Konum alındı (±${l.accuracy.toInt()} m)"
                              else "Konum alınamadı — dokunup yeniden deneyin"
            konumYazi?.setTextColor(if (l != null) YM_YESIL else YM_TURUNCU)
        }
    }
}
