/*
 * Daily activity report screen with three tabs picked by a segment control: writing the report for
 * a chosen day, the user's own past reports, and the team's status for a day. ciz clears the list
 * and dispatches on sekme, and every tab or date change updates sekme or tarih before calling
 * yukle to redraw. The writing tab builds its form from the server's template, registers each
 * required field as a label paired with a check closure, and kaydet gathers fields, chips and
 * extra fields into one string map sent to ym_faaliyet_kaydet with optional photos. Rows in the
 * history and team tabs open YmFaaliyetDetayActivity with the report id.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

// ── Faaliyet ──────────
private val FDURUM = mapOf("verdi" to ("Verdi" to YM_YESIL), "gec" to ("Geç verdi" to YM_TURUNCU),
    "taslak" to ("Taslak" to Color.parseColor("#64748B")), "vermedi" to ("Vermedi" to YM_KIRMIZI),
    "bugun" to ("Gün bitmedi" to YM_MAVI), "izinli" to ("İzinli" to YM_MOR), "tatil" to ("Rapor günü değil" to Color.parseColor("#94A3B8")))

// t'nin başındaki yyyy-AA-gg tarihini n gün kaydırır; tarih yoksa t'yi aynen döndürür.
fun ymKaydir(t: String, n: Int): String {
    // The date must be at the very start of t; text after it is ignored and dropped from the
    // result.
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(t) ?: return t
    // clear() resets the time fields so only the date counts, and months are zero-based, hence the
    // -1; Calendar rolls over month and year ends, so the last day of a month plus one gives the
    // first of the next.
    val c = Calendar.getInstance().apply { clear(); set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt()); add(Calendar.DATE, n) }
    // Locale.US keeps the digits ASCII whatever the device language is.
    return "%04d-%02d-%02d".format(Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))
}

/**
 * Faaliyet raporu
 *  - "Rapor yaz"  : ym_faaliyet_bugun  → şablon formu + taslak/gönder + fotoğraf
 *  - "Geçmişim"   : ym_faaliyetler
 *  - "Ekibim"     : ym_faaliyet_ekip   → günlük ekip durumu + gün gün gezinme
 */
class YmFaaliyetActivity : YmTemel() {

    override val baslik = "Faaliyet raporu"
    override val otomatikYenile = false

    /**
     * Holds yaz, gecmis or ekip; any other value draws the writing tab.
     */
    private var sekme = "yaz"
    /**
     * Shared by the writing and team tabs; it is compared as a string against ymBugun(), which
     * orders correctly only for zero-padded year-month-day text like the text ymKaydir produces.
     */
    private var tarih = ymBugun()

    override fun kur() {
        // Calling kur again hands the new sekme to segment before yukle redraws.
        segment(
            listOf("yaz" to "Rapor yaz", "gecmis" to "Geçmişim", "ekip" to "Ekibim"),
            sekme
        ) { sekme = it; kur(); yukle() }
    }

    // Rapor yazma sekmesi dışında geri dönüşte liste yenilenir.
    override fun onRestart() {
        super.onRestart()
        // The writing tab is not reloaded, because a reload rebuilds the form and would discard
        // input typed before leaving.
        if (sekme != "yaz") yukle()
    }

    override suspend fun ciz() {
        b.liste.removeAllViews()
        when (sekme) {
            "gecmis" -> gecmis()
            "ekip" -> ekip()
            else -> raporYaz()
        }
    }

    // ---------------------------------------------------------------- geçmiş

    private fun raporSatir(r: JSONObject): View {
        // Only the status gonderildi counts as sent; every other status gets the slate colour.
        val gon = r.s("durum") == "gonderildi"
        val etiketler = mutableListOf(
            r.s("durum_ad") to if (gon) YM_YESIL else Color.parseColor("#64748B")
        )
        if (r.optBoolean("acil")) etiketler.add("ACİL" to YM_KIRMIZI)
        if (r.optBoolean("gec_tarihli")) etiketler.add("Geç tarihli" to YM_TURUNCU)
        // The author's name is appended only while the team tab is active.
        val baslik = ymTarih(r.s("tarih")) +
            if (r.s("kullanici").isNotBlank() && sekme == "ekip")
                " · " + r.s("kullanici") else ""
        return satir(
            baslik, r.s("ozet").ifBlank { "—" },
            if (r.optBoolean("acil")) YM_KIRMIZI else if (gon) YM_YESIL else YM_GRI,
            etiketler
        ) {
            startActivity(
                Intent(this, YmFaaliyetDetayActivity::class.java)
                    .putExtra("id", r.optInt("id"))
            )
        }
    }

