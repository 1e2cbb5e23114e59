/*
 * Lists approval requests in two tabs, those awaiting the user's decision and the user's own
 * requests, and draws each request as a coloured row with status badges. The tab is held in sekme,
 * which picks the Api endpoint in ciz and decides whether detay offers decision buttons. An "id"
 * passed in the intent is kept in acilacak and opens that request's details once, after the next
 * list load. Decisions go through karar, new requests through yeni, and both call yukle after a
 * non-null reply to refresh the list.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.Api
import com.telbelia.mobil.R
import com.telbelia.mobil.bilgiSatiri
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

// ── Onaylarım ───────────────────────────────────────────────────────────────

class YmOnaylarActivity : YmTemel() {
    override val baslik = "Onaylarım"
    /**
     * Holds "bekleyen" or "taleplerim"; no other value is set here.
     */
    private var sekme = "bekleyen"
    /**
     * Request types cached from the taleplerim response; yeni fetches them itself when this is
     * still empty.
     */
    private var turler = listOf<JSONObject>()
    /**
     * Request id to open automatically after the next load; 0 means none.
     */
    private var acilacak = 0
    /**
     * Unknown status codes fall back to YM_GRI where this map is read.
     */
    private val durumRenk = mapOf(
        "beklemede" to YM_TURUNCU, "onaylandi" to YM_YESIL,
        "reddedildi" to YM_KIRMIZI, "geri" to YM_MOR, "iptal" to Color.parseColor("#64748B")
    )

    override fun kur() {
        // The extra is removed after being read, so later kur calls on tab switches cannot pick up
        // the same id again.
        if (acilacak == 0) {
            acilacak = intent.getIntExtra("id", 0)
            intent.removeExtra("id")
        }
        // Switching tabs rebuilds the header through kur before yukle reloads the list.
        segment(listOf("bekleyen" to "Onayımı bekleyen", "taleplerim" to "Taleplerim"), sekme) { sekme = it; kur(); yukle() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the one matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Yeni onay talebi").setIcon(R.drawable.ic_nav_ekle)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            yeni()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun ciz() {
        val r = Api.get(if (sekme == "bekleyen") "ym_onay_bekleyen" else "ym_onay_taleplerim")
        // Types are refreshed only from the taleplerim response, because only that tab's endpoint
        // is read for them.
        if (sekme == "taleplerim") turler = nesneler(r.optJSONArray("turler"))
        val talepler = nesneler(r.optJSONArray("talepler"))
        b.liste.removeAllViews()
        talepler.forEach { t ->
            val rozet = buildList {
                add(t.s("durum_ad") to (durumRenk[t.s("durum")] ?: YM_GRI))
                // Both checks are needed: has alone is true for a JSON null, which would otherwise
                // show an amount badge.
                if (!t.isNull("tutar") && t.has("tutar")) add(ymPara(t.optDouble("tutar")) to YM_LACIVERT)
                // The SLA badge appears only while the request is still pending, even if gecikti
                // stays true.
                if (t.optBoolean("gecikti") && t.s("durum") == "beklemede") add("SLA aşıldı" to YM_KIRMIZI)
                add(t.s("tarih") to YM_GRI)
            }
            b.liste.addView(satir(
                t.s("baslik"),
                listOf(t.s("no"), t.s("tur"), t.s("talep_eden")).filter { it.isNotBlank() }.joinToString(" · "),
                durumRenk[t.s("durum")] ?: YM_GRI, rozet
            ) { detay(t) })
        }
        if (talepler.isEmpty()) bos(if (sekme == "bekleyen") "Onayınızı bekleyen talep yok." else "Henüz onay talebiniz yok.")
        if (sekme == "taleplerim") b.liste.addView(dugmeSatiri(this, kucukDugme(this, "Yeni onay talebi", true) { yeni() }))
        // acilacak is cleared before the search, so an id missing from this tab is not tried again
        // after a tab switch.
        if (acilacak > 0) { val a = acilacak; acilacak = 0; talepler.find { it.optInt("id") == a }?.let { detay(it) } }
    }

    private fun detay(t: JSONObject) {
        val g = form()
        g.addView(yazi(listOf(t.s("no"), t.s("tur"), t.s("durum_ad")).joinToString(" · "), 13f, YM_GRI))
        if (!t.isNull("tutar") && t.has("tutar")) g.addView(bilgiSatiri(this, "Tutar", ymPara(t.optDouble("tutar"))))
        g.addView(bilgiSatiri(this, "Talep eden", t.s("talep_eden")))
        g.addView(bilgiSatiri(this, "Tarih", t.s("tarih")))
        if (t.s("son_tarih").isNotBlank()) g.addView(bilgiSatiri(this, "Son karar tarihi", t.s("son_tarih")))
        if (t.s("aciklama").isNotBlank()) g.addView(bilgiSatiri(this, "Açıklama", t.s("aciklama")))
        // Bekleyen sekmesinde karar bekleyen talep için karar düğmeleri gösterilir.
        if (sekme == "bekleyen" && t.s("durum") == "beklemede") {
            // One reason field is shared by all three decision buttons.
            val (ggK, geK) = girisAlani("Gerekçe (red / düzeltmede zorunlu)", satir = 2)
            g.addView(ggK)
            // The buttons get null listeners and are rebound after show(), so a click does not
            // close the dialog on its own and a missing reason keeps it open.
            val dlg = MaterialAlertDialogBuilder(this).setTitle(t.s("baslik")).setView(ScrollView(this).also { it.addView(g) })
                .setPositiveButton("Onayla", null).setNegativeButton("Reddet", null).setNeutralButton("Düzeltme iste", null).show()
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { karar(geK, t, dlg, "onayla") }
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { karar(geK, t, dlg, "reddet") }
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { karar(geK, t, dlg, "geri") }
            return
        }
        MaterialAlertDialogBuilder(this).setTitle(t.s("baslik")).setView(ScrollView(this).also { it.addView(g) })
            .setPositiveButton("Kapat", null).show()
    }

    private fun karar(geK: TextInputEditText, t: JSONObject, dlg: AlertDialog, k: String) {
        val gerekce = geK.text.toString().trim()
        // Rejection and return need a reason; approval may be sent with an empty one.
        if (k != "onayla" && gerekce.isEmpty()) { mesaj(this, "Gerekçe yazın."); return }
        islem {
            val cevap = yaz("ym_onay_karar", mapOf("id" to t.optInt("id").toString(), "karar" to k, "gerekce" to gerekce),
                "${t.s("no")} karar")
            // The dialog closes once yaz returns, but the list reloads only when a reply came
            // back.
            dlg.dismiss()
            if (cevap != null) { mesaj(this, cevap.s("mesaj").ifBlank { "Kararınız kaydedildi." }); yukle() }
        }
    }

    private fun yeni() {
        islem {
            // The cache is empty when the user has only opened the bekleyen tab, so the types are
            // fetched here.
            if (turler.isEmpty()) turler = nesneler(Api.get("ym_onay_taleplerim").optJSONArray("turler"))
            if (turler.isEmpty()) { mesaj(this, "Tanımlı onay türü yok."); return@islem }
            val g = form()
            // The first type is preselected, so secim(te) has a value before the user picks one.
            val (tk, te) = secimAlani("Talep türü", turler.map { it.optInt("id").toString() to it.s("ad") },
                turler[0].optInt("id").toString())
            val (bk, be) = girisAlani("Konu")
            val (uk, ue) = girisAlani("Tutar (₺)", sayisal = true)
            val (ck, ce) = girisAlani("Açıklama", satir = 3)
            val fa = FotoAlani(1, "Belge / fiş fotoğrafı")
            listOf(tk, bk, uk, ck).forEach(g::addView); g.addView(fa.gorunum)
            // Amount field applies only to types flagged "tutar"; an unmatched selection counts as
            // false.
            fun tutarli() = turler.find { it.optInt("id").toString() == secim(te) }?.optBoolean("tutar") ?: false
            uk.visibility = if (tutarli()) View.VISIBLE else View.GONE
            // Visibility is rechecked whenever the selected type's text changes.
            te.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    uk.visibility = if (tutarli()) View.VISIBLE else View.GONE
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            formPencere("Yeni onay talebi", g, "Onaya gönder") { kapat ->
                val baslik = be.text.toString().trim()
                // An empty subject stops the submission before any request is sent.
                if (baslik.isEmpty()) { mesaj(this, "Konuyu yazın."); return@formPencere }
                islem {
                    val cevap = yaz("ym_onay_olustur", mapOf("tur_id" to secim(te), "baslik" to baslik,
                        "aciklama" to ce.text.toString().trim(),
                        "tutar" to if (tutarli()) ue.text.toString().replace(',', '.') else ""),
                        "Onay talebi: $baslik", dosyalar = fa.liste("ek"))
                    kapat()
                    if (cevap != null) mesaj(this, "${cevap.optJSONObject("talep")?.s("no") ?: "Talep"} onaya gönderildi.")
                    // The view switches to the user's own requests even when no reply came back.
                    sekme = "taleplerim"; kur(); yukle()
                }
            }
        }
    }
}
