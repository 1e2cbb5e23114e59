/*
 * Shows one meeting, fetched by id from the ym_toplantilar endpoint, as a stack of cards: a header
 * with status and details, the user's attendance answer, minutes, agenda, decisions and
 * participants. kur must run before ciz, because ciz sends the id that kur reads from the intent.
 * ciz clears b.liste and rebuilds every card from a single response, so each write action (sending
 * an answer, marking the minutes read) ends by calling yukle. The YANIT map turns answer codes
 * into labels and colours for both the answer line and the participant list.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import com.telbelia.mobil.Api
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bilgiSatiri
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

// ------------------------------------------------------------------ toplantı detay

/** Toplantı detayı: durum, yer, gündem, alınan kararlar, katılım yanıtı, tutanak. */
class YmToplantiActivity : YmTemel() {

    override val baslik = "Toplantı"
    /**
     * Stays 0 when the intent carries no "id" extra, and is then sent to the server as "0".
     */
    private var id = 0

    override fun kur() {
        id = intent.getIntExtra("id", 0)
    }

    override suspend fun ciz() {
        val v = Api.get("ym_toplantilar", mapOf("id" to id.toString()))
        // A missing "toplanti" object becomes an empty JSONObject, so every field read below falls
        // through to its blank default instead of failing.
        val t = v.optJSONObject("toplanti") ?: JSONObject()
        supportActionBar?.title = t.s("no").ifBlank { "Toplantı" }
        // Clearing first keeps repeated calls from stacking a second copy of the cards.
        b.liste.removeAllViews()

        // Only "yapildi" and "iptal" get their own colour; any other status, including a blank
        // one, is drawn blue.
        val durumRenk = when (t.s("durum")) {
            "yapildi" -> YM_YESIL; "iptal" -> YM_GRI; else -> YM_MAVI
        }
        val k = baslikKart(t.s("konu"), Color.parseColor("#0891B2"), listOf(
            t.s("durum_ad") to durumRenk, t.s("tur_ad") to YM_GRI,
        ))
        // Zaman is always shown, while the rows below appear only when their field is non-blank.
        k.addView(bilgiSatiri(this, "Zaman", t.s("zaman")))
        if (t.s("yer").isNotBlank()) k.addView(bilgiSatiri(this, "Yer", t.s("yer")))
        if (t.s("duzenleyen").isNotBlank()) k.addView(bilgiSatiri(this, "Düzenleyen", t.s("duzenleyen")))
        if (t.s("aciklama").isNotBlank()) k.addView(bilgiSatiri(this, "Açıklama", t.s("aciklama")))

        // Toplantı bağlantısı dışarıdaki bir uygulamada açılır.
        if (t.s("link").isNotBlank()) {
            k.addView(dugmeSatiri(this, kucukDugme(this, "Toplantı bağlantısını aç", false) {
                try {
                    // Any exception from parsing the link or starting the view intent, such as no
                    // installed app handling the URI, becomes a short message instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(t.s("link"))))
                } catch (_: Exception) {
                    mesaj(this, "Bağlantı açılamadı.")
                }
            }))
        }

        // Katılım yanıtı — yalnız planlı toplantıda "katılacak / katılamayacak".
        if (t.s("durum") == "planli" && t.s("yanit").isNotBlank()) {
            // An answer code missing from YANIT is shown as the raw code, in grey.
            val yan = YANIT[t.s("yanit")]?.first ?: t.s("yanit")
            k.addView(yazi("Katılım yanıtınız: $yan", 13f,
                YANIT[t.s("yanit")]?.second ?: YM_GRI, kalin = true, ust = 10))
            k.addView(dugmeSatiri(this,
                kucukDugme(this, "Katılacağım", t.s("yanit") == "katilacak") {
                    yanit(t, "katilacak", "")
                },
                kucukDugme(this, "Katılamayacağım", t.s("yanit") == "katilamayacak") {
                    katilamam(t)
                }))
        }
        b.liste.addView(k)

        // Tutanak
        if (t.optBoolean("tutanak")) {
            b.liste.addView(bolumBaslik("Tutanak"))
            val tk = beyazKart(this, 8)
            tk.addView(yazi(t.s("tutanak_not").ifBlank { "Genel not yok." }, 14f,
                if (t.s("tutanak_not").isBlank()) YM_GRI else YM_LACIVERT))
            if (t.optBoolean("tutanak_okundu")) {
                tk.addView(yazi("✓ Tutanağı okudunuz.", 13f, YM_YESIL, kalin = true, ust = 10))
            } else {
                tk.addView(dugmeSatiri(this, kucukDugme(this, "Tutanağı okudum", true) {
                    islem {
                        // Only a non-null result from yaz counts as success; otherwise nothing
                        // further happens here.
                        val r = yaz("ym_toplanti_okundu", mapOf("id" to id.toString()),
                            "${t.s("no")} tutanak okundu")
                        if (r != null) {
                            mesaj(this, "Okundu olarak işaretlendi.")
                            yukle()
                        }
                    }
                }))
            }
            b.liste.addView(tk)
        }

        // Gündem
        val gun = t.optJSONArray("gundem").nesneler()
        if (gun.isNotEmpty()) {
            b.liste.addView(bolumBaslik("Gündem"))
            val gk = beyazKart(this, 8)
            // Items are numbered from 1, with a divider placed before every item except the first,
            // so three items give "1.", "2." and "3." separated by two dividers.
            gun.forEachIndexed { i, gd ->
                if (i > 0) gk.addView(ayirici(this))
                gk.addView(yazi("${i + 1}. ${gd.s("baslik")}", 14.5f, YM_LACIVERT, kalin = true))
                if (gd.s("aciklama").isNotBlank())
                    gk.addView(yazi(gd.s("aciklama"), 13f, YM_GRI, ust = 2))
                if (gd.s("not").isNotBlank())
                    gk.addView(yazi("✎ ${gd.s("not")}", 13.5f, YM_YESIL, ust = 4))
            }
            b.liste.addView(gk)
        }

        // Kararlar ve görevler
        val kar = t.optJSONArray("kararlar").nesneler()
        if (kar.isNotEmpty()) {
            b.liste.addView(bolumBaslik("Kararlar ve görevler"))
            for (g in kar) {
                b.liste.addView(satir(g.s("baslik"),
                    listOf(g.s("no"), g.s("sorumlu"),
                        ymTarih(g.s("termin"))).filter { it.isNotBlank() }.joinToString(" · "),
                    renk(g.s("renk")), listOf(g.s("durum_ad") to renk(g.s("renk")))) {
                    // The tap opens the task screen only when YmKutu.var_("ym_gorevler") is true;
                    // otherwise it does nothing.
                    if (YmKutu.var_("ym_gorevler"))
                        startActivity(Intent(this, YmGorevActivity::class.java).putExtra("id", g.optInt("id")))
                })
            }
        }

        // Katılımcılar
        val kat = t.optJSONArray("katilimcilar").nesneler()
        if (kat.isNotEmpty()) {
            b.liste.addView(bolumBaslik("Katılımcılar (${kat.size})"))
            val kk = beyazKart(this, 8)
            for (kr in kat) {
                // A present, non-null "katildi" value chooses between Katıldı and Katılmadı.
                // Otherwise the YANIT label for the participant's answer is used, and an unknown
                // answer leaves the line without a suffix.
                val katildi = if (kr.has("katildi") && !kr.isNull("katildi"))
                    if (kr.optBoolean("katildi")) "Katıldı" else "Katılmadı"
                else YANIT[kr.s("yanit")]?.first ?: ""
                kk.addView(yazi(kr.s("ad") +
                    (if (katildi.isNotBlank()) "  ·  $katildi" else ""), 14f, YM_LACIVERT, ust = 4))
            }
            b.liste.addView(kk)
        }
    }