    private suspend fun gecmis() {
        val d = Api.get("ym_faaliyetler")
        val liste = nesneler(d.optJSONArray("raporlar"))
        b.ozet.text = "${liste.size} rapor"
        liste.forEach { b.liste.addView(raporSatir(it)) }
        if (liste.isEmpty()) bos("Henüz raporunuz yok.")
    }

    // ----------------------------------------------------------------- ekip

    private suspend fun ekip() {
        val d = try {
            Api.get("ym_faaliyet_ekip", mapOf("tarih" to tarih))
        } catch (hata: ApiHata) {
            // A 403 shows an empty-state message and ends the tab; any other error goes up to the
            // caller.
            if (hata.kod == 403) { bos("Ekip raporlarını görme kapsamınız yok."); return }
            throw hata
        }
        // A missing ozet object makes every counter read 0.
        val o = d.optJSONObject("ozet") ?: JSONObject()
        b.ozet.text = "${ymTarih(d.s("tarih"))} · beklenen ${o.optInt("beklenen")} · " +
            "verdi ${o.optInt("verdi")} · acil ${o.optInt("acil")} · izinli ${o.optInt("izinli")}"

        // Gün gün gezinme; bugünden ileri gidilmez
        b.liste.addView(dugmeSatiri(
            kucukDugme("‹ Önceki gün", false) {
                // Going back has no lower limit.
                tarih = ymKaydir(tarih, -1); yukle()
            },
            kucukDugme("Sonraki gün ›", false) {
                // Going forward stops at today; taps on today do nothing.
                if (tarih < ymBugun()) { tarih = ymKaydir(tarih, 1); yukle() }
            }
        ))

        val liste = nesneler(d.optJSONArray("ekip"))
        liste.forEach { x ->
            val durum = FDURUM[x.s("durum")]
                ?: (x.s("durum") to YM_GRI)
            val rapor = x.optJSONObject("rapor")
            val etiketler = mutableListOf(durum)
            if (rapor != null && rapor.optBoolean("acil")) etiketler.add("ACİL" to YM_KIRMIZI)
            // Only members who have a report get a clickable row.
            val tikla: (() -> Unit)? = if (rapor != null) ({
                startActivity(
                    Intent(this, YmFaaliyetDetayActivity::class.java)
                        .putExtra("id", rapor.optInt("id"))
                )
            }) else null
            b.liste.addView(satir(
                x.s("kullanici"),
                rapor?.s("ozet").orEmpty(),
                if (rapor != null && rapor.optBoolean("acil")) YM_KIRMIZI else durum.second,
                etiketler,
                tikla
            ))
        }
        if (liste.isEmpty()) bos("Ekibinizde rapor vermesi beklenen kişi yok.")
    }

    // ------------------------------------------------------------- rapor yaz

