/*
 * Shows one incident fetched from "ym_olay" by the id passed in the launching intent. For
 * responses that carry "yonetir", it also offers actions that post to "ym_olay_islem". kur reads
 * the id before ciz uses it. ciz empties the list and rebuilds every card from the response: a
 * header with severity, status and flag chips, detail rows, an optional map button, attachments
 * and the action card.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.net.Uri
import com.telbelia.mobil.Api
import com.telbelia.mobil.bilgiSatiri
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.yolTarifiKonum
import org.json.JSONObject

// ── Olay detayı ──────────
class YmOlayActivity : YmTemel() {

    override val baslik = "Olay"
    private var id = 0

    override fun kur() {
        // A missing extra leaves 0, which is then sent to the server as "0".
        id = intent.getIntExtra("id", 0)
    }

    override suspend fun ciz() {
        val r = Api.get("ym_olay", mapOf("id" to id.toString()))
        val o = r.optJSONObject("olay") ?: JSONObject()
        supportActionBar?.title = o.s("no").ifBlank { "Olay" }

        // Clearing first keeps repeated ciz calls from stacking duplicate cards.
        b.liste.removeAllViews()

        // Başlık kartı
        val ciddiyetRenk = renk(o.s("renk"))
        // Chip order is severity, then status, then the draft and handled markers, then any true
        // emergency flags.
        val rz = mutableListOf(
            o.s("ciddiyet_ad") to ciddiyetRenk,
            o.s("durum_ad") to
                (OLAY_DURUM.firstOrNull { it.first == o.s("durum") }?.second?.second ?: YM_GRI)
        )
        if (o.optBoolean("taslak")) rz.add("Taslak" to YM_MOR)
        if (o.optBoolean("ele_alindi")) rz.add("Ele alındı" to YM_YESIL)
        // Each flag that is true adds a red chip, so polis and sigorta both true add two chips
        // after the others.
        listOf("polis" to "Polis", "ambulans" to "Ambulans", "itfaiye" to "İtfaiye",
               "sigorta" to "Sigorta", "yaralanma" to "Yaralanma")
            .filter { o.optBoolean(it.first) }.forEach { rz.add(it.second to YM_KIRMIZI) }

        val k = baslikKart(o.s("tur_ad"), ciddiyetRenk, rz)
        // Rows whose value is blank are dropped, so an incident without a report number shows no
        // "Tutanak no" row.
        listOf(
            "Zaman" to ymTarih(o.s("zaman")),
            "Proje" to o.s("proje"),
            "Yer" to o.s("yer"),
            "Bildiren" to o.s("bildiren"),
            "Sorumlu" to o.s("sorumlu"),
            "Tutanak no" to o.s("tutanak_no"),
            "Anlatım" to o.s("anlatim"),
            "İlgili kişiler" to o.s("kisiler"),
            "Kök neden" to o.s("kok_neden"),
            "Düzeltici faaliyet" to o.s("duzeltici")
        ).filter { it.second.isNotBlank() }.forEach { (e, v) ->
            k.addView(bilgiSatiri(this, e, v))
        }
        // Konum → yol tarifi
        val lat = o.s("lat")
        val lng = o.s("lng")
        // The button appears only when both coordinates are non-blank; they are passed on as
        // strings without parsing.
        if (lat.isNotBlank() && lng.isNotBlank()) {
            k.addView(dugmeSatiri(this, kucukDugme(this, "Haritada aç", birincil = false) {
                yolTarifiKonum(this, lat, lng, o.s("yer"))
            }))
        }
        b.liste.addView(k)

        // Fotoğraflar
        val dos = o.optJSONArray("dosyalar").nesneler()
        // The attachments section is left out completely when the list is empty.
        if (dos.isNotEmpty()) {
            b.liste.addView(bolumBaslik("Fotoğraf / dosyalar (${dos.size})"))
            val dk = beyazKart(this, ust = 6)
            dos.forEach { d ->
                dk.addView(yazi("📎 ${d.s("ad")}", 14f, YM_MAVI, ust = 6).apply {
                    isClickable = true
                    setOnClickListener {
                        try {
                            // Any exception while launching a viewer, such as no app handling the
                            // URL, is caught and reported with a short message.
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(d.s("url"))))
                        } catch (_: Exception) { mesaj(this@YmOlayActivity, "Açılamadı.") }
                    }
                })
            }
            dk.addView(yazi("Dosyalar web panel oturumunuzla açılır.", 12f, YM_GRI, ust = 6))
            b.liste.addView(dk)
        }

        // İŞLEMLER — yalnız yönetici yetkiliye
        if (!o.optBoolean("yonetir")) return
        b.liste.addView(bolumBaslik("İşlem"))
        val ik = beyazKart(this, ust = 6)

        if (o.optBoolean("taslak")) {
            ik.addView(yazi("Otomatik oluşan taslak; ciddiyeti doğrulayıp onaylayın.",
                13f, YM_GRI))
            // The chosen severity is read from the group's tag when the button is tapped; the tag
            // starts as the current severity.
            val g = secimCipleri(CIDDIYET, o.s("ciddiyet"))
            ik.addView(g)
            ik.addView(dugmeSatiri(this, kucukDugme(this, "Taslağı onayla", birincil = true) {
                islemYap(mapOf("islem" to "onayla",
                    "ciddiyet" to (g.tag as? String).orEmpty()), "taslak onayı")
            }))
        } else {
            // The button is shown only until the incident is marked as handled.
            if (!o.optBoolean("ele_alindi"))
                ik.addView(dugmeSatiri(this, kucukDugme(this, "Ele aldım", birincil = true) {
                    islemYap(mapOf("islem" to "ele_al"), "ele aldım")
                }))
            ik.addView(yazi("Durum", 12f, YM_GRI, kalin = true, ust = 8))
            ik.addView(secimCipleri(OLAY_DURUM, o.s("durum")) { yeni ->
                if (yeni != o.s("durum"))
                    islemYap(mapOf("islem" to "durum", "durum" to yeni), "durum")
            })
        }
        ik.addView(yazi("Kök neden, düzeltici faaliyet ve disiplin süreci web panelinden.",
            12f, YM_GRI, ust = 8))
        b.liste.addView(ik)
    }

    /**
     * Merges the incident id with the action parameters. On a non-null result it shows
     * "Kaydedildi." and calls yukle.
     */
    private fun islemYap(p: Map<String, String>, ozet: String) {
        islem {
            val r = yaz("ym_olay_islem", mapOf("id" to id.toString()) + p, "Olay · $ozet")
            if (r != null) { mesaj(this, "Kaydedildi."); yukle() }
        }
    }
}
