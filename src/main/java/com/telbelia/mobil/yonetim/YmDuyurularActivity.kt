/*
 * Lists announcements from ym_duyurular with an unread count and one row per item carrying
 * importance and read-state badges. Tapping a row, or an id passed in the launching intent,
 * fetches that single announcement and shows it in a dialog. When reading must be confirmed, the
 * dialog's positive button posts ym_duyuru_okundu; both buttons then reload the list through
 * yukle.
 */
package com.telbelia.mobil.yonetim

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.s

class YmDuyurularActivity : YmTemel() {
    override val baslik = "Duyurular"
    /**
     * Id of an announcement to open once after drawing; 0 means none.
     */
    private var acilacak = 0

    override fun kur() { acilacak = intent.getIntExtra("id", 0) }

    override suspend fun ciz() {
        val liste = nesneler(Api.get("ym_duyurular").optJSONArray("duyurular"))
        b.liste.removeAllViews()
        b.ozet.text = "${liste.count { !it.optBoolean("okundu") }} okunmamış · ${liste.size} duyuru"
        liste.forEach { d ->
            val r = renk(d.s("renk"))
            val rozet = buildList {
                // An importance badge is added only when onem is something other than bilgi.
                if (d.s("onem") != "bilgi") add(d.s("onem_ad") to r)
                if (d.optBoolean("okundu")) add("Okundu" to YM_YESIL)
                else add((if (d.optBoolean("okundu_zorunlu")) "Okundu onayı bekleniyor" else "Okunmadı") to YM_KIRMIZI)
            }
            // Unread titles get a leading dot; the subtitle joins the non-blank date and
            // publisher, then puts the summary on a new line.
            b.liste.addView(satir(((if (d.optBoolean("okundu")) "" else "● ") + d.s("baslik")),
                listOf(d.s("tarih"), d.s("yayinlayan")).filter { it.isNotBlank() }.joinToString(" · ") +
                        "\n" + d.s("ozet"), r, rozet) { ac(d.optInt("id")) })
        }
        if (liste.isEmpty()) bos("Yayında duyuru yok.")
        // Clearing acilacak before opening keeps later reloads, such as the one after closing the
        // dialog, from reopening the same announcement.
        if (acilacak > 0) { val x = acilacak; acilacak = 0; ac(x) }
    }

    private fun ac(id: Int) {
        islem {
            val d = Api.get("ym_duyurular", mapOf("id" to id.toString())).optJSONObject("duyuru") ?: return@islem
            // The confirm button appears only when confirmation is required and has not been given
            // yet.
            val gerek = d.optBoolean("okundu_zorunlu") && !d.optBoolean("okundu")
            MaterialAlertDialogBuilder(this@YmDuyurularActivity)
                .setTitle(d.s("baslik"))
                .setMessage(d.s("onem_ad") + " · " + d.s("tarih") + "\n\n" +
                    d.s("metin") + if (d.s("yayinlayan").isNotBlank()) "\n\nYayınlayan: " + d.s("yayinlayan") else "")
                .setNegativeButton("Kapat") { _, _ -> yukle() }
                .apply { if (gerek) setPositiveButton("Okudum, anladım") { _, _ ->
                    islem { val r = yaz("ym_duyuru_okundu", mapOf("id" to id.toString()), "Duyuru okundu")
                        // The semicolon ends the if, so yukle runs whether or not yaz returned a
                        // result.
                        if (r != null) mesaj(this@YmDuyurularActivity, "Teşekkürler, okundu onayınız alındı."); yukle() } } }
                .show()
        }
    }
}