    private suspend fun raporYaz() {
        val d = Api.get("ym_faaliyet_bugun", mapOf("tarih" to tarih))
        val sablon = d.optJSONObject("sablon") ?: JSONObject()
        val rapor = d.optJSONObject("rapor") ?: JSONObject()
        val projeler = nesneler(d.optJSONArray("projeler"))
        val gonderildi = rapor.s("durum") == "gonderildi"

        b.ozet.text = ymTarih(tarih) +
            if (sablon.s("ad").isNotBlank()) " · " + sablon.s("ad") else ""

        // Tarih seçimi: bugün ve önceki iki gün
        b.liste.addView(dugmeSatiri(*listOf(0, -1, -2).map { g ->
            val t = ymBugun(g)
            kucukDugme(
                when (g) { 0 -> "Bugün"; -1 -> "Dün"; else -> ymTarih(t).take(5) },
                t == tarih
            ) { tarih = t; yukle() }
        }.toTypedArray()))

        // The status card appears only when a saved report exists, that is when its id is above 0.
        if (rapor.optInt("id") > 0) {
            b.liste.addView(beyazKart(6).apply {
                addView(yazi(
                    if (gonderildi) "✓ Bu rapor gönderildi" +
                        (if (rapor.s("gonderim").isNotBlank())
                            " (${ymTarih(rapor.s("gonderim"))})" else "") +
                        ". Değişiklik için yeniden gönderin."
                    else "Taslak kayıtlı — göndermeyi unutmayın.",
                    13.5f, if (gonderildi) YM_MAVI else YM_TURUNCU, true
                ))
                val okuyan = nesneler(rapor.optJSONArray("okundu"))
                if (okuyan.isNotEmpty()) addView(yazi(
                    "Okuyan: " + okuyan.joinToString(", ") { it.s("kullanici") },
                    12.5f, YM_GRI, ust = 4))
            })
        }

        // Formu kur
        val k = beyazKart(8)
        // Maps each template field code to its input; kaydet reads them under the same codes.
        val alanlar = mutableMapOf<String, com.google.android.material.textfield.TextInputEditText>()
        var projeGrup: ChipGroup? = null
        // Each required field pairs its label with a closure run at send time, so it checks the
        // current input and not the value loaded from the server.
        val zorunlu = mutableListOf<Pair<String, () -> Boolean>>()

        nesneler(sablon.optJSONArray("alanlar")).forEach { a ->
            val etiket = a.s("etiket") + if (a.optBoolean("zorunlu")) " *" else ""
            // The field code projeler becomes a chip group of projects instead of a text input.
            if (a.s("kod") == "projeler") {
                k.addView(yazi(etiket, 12f, YM_GRI, true, 10))
                val secili = nesneler(rapor.optJSONArray("projeler")).map { it.optInt("id") }.toSet()
                val grup = ChipGroup(this)
                projeler.forEach { p ->
                    grup.addView(Chip(this).apply {
                        id = View.generateViewId()
                        text = p.s("ad")
                        // The tag holds the project id that kaydet sends.
                        tag = p.optInt("id")
                        isCheckable = true
                        // Projects already saved in the report start out checked.
                        isChecked = p.optInt("id") in secili
                    })
                }
                if (projeler.isEmpty()) k.addView(yazi("Proje yok.", 13f, YM_GRI))
                // If the template lists projeler more than once, the last group built is the one
                // kaydet reads.
                k.addView(grup); projeGrup = grup
                if (a.optBoolean("zorunlu")) zorunlu.add(
                    a.s("etiket") to {
                        (0 until grup.childCount).any { (grup.getChildAt(it) as Chip).isChecked }
                    })
            } else {
                // Other fields are prefilled from the report's value under the same code.
                val (tk, te) = girisAlani(etiket, rapor.s(a.s("kod")), satir = 3)
                k.addView(tk); alanlar[a.s("kod")] = te
                if (a.optBoolean("zorunlu")) zorunlu.add(a.s("etiket") to { te.text.toString().isNotBlank() })
            }
        }

        // Ek alanlar (evet-hayır / sayı / uzun metin)
        val ekR = rapor.optJSONObject("ek") ?: JSONObject()
        val ekAlanlar = mutableMapOf<String, com.google.android.material.textfield.TextInputEditText>()
        val evetKodlar = mutableSetOf<String>()
        nesneler(sablon.optJSONArray("ek_alanlar")).forEach { a ->
            val etiket = a.s("etiket") + if (a.optBoolean("zorunlu")) " *" else ""
            // Saved values for extra fields come from the report's ek object.
            val deger = ekR.s(a.s("kod"))
            val (tk, te) = when (a.s("tip")) {
                "evet" -> secimAlani(etiket,
                    listOf("" to "—", "1" to "Evet", "0" to "Hayır"), deger)
                "sayi" -> girisAlani(etiket, deger, true)
                "uzun" -> girisAlani(etiket, deger, satir = 3)
                else -> girisAlani(etiket, deger)
            }
            // Yes-no fields are read with secim rather than their text, both in the required check
            // and in kaydet.
            if (a.s("tip") == "evet") evetKodlar.add(a.s("kod"))
            k.addView(tk); ekAlanlar[a.s("kod")] = te
            if (a.optBoolean("zorunlu")) zorunlu.add(a.s("etiket") to {
                ((if (a.s("tip") == "evet") secim(te) else te.text.toString()).isNotBlank())
            })
        }

        // Acil
        val acil = com.google.android.material.checkbox.MaterialCheckBox(this).apply {
            text = "ACİL — amir zinciri ve yöneticilere hemen iletilsin"
            isChecked = rapor.optBoolean("acil")
            setTextColor(YM_KIRMIZI)
        }
        val (aak, aae) = girisAlani("Acil konu (zorunlu)", rapor.s("acil_aciklama"), satir = 2)
        // The explanation field is shown only while ACİL is checked, and the listener keeps it in
        // step.
        aak.visibility = if (acil.isChecked) View.VISIBLE else View.GONE
        acil.setOnCheckedChangeListener { _, on -> aak.visibility = if (on) View.VISIBLE else View.GONE }
        k.addView(acil); k.addView(aak)

        // Foto (isteğe bağlı) + mevcut dosyalar
        k.addView(yazi("Fotoğraf (isteğe bağlı)", 12f, YM_GRI, true, 10))
        // Photos chosen here are attached under the name foto when kaydet sends.
        val fa = FotoAlani(1); k.addView(fa.gorunum)
        val dos = nesneler(rapor.optJSONArray("dosyalar"))
        if (dos.isNotEmpty()) k.addView(yazi(
            "Ekli: " + dos.joinToString(", ") { it.s("ad") }, 12f, YM_GRI, ust = 4))
        b.liste.addView(k)

        // Kaydet / gönder
        fun kaydet(gonder: Boolean) {
            // Every value is a string; gonder is 1 for sending and 0 for a draft.
            val p = mutableMapOf(
                "tarih" to tarih,
                "gonder" to if (gonder) "1" else "0",
                "acil" to if (acil.isChecked) "1" else "0",
                "acil_aciklama" to aae.text.toString().trim()
            )
            alanlar.forEach { (k, e) -> p[k] = e.text.toString().trim() }
            // Yalnız seçili projelerin kimlikleri gönderilir
            projeGrup?.let { g ->
                p["projeler"] = (0 until g.childCount).mapNotNull { i ->
                    (g.getChildAt(i) as? Chip)?.takeIf { it.isChecked }?.tag?.toString()
                }.joinToString(",")
            }
            if (ekAlanlar.isNotEmpty()) {
                val ek = JSONObject()
                ekAlanlar.forEach { (kod, te) ->
                    ek.put(kod, if (kod in evetKodlar) secim(te) else te.text.toString().trim())
                }
                // All extra fields travel as one JSON string under the ek key.
                p["ek"] = ek.toString()
            }
            // Required fields are checked only when sending; draft saves skip the check.
            val eksik = if (gonder) zorunlu.filter { !it.second() }.map { it.first } else emptyList()
            // The urgent-topic check applies to drafts too and runs before the missing-fields
            // message.
            if (acil.isChecked && p["acil_aciklama"].isNullOrBlank()) {
                mesaj("ACİL işaretli raporda acil konuyu yazın."); return
            }
            if (eksik.isNotEmpty()) {
                mesaj("Doldurulması gereken: " + eksik.joinToString(", "))
                return
            }
            islem {
                val r = yaz(
                    "ym_faaliyet_kaydet", p,
                    "Faaliyet raporu " + ymTarih(tarih), dosyalar = fa.liste("foto")
                )
                // Only a non-null result confirms success, shows the message and reloads.
                if (r != null) {
                    mesaj(if (gonder) "Rapor gönderildi." else "Taslak kaydedildi.")
                    yukle()
                }
            }
        }
        b.liste.addView(dugmeSatiri(
            kucukDugme("Taslak kaydet", false) { kaydet(false) },
            kucukDugme(if (gonderildi) "Yeniden gönder" else "Gönder", true) { kaydet(true) }
        ))
    }
}
