/*
 * Lists tasks fetched from the server under a chosen filter and lets the user assign a new task
 * through a form dialog. The kur override draws the filter segments, and ciz fetches "ym_gorevler"
 * with the current filter and rebuilds the rows. Picking a segment stores the filter, runs kur
 * again and calls yukle. Each row opens YmGorevActivity with the task id. The menu item and the
 * button at the end of the list both call yeniGorev, which builds the form and, on submit, saves
 * the task and opens it.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.telbelia.mobil.Api
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import org.json.JSONObject

class YmGorevlerActivity : YmTemel() {
    override val baslik = "Görevlerim"
    /**
     * Sent to the server as "f"; its value also picks the empty-list message in ciz.
     */
    private var filter = "benim"
    private val suz = listOf("benim" to "Benim", "geciken" to "Geciken", "onayim" to "Onayımda", "ekibim" to "Ekibim")

    override fun kur() {
        segment(suz, filter) { filter = it; kur(); yukle() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the id that onOptionsItemSelected checks for.
        menu.add(0, 1, 0, "Yeni görev").setIcon(R.drawable.ic_nav_ekle)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) { yeniGorev(); return true }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun ciz() {
        val v = Api.get("ym_gorevler", mapOf("f" to filter))
        val l = nesneler(v.optJSONArray("gorevler"))
        // Old rows are cleared first, so a reload does not append duplicates.
        b.liste.removeAllViews()
        b.ozet.text = "${l.size} görev"
        l.forEach { b.liste.addView(gorevSatir(it)) }
        // For example "ekibim" gives the team message; "benim" or any other value falls to the
        // default text.
        if (l.isEmpty()) bos(when (filter) {
            "geciken" -> "Geciken göreviniz yok."; "onayim" -> "Onayınızı bekleyen görev yok."
            "ekibim" -> "Ekibinizde açık görev yok."; else -> "Açık göreviniz yok."
        })
        // Added after the rows or the empty message, so the button is present in both cases.
        b.liste.addView(dugmeSatiri(this, kucukDugme(this, "Yeni görev ata", true) { yeniGorev() }))
    }

    private fun gorevSatir(g: JSONObject): View {
        val r = renk(g.s("renk"))
        // The first badge is the status in the task's colour. The overdue, urgency (only "yuksek"
        // or "acil") and postpone badges follow; erteleme 2 adds "2× ertelendi".
        val rz = mutableListOf<Pair<String, Int>>(g.s("durum_ad") to r)
        if (g.optBoolean("gecikti")) rz.add("Gecikti" to YM_KIRMIZI)
        if (g.s("aciliyet") == "yuksek" || g.s("aciliyet") == "acil") {
            // A key missing from YM_ACILIYET leaves the badge label empty.
            val ad = (YM_ACILIYET.firstOrNull { it.first == g.s("aciliyet") }?.second ?: "")
            rz.add(ad to ymAcilRenk(g.s("aciliyet")))
        }
        if (g.optInt("erteleme") > 0) rz.add("${g.optInt("erteleme")}× ertelendi" to YM_MOR)
        // Blank parts are dropped, so no "G-12" with no assignee and no deadline gives just
        // "G-12".
        val alt = listOf(g.s("no"), g.s("sorumlu"),
            if (g.s("termin").isNotBlank()) ymTarih(g.s("termin")) else "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        return satir(g.s("baslik"), alt, r, rz) {
            startActivity(Intent(this, YmGorevActivity::class.java).putExtra("id", g.optInt("id")))
        }
    }

    private fun yeniGorev() {
        islem {
            val kisiler = nesneler(Api.get("ym_kisiler").optJSONArray("kisiler"))
            // A failed department fetch is ignored, leaving only the "—" choice.
            val deps = try { nesneler(Api.get("ym_departmanlar").optJSONArray("departmanlar")) } catch (e: Exception) { emptyList() }
            // A missing or unparsable stored user gives 0, which becomes the preselected assignee
            // key.
            val ben = try { Prefs.ben?.let { JSONObject(it).optJSONObject("kullanici") }?.optInt("id") ?: 0 } catch (e: Exception) { 0 }
            val f = form()
            val (bk, be) = girisAlani(this, "Görev başlığı"); f.addView(bk)
            val (sk, se) = secimAlani("Sorumlu", kisiler.map {
                it.optInt("id").toString() to (it.s("ad") + if (it.optInt("id") == ben) " (ben)" else "") +
                    if (it.s("departman").isBlank()) "" else " · " + it.s("departman")
            }, ben.toString()); f.addView(sk)
            val (tk, te) = tarihAlani("Termin", ymBugun(7), ymBugun()); f.addView(tk)
            val (ak, ae) = secimAlani("Aciliyet", YM_ACILIYET, "normal"); f.addView(ak)
            val (rk, re) = secimAlani("Tür", listOf("gorev" to "Görev", "karar" to "Karar", "talep" to "Talep", "oneri" to "Öneri", "sikayet" to "Şikâyet"), "gorev")
            f.addView(rk)
            // Each seviye level indents by three spaces, so level 2 gets six. The "" key stands
            // for no department.
            val (dk, de) = secimAlani("Departman (isteğe bağlı)", listOf("" to "—") + deps.map { it.optInt("id").toString() to "   ".repeat(it.optInt("seviye")) + it.s("ad") }, "")
            f.addView(dk)
            val (ck, ce) = girisAlani(this, "Açıklama", satir = 3); f.addView(ck)
            formPencere("Yeni görev", f, "Görevi ata") { kapat ->
                val bas = be.text.toString().trim()
                // Returning here keeps the dialog open and sends nothing.
                if (bas.isEmpty()) { mesaj(this, "Görev başlığını yazın."); return@formPencere }
                islem {
                    val r = yaz("ym_gorev_kaydet", mapOf(
                        "baslik" to bas, "sorumlu_id" to secim(se), "termin" to te.text.toString(),
                        "aciliyet" to secim(ae), "tur" to secim(re), "departman_id" to secim(de),
                        "aciklama" to ce.text.toString().trim()), "Yeni görev: $bas")
                    // The dialog closes whatever yaz returns. Only a non-null result shows the
                    // number and opens the new task.
                    kapat()
                    if (r != null) {
                        mesaj(this, "${r.s("no")} atandı.")
                        startActivity(Intent(this, YmGorevActivity::class.java).putExtra("id", r.optInt("id")))
                    }
                }
            }
        }
    }
}