    /**
     * Posts the answer together with its note. kapat, when given, runs after yaz returns whether
     * or not it succeeded, and the server's "mesaj" is preferred over the default text only on
     * success.
     */
    private fun yanit(t: JSONObject, y: String, not: String, kapat: (() -> Unit)? = null) {
        islem {
            val r = yaz("ym_toplanti_yanit", mapOf("id" to id.toString(), "yanit" to y, "not" to not),
                "${t.s("no")} katılım yanıtı")
            kapat?.invoke()
            if (r != null) {
                mesaj(this, r.s("mesaj").ifBlank { "Yanıtınız iletildi." })
                yukle()
            }
        }
    }

    /**
     * The note field is optional; its text is trimmed before sending, so a blank entry goes out as
     * "".
     */
    private fun katilamam(t: JSONObject) {
        val f = form()
        val (nk, ne) = girisAlani("Not (isteğe bağlı)", satir = 2)
        f.addView(nk)
        formPencere("Katılamayacağım", f, "Yanıtı gönder") { kapat ->
            yanit(t, "katilamayacak", ne.text.toString().trim(), kapat)
        }
    }
}

/**
 * Maps each answer code to a label and a colour. Lookups for codes not listed here return null,
 * and each caller supplies its own fallback.
 */
internal val YANIT = mapOf(
    "bekliyor" to ("Yanıt bekleniyor" to Color.parseColor("#94A3B8")),
    "katilacak" to ("Katılacağım" to YM_YESIL),
    "katilamayacak" to ("Katılamayacağım" to YM_KIRMIZI),
)
