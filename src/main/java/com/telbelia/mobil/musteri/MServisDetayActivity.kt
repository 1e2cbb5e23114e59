/*
 * Shows one customer service record: getir fetches it from the "servis" endpoint by the "id"
 * intent extra, then rebuilds b.liste from scratch. A summary card is always added, while the
 * tracking steps, operations with total, photos and documents, history and the action row each
 * appear only when their JSON array or link is present and non-empty. The action bar title comes
 * from "fis_no", and the summary text from "cihaz". Buttons capture values from the same response,
 * so they open or share exactly what was shown.
 */
package com.telbelia.mobil.musteri

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.bilgiSatiri
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.paylas
import com.telbelia.mobil.renk
import com.telbelia.mobil.rozetDolu
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi

/** Müşterinin tek bir servis kaydının ayrıntıları. */
class MServisDetayActivity : MTemel() {

    /**
     * Used both as the default title and as the fallback when "fis_no" is blank.
     */
    override val varsayilanBaslik = "Servis kaydı"

    override suspend fun getir(s: Int) {
        val id = intent.getIntExtra("id", 0)
        // A missing "id" extra becomes 0 and is still sent. getJSONObject throws if "servis" is
        // absent.
        val x = Api.get("servis", mapOf("id" to "$id")).getJSONObject("servis")

        // Başlığı fiş numarasından türet
        supportActionBar?.title = x.s("fis_no").ifBlank { varsayilanBaslik }

        b.ozet.text = x.s("cihaz")
        // Clearing first keeps a repeated call from appending a second copy of every section below
        // the old ones.
        b.liste.removeAllViews()

        // ÖZET kart
        b.liste.addView(kart(ust = 4).apply {
            addView(TextView(this@MServisDetayActivity).apply { rozetDolu(this, x.s("durum"), renk(x.s("renk"))) })
            addView(yazi(x.s("cihaz"), 18f, koyu, true, 8))
            if (x.s("seri_no").isNotBlank()) addView(bilgiSatiri("Seri no", x.s("seri_no")))
            addView(bilgiSatiri("Kabul", x.s("kabul")))
            // optBoolean yields false when "kapali" is missing, so a record without that flag
            // counts as open and still shows its estimated delivery.
            if (x.s("tahmini_teslim").isNotBlank() && !x.optBoolean("kapali"))
                addView(bilgiSatiri("Tahmini teslim", x.s("tahmini_teslim")))
            if (x.s("teslim").isNotBlank()) addView(bilgiSatiri("Teslim", x.s("teslim")))
            if (x.s("ariza").isNotBlank()) addView(bilgiSatiri("Bildirilen arıza", x.s("ariza")))
            if (x.s("yapilan").isNotBlank()) addView(bilgiSatiri("Yapılan işlem", x.s("yapilan")))
            if (x.s("onay_limiti").isNotBlank()) addView(bilgiSatiri("Onay limiti", x.s("onay_limiti")))
            // Özel alanlar — değeri dolu olanlar özet kartının sonunda satır olarak
            x.optJSONArray("ozel_alanlar")?.let { al ->
                for (j in 0 until al.length()) {
                    // getJSONObject throws if an element of "ozel_alanlar" is not an object.
                    // Fields with a blank "deger" are skipped entirely, label included.
                    val o = al.getJSONObject(j)
                    if (o.s("deger").isNotBlank()) addView(bilgiSatiri(o.s("ad"), o.s("deger")))
                }
            }
        })

        // TAKİP adımları — tamamlananlar renkli (●), tamamlanmayanlar gri (○), ayrı kart
        x.optJSONArray("adimlar")?.let { ad ->
            if (ad.length() > 0) {
                b.liste.addView(bolumBaslik("Takip"))
                b.liste.addView(kart(ust = 6).apply {
                    for (j in 0 until ad.length()) {
                        val o = ad.getJSONObject(j)
                        // A step without "tamam" counts as not done and is drawn hollow in gri
                        // rather than in its own "renk".
                        val tam = o.optBoolean("tamam")
                        addView(yazi((if (tam) "●  " else "○  ") + o.s("ad"), 14f,
                            if (tam) renk(o.s("renk")) else gri, tam, if (j == 0) 0 else 6))
                    }
                })
            }
        }

        // YAPILAN İŞLEMLER
        x.optJSONArray("islemler")?.let { isl ->
            if (isl.length() > 0) {
                b.liste.addView(bolumBaslik("Yapılan işlemler"))
                b.liste.addView(kart(ust = 6).apply {
                    for (j in 0 until isl.length()) {
                        val i = isl.getJSONObject(j)
                        addView(LinearLayout(this@MServisDetayActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            setPadding(0, if (j == 0) 0 else 6.dp, 0, 0)
                            // For example, aciklama "Ekran değişimi" with miktar "1 adet" gives
                            // "Ekran değişimi  ·  1 adet"; a blank miktar leaves the description
                            // without a separator.
                            addView(yazi(i.s("aciklama") + (if (i.s("miktar").isNotBlank()) "  ·  " + i.s("miktar") else ""), 14f, koyu).apply {
                                // Zero width with weight 1 lets the description take all remaining
                                // space, pushing the amount to the right edge.
                                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            })
                            addView(yazi(i.s("tutar"), 14f, koyu, true))
                        })
                    }
                    // The total lives inside this card, so it is never shown when "islemler" is
                    // absent or empty, even if "toplam" is filled.
                    if (x.s("toplam").isNotBlank()) {
                        addView(ayirici())
                        addView(yazi("Toplam: " + x.s("toplam"), 16f, koyu, true))
                    }
                })
            }
        }

        // FOTOĞRAFLAR + BELGELER
        val foto = x.optJSONArray("fotolar")
        val bel = x.optJSONArray("belgeler")
        // Missing arrays count as 0; for example, 2 photos and no "belgeler" gives 2, so the
        // section is shown.
        if ((foto?.length() ?: 0) + (bel?.length() ?: 0) > 0) {
            b.liste.addView(bolumBaslik("Fotoğraf ve belgeler"))
            b.liste.addView(kart(ust = 6).apply {
                val dugmeler = mutableListOf<View>()
                foto?.let { for (j in 0 until it.length())
                    // Labels number from 1, so index 0 becomes "Fotoğraf 1", and the same label is
                    // passed as the page title.
                    it.optString(j).let { u -> dugmeler += kucukDugme("Fotoğraf ${j + 1}", false) { webAc(u, "Fotoğraf ${j + 1}") } } }
                bel?.let { for (j in 0 until it.length()) {
                    val o = it.getJSONObject(j)
                    // The button label falls back to "ad" when "tur" is blank, while the opened
                    // page always gets "ad" as its title.
                    dugmeler += kucukDugme(o.s("tur").ifBlank { o.s("ad") }, false) { webAc(o.s("url"), o.s("ad")) } } }
                addView(dugmeSatiri(this@MServisDetayActivity, *dugmeler.toTypedArray()))
            })
        }

        // GEÇMİŞ
        x.optJSONArray("gecmis")?.let { gec ->
            if (gec.length() > 0) {
                b.liste.addView(bolumBaslik("Geçmiş"))
                b.liste.addView(kart(ust = 6).apply {
                    for (j in 0 until gec.length()) {
                        val o = gec.getJSONObject(j)
                        addView(yazi(o.s("durum"), 14f, renk(o.s("renk")), true, if (j == 0) 0 else 8))
                        // Blank parts are dropped before joining, so an entry with only "aciklama"
                        // shows it alone, without a leading separator.
                        addView(yazi(listOf(o.s("zaman"), o.s("aciklama")).filter { it.isNotBlank() }.joinToString("  ·  "), 12f, gri))
                    }
                })
            }
        }

        // EYLEM DÜĞMELERİ — takip sayfası + paylaş
        val takip = x.s("takip_link")
        // Both buttons use this same link, so the row is omitted entirely when it is blank.
        if (takip.isNotBlank()) {
            b.liste.addView(dugmeSatiri(this@MServisDetayActivity,
                kucukDugme("Takip sayfası", false) { webAc(takip, x.s("fis_no")) },
                kucukDugme("Bağlantıyı paylaş", false) { paylas(takip) }))
        }

        bosGoster("", false)
    }
}
