/*
 * Builds an incident report form and submits it. ciz loads project choices through projeler and
 * fills one card with these fields: severity, type, time, optional project, place, description,
 * people, legal-flag chips, injury detail, record number, a location status line and a photo area.
 * It then adds the submit button and starts konumBul. konumBul writes the latest fix into konum,
 * which the submit handler reads when it builds the request map. The map and the photos go to yaz
 * under "ym_olay_bildir". A non-null response shows a summary and opens YmOlayActivity for the new
 * record, and the screen finishes after yaz returns.
 */
package com.telbelia.mobil.yonetim

import android.location.Location
import android.view.View
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.tarihSaatSec
import com.telbelia.mobil.yazi
import java.util.Locale

/** Yeni olay bildir: tür ve ciddiyet seçimi, otomatik konum, yasal
 *  bayraklar, foto ekleri. Gönder → ym_olay_bildir çağrılır. */
class YmOlayBildirActivity : YmTemel() {

    override val baslik = "Olay bildir"
    override val otomatikYenile = false

    /**
     * Holds the value last passed to konumAl's callback; while it is null, the request carries no
     * lat or lng keys.
     */
    private var konum: Location? = null
    private var konumYazi: TextView? = null

    override suspend fun ciz() {
        b.liste.removeAllViews()
        val prj = projeler()
        val k = beyazKart(6)

        // Ciddiyet
        k.addView(yazi("Ciddiyet", 12f, YM_GRI, kalin = true))
        // The chosen severity code is read back from cg.tag at submit, and "orta" is used if that
        // tag is not a String.
        val cg = secimCipleri(CIDDIYET, "orta")
        k.addView(cg)

        // Tür (hızlı seçim listesi)
        val (tk, te) = secimAlani("Olay türü", OLAY_TUR, "diger")
        // Zaman: varsayılan şimdi; her an düzenlenebilir (tarih-saat seçici).
        val simdi = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .format(java.util.Date())
        val (zk, ze) = girisAlani("Olay zamanı", simdi)
        // Not focusable, so the text cannot be typed; a tap opens the date-time picker seeded with
        // the current text, and the picked value replaces it.
        ze.isFocusable = false
        ze.setOnClickListener { tarihSaatSec(ze.text.toString()) { ze.setText(it) } }
        // Proje (boş = projesiz)
        val (pk, pe) = secimAlani(
            "Proje (isteğe bağlı)",
            listOf("" to "—") + prj, ""
        )
        // Yer, özet, kişiler
        val (yk, ye) = girisAlani("Yer (ör. B otopark)")
        val (ak, ae) = girisAlani("Ne oldu? (zorunlu)", satir = 3)
        val (kk, ke) = girisAlani("İlgili kişiler / tanıklar")
        tk.also { k.addView(it); k.addView(zk) }
        // The project field appears only when projeler returned entries; otherwise pe keeps its
        // initial "" selection and proje_id is sent with that value.
        if (prj.isNotEmpty()) k.addView(pk)
        k.addView(yk); k.addView(ak); k.addView(kk)
        // Yasal bayraklar
        k.addView(yazi("Olay sırasında", 12f, YM_GRI, kalin = true, ust = 10))
        val bayrak = com.google.android.material.chip.ChipGroup(this)
        (listOf(
            "yaralanma" to "Yaralanma var", "polis" to "Polis",
            "ambulans" to "Ambulans", "itfaiye" to "İtfaiye",
            "sigorta" to "Sigorta bildirimi"
        )).forEach { (kod, ad) ->
            val chip = com.google.android.material.chip.Chip(this).apply {
                id = View.generateViewId()
                // The tag carries the flag code that becomes a request key at submit.
                text = ad; tag = kod; isCheckable = true
            }
            bayrak.addView(chip)
        }
        k.addView(bayrak)
        // Yaralanma ayrıntısı yalnızca yaralanma işaretliyse gönderilir.
        val (ydk, yde) = girisAlani("Yaralanma ayrıntısı")
        val (nk, ne) = girisAlani("Tutanak no")
        k.addView(ydk); k.addView(nk)
        val uyari = yazi(
            "İş kazasında yasal bildirim süresini (SGK) kontrol edin.",
            13f, YM_TURUNCU, kalin = true, ust = 8
        ).apply { visibility = View.GONE }
        k.addView(uyari)
        te.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Re-evaluated on every type change, so the warning shows only while the selected
                // code is "is_kazasi".
                uyari.visibility = if (secim(te) == "is_kazasi") View.VISIBLE else View.GONE
            }
        })
        // Konum durumu
        konumYazi = yazi("Konum alınıyor…", 13f, YM_GRI, kalin = true, ust = 10).apply {
            // Tapping the status line retries the lookup after a failure.
            setOnClickListener { konumBul() }
        }
        k.addView(konumYazi)
        // Fotoğraflar
        k.addView(yazi("Fotoğraflar (en çok 10)", 12f, YM_GRI, kalin = true, ust = 10))
        val fa = FotoAlani(enCok = 10)
        k.addView(fa.gorunum)
        b.liste.addView(k)

        b.liste.addView(
            dugmeSatiri(
                kucukDugme("Olayı bildir", birincil = true) {
                    val anl = ae.text.toString().trim()
                    // The description is checked after trimming: " ok " becomes 2 characters, so
                    // the message shows and nothing is sent.
                    if (anl.length < 3) { mesaj("Olayı kısaca anlatın."); return@kucukDugme }
                    val p = mutableMapOf(
                        "tur" to secim(te),
                        "ciddiyet" to (cg.tag as? String ?: "orta"),
                        "olay_zamani" to ze.text.toString(),
                        "proje_id" to secim(pe),
                        "yer" to ye.text.toString().trim(),
                        "anlatim" to anl,
                        "kisiler" to ke.text.toString().trim(),
                        "tutanak_no" to ne.text.toString().trim()
                    )
                    // Each checked chip adds its tag as a key with value "1"; unchecked flags are
                    // left out of the map entirely.
                    for (i in 0 until bayrak.childCount) {
                        (bayrak.getChildAt(i) as? com.google.android.material.chip.Chip)
                            ?.takeIf { it.isChecked }?.let { p[it.tag as String] = "1" }
                    }
                    // Injury detail is sent only when the yaralanma chip is checked, even if the
                    // field has text.
                    if (p["yaralanma"] == "1") p["yaralanma_detay"] = yde.text.toString().trim()
                    konum?.let {
                        // Locale.US forces a dot as the decimal separator, and seven decimals pad
                        // the value, so 41.0082 is sent as "41.0082000".
                        p["lat"] = "%.7f".format(Locale.US, it.latitude)
                        p["lng"] = "%.7f".format(Locale.US, it.longitude)
                    }
                    islem {
                        val r = yaz(
                            "ym_olay_bildir", p, "Olay bildirimi",
                            dosyalar = fa.liste("foto[]")
                        )
                        if (r != null) {
                            val o = r.optJSONObject("olay")
                            // Falls back to the word "Olay" when the response has no olay object.
                            val no = o?.let { it.s("no") } ?: "Olay"
                            // With two photos and a warning, the text is the record number, then "
                            // bildirildi. 2 fotoğraf eklendi.", then the warning on a new line.
                            mesaj(
                                no + " bildirildi." +
                                    (if (r.optInt("foto") > 0) " " + r.optInt("foto") + " fotoğraf eklendi." else "") +
                                    (if (r.s("uyari").isNotBlank()) "\n" + r.s("uyari") else "")
                            )
                            // The detail screen opens only when an olay object came back, and gets
                            // its id (optInt gives 0 if the id is absent).
                            if (o != null) startActivity(
                                android.content.Intent(this, YmOlayActivity::class.java)
                                    .putExtra("id", o.optInt("id"))
                            )
                        }
                        // Runs whether or not yaz returned a result, so a null response also
                        // closes the form.
                        finish()
                    }
                }
            )
        )
        konumBul()
    }

    private fun konumBul() {
        konumYazi?.text = "Konum alınıyor…"
        // The label is reset before each lookup, and the callback always overwrites konum, so a
        // failed retry discards an earlier fix.
        konumAl { loc ->
            konum = loc
            konumYazi?.apply {
                // The accuracy in metres is truncated, not rounded, by toInt.
                text = if (loc != null) "✓ Konum alındı (±${loc.accuracy.toInt()} m)"
                else "Konum alınamadı — dokunup yeniden deneyin"
                setTextColor(if (loc != null) YM_YESIL else YM_TURUNCU)
            }
        }
    }

    /** Proje listesi: önce ziyaret planından, olmazsa günün faaliyetinden.
     *  Modül yoksa ya da hata olursa boş döner. */
    private suspend fun projeler(): List<Pair<String, String>> {
        try {
            // A successful visit-plan response is returned even if its list is empty. Any error
            // (also no connection) or a missing module falls through to the daily-activity source.
            if (YmKutu.var_("ym_ziyaret")) {
                val a = Api.get("ym_ziyaret_planim")
                // Each project object becomes an (id text, name) pair; a missing id turns into "0"
                // through optInt.
                return a.optJSONArray("projeler").nesneler().map {
                    it.optInt("id").toString() to it.s("ad")
                }
            }
        } catch (_: Exception) {}
        try {
            if (YmKutu.var_("ym_faaliyet")) {
                val a = Api.get("ym_faaliyet_bugun")
                return a.optJSONArray("projeler").nesneler().map {
                    it.optInt("id").toString() to it.s("ad")
                }
            }
        } catch (_: Exception) {}
        return emptyList()
    }
}
