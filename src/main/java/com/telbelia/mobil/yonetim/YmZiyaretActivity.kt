/*
 * Builds a field-visit screen from one API response: the user's visit plans, their projects with
 * overdue, next-plan and coordinate tags, and recent visits with a location-check tag. ciz fetches
 * "ym_ziyaret_planim", keeps the project list in projeler and rebuilds b.liste from scratch.
 * Tapping a plan, or choosing the first option on a project, opens YmZiyaretKaydetActivity with
 * ids and the radius taken from the response. planEkle is reached from the toolbar and from the
 * project menu; it depends on projeler having been filled by an earlier ciz, and it calls yukle
 * after a successful save.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import com.telbelia.mobil.Api
import com.telbelia.mobil.R
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi
import com.telbelia.mobil.yolTarifiKonum
import org.json.JSONObject

class YmZiyaretActivity : YmTemel() {
    override val baslik = "Saha ziyareti"
    /**
     * Replaced on each ciz. Before the first load it is empty, so planEkle only shows a message
     * then.
     */
    private var projeler = listOf<JSONObject>()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the one matched in onOptionsItemSelected. That path calls planEkle(0), so
        // the picker defaults to the first project.
        menu.add(0, 1, 0, "Plan ekle").setIcon(R.drawable.ic_nav_ekle)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) { planEkle(0); return true }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun ciz() {
        val r = Api.get("ym_ziyaret_planim")
        val pl = r.optJSONArray("planlar").nesneler()
        projeler = r.optJSONArray("projeler").nesneler()
        val son = r.optJSONArray("son").nesneler()
        // Cleared first so repeated loads do not stack the sections twice.
        b.liste.removeAllViews()

        // Example: 3 projects, one with geciken true, and esik_gun 30 give "3 proje · 1 ziyareti
        // gecikti · eşik 30 gün".
        b.ozet.text = "${projeler.size} proje · ${projeler.count { it.optBoolean("geciken") }} ziyareti gecikti · eşik ${r.optInt("esik_gun")} gün"

        b.liste.addView(bolumBaslik(this, "Planlarım"))
        if (pl.isEmpty()) b.liste.addView(beyazKart(this, 6).also { it.addView(yazi(this, "Planlı ziyaretiniz yok.", 14f, YM_GRI)) })
        for (z in pl) {
            // A null day difference counts as 0 and shows "Bugün". Otherwise g = -2 gives red
            // "Gecikti" and g = 3 gives blue "3 gün sonra".
            val g = z.s("plan_tarih").ymGunFark() ?: 0
            val etiket = when {
                g == 0 -> "Bugün" to YM_TURUNCU
                g < 0 -> "Gecikti" to YM_KIRMIZI
                else -> "$g gün sonra" to YM_MAVI
            }
            b.liste.addView(satir(z.s("proje"), z.s("plan_tarih").ymTarih() +
                (if (z.s("amac").isNotBlank()) " · " + z.s("amac") else ""),
                if (g < 0) YM_KIRMIZI else Color.parseColor("#0F766E"), listOf(etiket)) {
                // Unlike the project path below, this also passes the plan id and purpose. The
                // radius comes from the top-level response, not from the plan.
                startActivity(Intent(this, YmZiyaretKaydetActivity::class.java)
                    .putExtra("plan", z.optInt("id")).putExtra("proje", z.optInt("proje_id"))
                    .putExtra("ad", z.s("proje")).putExtra("amac", z.s("amac"))
                    .putExtra("yaricap", r.optInt("yaricap_m")))
            })
        }

        b.liste.addView(bolumBaslik(this, "Projelerim"))
        if (projeler.isEmpty()) b.liste.addView(beyazKart(this, 6).also { it.addView(yazi(this, "Size bağlı proje yok.", 14f, YM_GRI)) })
        for (p in projeler) {
            val etiketler = mutableListOf<Pair<String, Int>>()
            etiketler.add(if (p.optBoolean("geciken")) "Ziyaret gecikti" to YM_KIRMIZI else "Güncel" to YM_YESIL)
            if (p.s("sonraki_plan").isNotBlank())
                etiketler.add("Plan: " + p.s("sonraki_plan").ymTarih() to YM_MAVI)
            // The same blank lat check also keeps "Yol tarifi" out of the option list below.
            if (p.s("lat").isBlank()) etiketler.add("Koordinat yok" to Color.parseColor("#94A3B8"))
            b.liste.addView(satir(p.s("ad"),
                if (p.s("son_ziyaret").isNotBlank())
                    "Son ziyaret: " + p.s("son_ziyaret").ymTarih() +
                    (if (p.s("gun").isNotBlank()) " (" + p.s("gun") + " gün önce)" else "")
                else "Hiç ziyaret edilmedi",
                if (p.optBoolean("geciken")) YM_KIRMIZI else Color.parseColor("#0F766E"), etiketler) {
                val sec = mutableListOf("Şimdi ziyaret kaydet", "İleri tarihe plan ekle")
                if (p.s("lat").isNotBlank()) sec.add("Yol tarifi")
                // secilen is an index into sec. The else branch can only be index 2, which exists
                // only when lat is set.
                secenekSec(this, p.s("ad"), sec) { secilen ->
                    when (secilen) {
                        0 -> startActivity(Intent(this, YmZiyaretKaydetActivity::class.java)
                            .putExtra("proje", p.optInt("id")).putExtra("ad", p.s("ad"))
                            .putExtra("yaricap", r.optInt("yaricap_m")))
                        1 -> planEkle(p.optInt("id"))
                        else -> yolTarifiKonum(this, p.s("lat"), p.s("lng"), p.s("ad"))
                    }
                }
            })
        }

        if (son.isNotEmpty()) {
            b.liste.addView(bolumBaslik(this, "Son ziyaretlerim"))
            for (z in son) {
                // A tag is made only when konum_dogru is present and non-null. False gives, for
                // example, "Konum uzak (350 m)"; a missing flag leaves the list empty, which shows
                // "Konumsuz".
                val ek = if (z.isNull("konum_dogru") || !z.has("konum_dogru")) listOf() else
                    listOf(if (!z.optBoolean("konum_dogru")) ("Konum uzak" +
                        (if (z.s("mesafe_m").isNotBlank()) " (" + z.s("mesafe_m") + " m)" else ""))
                        to YM_TURUNCU else "Konum doğrulandı" to YM_YESIL)
                b.liste.addView(satir(z.s("proje"),
                    (z.s("ziyaret_zamani").ifBlank { z.s("plan_tarih") }).ymTarih(),
                    YM_YESIL, ek.ifEmpty { listOf("Konumsuz" to Color.parseColor("#94A3B8")) }))
            }
        }
    }

    private fun planEkle(projeId: Int) {
        if (projeler.isEmpty()) { mesaj(this, "Plan eklenecek proje yok."); return }
        val f = form()
        // Preselects the given project, or the first one when projeId is 0.
        val (pk, pe) = secimAlani("Proje", projeler.map { it.optInt("id").toString() to it.s("ad") },
            (if (projeId > 0) projeId else projeler.first().optInt("id")).toString())
        val (tk, te) = tarihAlani("Tarih", ymBugun(), ymBugun())
        val (ak, ae) = girisAlani(this, "Amaç (ör. aylık kontrol)")
        listOf(pk, tk, ak).forEach { f.addView(it) }
        formPencere("Ziyaret planı ekle", f, "Planı kaydet") { kapat ->
            islem {
                // A null sonuc is treated as failure. The purpose text is trimmed before sending.
                val sonuc = yaz("ym_ziyaret_plan_ekle", mapOf("proje_id" to secim(pe),
                    "tarih" to te.text.toString(), "amac" to ae.text.toString().trim()), "Ziyaret planı")
                // The form closes whether or not the save succeeded
                kapat()
                // The list is reloaded only after a successful save.
                if (sonuc != null) { mesaj(this, "Plan eklendi."); yukle() }
            }
        }
    }
}
