/*
 * Loads one activity report, chosen by the "id" intent extra, and rebuilds the detail screen from
 * the response. ciz clears b.liste and puts the report's user in the summary line. It then builds
 * one header card with badges, text fields, projects, extra fields and file buttons, and appends
 * it. Optional "Okuyanlar" and "Yorumlar" cards follow the header card. Readers come from the
 * report object, while comments come from the top level of the response.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import com.telbelia.mobil.Api
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bilgiSatiri
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

/**
 * YM / faaliyet / detay — rapor bilgileri, faaliyet alanlari, dosyalar, okuyanlar, yorumlar.
 */
class YmFaaliyetDetayActivity : YmTemel() {
    override val baslik = "Faaliyet raporu"

    override suspend fun ciz() {
        val id = intent.getIntExtra("id", 0)
        // A missing id extra is sent as "0".
        val d = Api.get("ym_faaliyet_detay", mapOf("id" to id.toString()))
        // A missing "rapor" object falls back to an empty JSONObject, so the lookups below read
        // from an empty object instead of null.
        val r = d.optJSONObject("rapor") ?: JSONObject()
        // Clearing first means a repeated ciz call replaces the rows rather than duplicating them.
        b.liste.removeAllViews()
        b.ozet.text = r.s("kullanici")

        // The status badge is green only when durum is "gonderildi" and grey otherwise. Badges are
        // added in this order: status, urgent, late, send time.
        val rozetler = mutableListOf(
            r.s("durum_ad") to if (r.s("durum") == "gonderildi") YM_YESIL else YM_GRI,
        )
        if (r.optBoolean("acil")) rozetler += "AC\u0130L" to YM_KIRMIZI
        if (r.optBoolean("gec_tarihli")) rozetler += "Ge\u00e7 tarihli" to YM_TURUNCU
        if (r.s("gonderim").isNotBlank()) rozetler += ymTarih(r.s("gonderim")) to YM_GRI

        // The header colour is red for urgent reports and a fixed teal otherwise.
        val kart = baslikKart(ymTarih(r.s("tarih")),
            if (r.optBoolean("acil")) YM_KIRMIZI else Color.parseColor("#0F766E"), rozetler)
        if (r.optBoolean("acil") && r.s("acil_aciklama").isNotBlank()) {
            kart.addView(yazi("\u26a0 ${r.s("acil_aciklama")}", 14f, YM_KIRMIZI, true, 8))
        }
        // ana faaliyet metinleri
        val alanlar = listOf("yapilan" to "Bug\u00fcn yap\u0131lanlar", "yarin" to "Yar\u0131n yap\u0131lacaklar",
            "musteriler" to "G\u00f6r\u00fc\u015f\u00fclen m\u00fc\u015fteriler", "sorunlar" to "Sorunlar",
            "ihtiyaclar" to "\u0130htiya\u00e7lar / talepler")
        for ((anahtar, etiket) in alanlar) {
            // Only non-blank fields get a row, in the order of alanlar.
            if (r.s(anahtar).isNotBlank()) kart.addView(bilgiSatiri(this, etiket, r.s(anahtar)))
        }
        val projeler = r.optJSONArray("projeler").nesneler()
        if (projeler.isNotEmpty()) kart.addView(bilgiSatiri(this, "Projeler", projeler.joinToString(", ") { it.s("ad") }))
        // ek alanlar — anahtar adini etiket yap
        r.optJSONObject("ek")?.let { ek ->
            val it = ek.keys()
            while (it.hasNext()) {
                val k = it.next()
                val v = ek.s(k)
                // Each key becomes a label with underscores turned into spaces, so "arac_var"
                // becomes "arac var". A value of "1" shows Evet, "0" shows Hayır, and any other
                // value is shown as is. Blank values are skipped.
                if (v.isNotBlank()) kart.addView(bilgiSatiri(this, k.replace('_', ' '), if (v == "1") "Evet" else if (v == "0") "Hay\u0131r" else v))
            }
        }
        // dosyalar
        for (dosya in r.optJSONArray("dosyalar").nesneler()) {
            kart.addView(dugmeSatiri(this, kucukDugme(this, "\ud83d\udcce ${dosya.s("ad")}", false) {
                // Each button opens the file's url through ymRotaAc, with an empty first argument.
                ymRotaAc(this, "", dosya.s("url"))
            }))
        }
        b.liste.addView(kart)

        val okuyanlar = r.optJSONArray("okundu").nesneler()
        if (okuyanlar.isNotEmpty()) {
            b.liste.addView(bolumBaslik("Okuyanlar"))
            b.liste.addView(
                beyazKart(this, 6).apply {
                    for (k in okuyanlar) addView(
                        this@YmFaaliyetDetayActivity.yazi(
                            "${k.s("kullanici")}  \u00b7  ${ymTarih(k.s("zaman"))}", 13.5f, YM_LACIVERT, ust = 4)
                    )
                },
            )
        }
        // Comments are read from the top-level response d, not from the report r.
        val yorumlar = d.optJSONArray("yorumlar").nesneler()
        if (yorumlar.isNotEmpty()) {
            b.liste.addView(bolumBaslik("Yorumlar"))
            b.liste.addView(
                beyazKart(this, 6).apply {
                    yorumlar.forEachIndexed { i, y ->
                        if (i > 0) addView(ayirici(this@YmFaaliyetDetayActivity))
                        addView(this@YmFaaliyetDetayActivity.yazi(
                            "${y.s("kullanici")} \u00b7 ${y.s("zaman")}", 12f, YM_GRI, kalin = true))
                        addView(this@YmFaaliyetDetayActivity.yazi(y.s("metin"), 14f, YM_LACIVERT, ust = 2))
                    }
                },
            )
        }
    }
}
