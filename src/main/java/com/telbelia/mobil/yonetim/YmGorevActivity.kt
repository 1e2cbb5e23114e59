/*
 * Shows one task fetched by id: a header card with status chips, details and the status buttons
 * the server permits, then a comment list with a comment form. ciz clears and rebuilds every view
 * from a fresh fetch, and each write ends with yukle, so the screen is redrawn from the server
 * rather than patched locally. yorumTaslak and foto outlive a redraw, so a half-written comment
 * and its picked photos survive a reload. durum either saves a status at once or first opens a
 * form dialog for a note or a new date.
 */
package com.telbelia.mobil.yonetim

import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import com.telbelia.mobil.Api
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.bilgiSatiri
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

/** Görev detayı. */
class YmGorevActivity : YmTemel() {

    /**
     * Kept across redraws; set to null only after a comment is sent, so the next draw builds a
     * fresh photo area.
     */
    private var foto: FotoAlani? = null
    /**
     * Stays 0 when the intent carries no "id" extra.
     */
    private var id = 0
    /**
     * Updated on every edit so ciz can refill the comment field after rebuilding the views.
     */
    private var yorumTaslak = ""
    override val baslik = "Görev"

    override fun kur() {
        id = intent.getIntExtra("id", 0)
    }

    override suspend fun ciz() {
        val r = Api.get("ym_gorevler", mapOf("id" to id.toString()))
        val g = r.optJSONObject("gorev") ?: JSONObject()
        supportActionBar?.title = g.s("no").ifBlank { "Görev" }
        // Clearing first keeps repeated draws from stacking duplicate cards.
        b.liste.removeAllViews()

        val gorevRenk = renk(g.s("renk"))
        val rz = mutableListOf(g.s("durum_ad") to gorevRenk, g.s("tur_ad") to YM_GRI)
        if (g.optBoolean("gecikti")) rz.add("Gecikti" to YM_KIRMIZI)
        // Only "yuksek" and "acil" get an urgency chip; its label comes from YM_ACILIYET and is
        // blank if the key is not listed there.
        if (g.s("aciliyet") == "yuksek" || g.s("aciliyet") == "acil")
            rz.add(YM_ACILIYET.firstOrNull { it.first == g.s("aciliyet") }?.second.orEmpty() to
                ymAcilRenk(g.s("aciliyet")))
        val k = baslikKart(g.s("baslik"), gorevRenk, rz)
        k.addView(bilgiSatiri("Termin", if (g.s("termin").isBlank()) "—" else ymTarih(g.s("termin"))))
        k.addView(bilgiSatiri("Sorumlu", g.s("sorumlu")))
        val ek = g.optJSONArray("ek_sorumlular")
        // A missing array counts as length 0, so the row is skipped and ek!! below is reached only
        // when the array exists.
        if ((ek?.length() ?: 0) > 0)
            k.addView(bilgiSatiri("Ek sorumlular", (0 until ek!!.length()).joinToString(", ") { ek.optString(it) }))
        k.addView(bilgiSatiri("Atayan", g.s("olusturan")))
        if (g.s("kaynak").isNotBlank()) k.addView(bilgiSatiri("Kaynak", g.s("kaynak")))
        if (g.s("aciklama").isNotBlank()) k.addView(bilgiSatiri("Açıklama", g.s("aciklama")))
        if (g.s("sonuc_notu").isNotBlank()) k.addView(bilgiSatiri("Sonuç notu", g.s("sonuc_notu")))

        val iz = g.optJSONObject("izinler") ?: JSONObject()
        // Each pair is a status key sent to the server and its button label; the filter keeps only
        // keys whose flag in "izinler" is true.
        val dug = listOf("devam" to "Başladım", "tamamlandi" to "Tamamlandı", "kapandi" to "Onayla / kapat",
            "geri" to "Geri gönder", "ertelendi" to "Ertele", "acik" to "Yeniden aç", "iptal" to "İptal et")
            .filter { iz.optBoolean(it.first) }
        // devam, tamamlandi and kapandi go on a primary row, the rest on a second row; an empty
        // group adds no row.
        val ana = dug.filter { it.first in listOf("devam", "tamamlandi", "kapandi") }
            .map { (d, ad) -> kucukDugme(ad, birincil = true) { durum(g, d, ad) } }
        val diger = dug.filter { it.first !in listOf("devam", "tamamlandi", "kapandi") }
            .map { (d, ad) -> kucukDugme(ad, false) { durum(g, d, ad) } }
        if (ana.isNotEmpty()) k.addView(dugmeSatiri(*ana.toTypedArray()))
        if (diger.isNotEmpty()) k.addView(dugmeSatiri(*diger.toTypedArray()))
        b.liste.addView(k)

        b.liste.addView(bolumBaslik("Yorumlar"))
        val yk = beyazKart(8)
        val yl = nesneler(g.optJSONArray("yorumlar"))
        if (yl.isEmpty()) yk.addView(yazi("Henüz yorum yok.", 13f, YM_GRI))
        yl.forEachIndexed { i, y ->
            if (i > 0) yk.addView(ayirici())
            yk.addView(yazi("${y.s("ad")} · ${y.s("zaman")}", 12f, YM_GRI, true))
            yk.addView(yazi(y.s("metin"), 14f, YM_LACIVERT, ust = 2))
            if (y.s("dosya").isNotBlank())
                yk.addView(dugmeSatiri(kucukDugme("Ek dosyayı aç", false) { ymRotaAc(this, "", y.s("dosya")) }))
        }
        val (mk, me) = girisAlani("Yorum yaz", yorumTaslak, satir = 2)
        me.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { yorumTaslak = s?.toString().orEmpty() }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })
        yk.addView(mk)
        // The same photo area is reused across redraws; its view is detached from the old parent
        // first because a view that has a parent cannot be added to another.
        val alani = foto ?: FotoAlani(1, "Fotoğraf ekle").also { foto = it }
        (alani.gorunum.parent as? ViewGroup)?.removeView(alani.gorunum)
        yk.addView(alani.gorunum)
        yk.addView(dugmeSatiri(kucukDugme("Yorumu gönder", birincil = true) {
            val metin = me.text.toString().trim()
            // A comment needs text or at least one photo; whitespace alone with no photos is
            // refused.
            if (metin.isEmpty() && alani.dosyalar.isEmpty()) { mesaj("Yorum yazın."); return@kucukDugme }
            islem {
                val sonuc = yaz("ym_gorev_yorum", mapOf("id" to id.toString(), "metin" to metin),
                    g.s("no") + " yorum", dosyalar = alani.liste("dosya"))
                // The draft and photos are cleared even when sonuc is null; only the success
                // message depends on it.
                yorumTaslak = ""
                alani.dosyalar.clear()
                foto = null
                if (sonuc != null) mesaj("Yorum eklendi.")
                yukle()
            }
        }))
        b.liste.addView(yk)
    }

    /** Durum değişikliği; gerekirse not (ve ertelemede yeni termin) formu açar. */
    private fun durum(g: JSONObject, d: String, ad: String) {
        val gonder = { p: Map<String, String>, kapat: (() -> Unit)? ->
            islem {
                val sonuc = yaz("ym_gorev_durum", mapOf("id" to id.toString(), "durum" to d) + p,
                    "${g.s("no")} · $ad")
                // kapat runs after the save whether or not it returned a result; a null result
                // only skips the message.
                kapat?.invoke()
                sonuc?.let { mesaj(it.s("mesaj").ifBlank { "Kaydedildi." }) }
                yukle()
            }
        }
        // devam and acik save at once, with no form and no extra fields.
        if (d == "devam" || d == "acik") { gonder(emptyMap(), null); return }
        // These three statuses require a note; for the others it is optional.
        val notZ = d in listOf("ertelendi", "geri", "iptal")
        val f = form()
        val tarih = if (d == "ertelendi") {
            val t = g.s("termin").take(10)
            // The old termin's first 10 characters are the default if ymGunFark gives a value
            // above 0 for them; otherwise, including when it returns null, ymBugun(1) is used.
            tarihAlani("Yeni termin", if ((ymGunFark(t) ?: 0) > 0) t else ymBugun(1), ymBugun())
        } else null
        tarih?.let { f.addView(it.first) }
        val (nk, ne) = girisAlani(if (notZ) "Gerekçe / not (zorunlu)" else "Not (isteğe bağlı)", satir = 2)
        f.addView(nk)
        if (d == "tamamlandi") f.addView(yazi("Görev onay gerektiriyorsa atayana onaya gider.", 12f, YM_GRI, ust = 6))
        formPencere(ad, f, ad) { kapat ->
            val not = ne.text.toString().trim()
            // Returning before gonder means nothing is saved and kapat is not invoked.
            if (notZ && not.isEmpty()) { mesaj("Gerekçe yazın."); return@formPencere }
            // "not" is always sent, even when empty; "termin" is added only when postponing, taken
            // from the date field's current text.
            gonder(mapOf("not" to not) + (tarih?.let { mapOf("termin" to it.second.text.toString()) }
                ?: emptyMap()), kapat)
        }
    }

}
