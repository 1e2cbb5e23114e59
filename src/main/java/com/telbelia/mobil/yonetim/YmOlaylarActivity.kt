/*
 * Shows incident records as a tappable list with an Açık/Tümü filter. ciz asks ym_olaylar for up
 * to 100 records, sending tum=1 only when the all filter is on, and draws one row per record with
 * coloured badges. Tapping a row opens the detail screen with the record id. Both the toolbar item
 * and the button after the list open the report screen.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.telbelia.mobil.Api
import com.telbelia.mobil.R
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.renk
import com.telbelia.mobil.s

/** Olay Yönetimi — olaylar listesi. */
class YmOlaylarActivity : YmTemel() {
    override val baslik = "Olaylar"
    /**
     * Starts false, so the first draw shows open records only.
     */
    private var tum = false

    override fun kur() {
        // Picking a segment sets tum, then calls kur() and yukle() in that order, so the segment
        // is built again with the new choice marked.
        segment(listOf("acik" to "Açık", "tum" to "Tümü"), if (tum) "tum" else "acik") { tum = it == "tum"; kur(); yukle() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "Olay bildir").setIcon(R.drawable.ic_nav_ekle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 1 is the only item added in onCreateOptionsMenu; any other item goes to the
        // superclass.
        if (item.itemId == 1) { startActivity(Intent(this, YmOlayBildirActivity::class.java)); return true }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun ciz() {
        val c = Api.get("ym_olaylar", mapOf("tum" to if (tum) "1" else "", "limit" to "100"))
        val liste = c.optJSONArray("olaylar").nesneler()
        b.liste.removeAllViews()
        b.ozet.text = "${liste.size} olay"
        for (o in liste) {
            val ciddiyet = renk(o.s("renk"))
            val durumAd = o.s("durum_ad")
            // The status colour is the inner pair's second value for the first OLAY_DURUM entry
            // whose code matches durum; an unknown or missing code falls back to YM_GRI.
            val durumRenk = OLAY_DURUM.firstOrNull { it.first == o.s("durum") }?.second?.second ?: YM_GRI
            val rz = mutableListOf(o.s("ciddiyet_ad") to ciddiyet, durumAd to durumRenk)
            if (o.optBoolean("taslak")) rz.add("Taslak — onay bekliyor" to YM_MOR)
            // For example, a record with ele_alindi false, taslak false and durum acik gets the
            // red badge; the same record with durum kapandi, or any draft, does not.
            if (!o.optBoolean("ele_alindi") && !o.optBoolean("taslak") && o.s("durum") != "kapandi") rz.add("Ele alınmadı" to YM_KIRMIZI)
            if (o.optBoolean("yaralanma")) rz.add("Yaralanma" to YM_KIRMIZI)
            b.liste.addView(satir(
                "${o.s("tur_ad")}${if (o.s("proje").isNotBlank()) " · ${o.s("proje")}" else ""}",
                listOf(o.s("no"), ymTarih(o.s("zaman")), o.s("yer"))
                    .filter { it.isNotBlank() }.joinToString(" · "), ciddiyet, rz
            ) { startActivity(Intent(this, YmOlayActivity::class.java).putExtra("id", o.optInt("id"))) })
        }
        // The empty message is added only when nothing was drawn, while the report button below is
        // appended in every case.
        if (liste.isEmpty()) bos(if (tum) "Kayıtlı olay yok." else "Açık olay yok.")
        b.liste.addView(dugmeSatiri(this, kucukDugme(this, "Olay bildir", true) { startActivity(Intent(this, YmOlayBildirActivity::class.java)) }))
    }
}
