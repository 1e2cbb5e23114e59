/*
 * Lists the request, suggestion and complaint records fetched from the server and lets the user
 * open a new one. The segment built in kur sets scope, and ciz sends scope as the "f" filter, then
 * draws one row per record. The menu item and the button at the end of the list both call yeni,
 * which loads departments, builds and validates a form, then submits it through yaz. A successful
 * submit switches scope to "benim" and reloads, so scope is the state that ties these paths
 * together.
 */
package com.telbelia.mobil.yonetim

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.R
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s

/** Talep / Öneri / Şikâyet kayıtları, TÜR ile ayrışır.
 *  "Gelen" sekmesi kendisine ya da departmanına gelen kayıtları gösterir. */
class YmTaleplerActivity : YmTemel() {
    override val baslik = "Talepler"
    /**
     * Holds the key of the selected segment, either "gelen" or "benim", and is sent unchanged as
     * the list filter.
     */
    private var scope = "gelen"
    private val tur = listOf("talep" to "Talep", "oneri" to "Öneri", "sikayet" to "Şikâyet")
    /**
     * Maps a status code to its badge colour; ciz falls back to YM_GRI for any code not listed
     * here.
     */
    private val durumRenk = mapOf(
        "yeni" to YM_KIRMIZI, "inceleniyor" to YM_TURUNCU, "cozuldu" to YM_YESIL,
        "hayata_gecti" to Color.parseColor("#0F766E"), "reddedildi" to Color.parseColor("#64748B")
    )
    private val kategori = listOf("Ekipman / malzeme", "Personel / kadro", "Vardiya / planlama",
        "Özlük / maaş", "Eğitim", "İş sağlığı ve güvenliği", "Araç", "Bilgi işlem",
        "Süreç / prosedür", "İletişim", "Diğer")
    /**
     * Points at the photo field of the most recently built form and is replaced on each call to
     * yeni.
     */
    private var foto: FotoAlani? = null

    override fun kur() {
        // The new key is stored before kur runs again, so the rebuilt segment shows the new
        // selection and yukle then loads the matching list.
        segment(listOf("gelen" to "Bana gelen", "benim" to "Açtıklarım"), scope) {
            scope = it; kur(); yukle()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "Yeni kayıt").setIcon(R.drawable.ic_nav_ekle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) { yeni(); return true }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun ciz() {
        val r = Api.get("ym_talepler", mapOf("f" to scope))
        val liste = r.optJSONArray("talepler").nesneler()
        // Old rows are removed first so that a reload does not append a second copy of the list.
        b.liste.removeAllViews()
        liste.forEach { t ->
            val rozetler = mutableListOf(t.s("durum_ad") to (durumRenk[t.s("durum")] ?: YM_GRI))
            // Only the first matching branch adds a badge, so a record past its SLA shows "SLA
            // aşıldı" instead of its urgency. The urgency label comes from YM_ACILIYET and is
            // empty if the key is not found there.
            when {
                t.optBoolean("sla_asildi") -> rozetler += "SLA aşıldı" to YM_KIRMIZI
                t.s("aciliyet") in listOf("yuksek", "acil") ->
                    rozetler += YM_ACILIYET.firstOrNull { it.first == t.s("aciliyet") }?.second.orEmpty() to ymAcilRenk(t.s("aciliyet"))
            }
            // A support badge appears only for a positive count, so oy = 3 gives "3 destek".
            if (t.optInt("oy") > 0) rozetler += "${t.optInt("oy")} destek" to Color.parseColor("#4F46E5")
            val renk = when (t.s("tur")) { "oneri" -> YM_YESIL; "sikayet" -> YM_KIRMIZI; else -> YM_MAVI }
            b.liste.addView(satir(
                t.s("baslik"),
                listOf(t.s("no"), t.s("tur_ad"), t.s("departman"), t.s("acan")).filter { it.isNotBlank() }.joinToString(" · "),
                renk, rozetler
            ) {
                // Tapping a row opens a read-only detail dialog. The optional SLA and resolution
                // lines become empty strings and are filtered out before joining.
                MaterialAlertDialogBuilder(this)
                    .setTitle("${t.s("no")} · ${t.s("tur_ad")}")
                    .setMessage(listOf(
                        "Konu: ${t.s("baslik")}", "Durum: ${t.s("durum_ad")}",
                        "Departman: ${t.s("departman")}", "Açan: ${t.s("acan")}",
                        "Açılış: ${t.s("olusturma").ymTarih()}",
                        if (t.s("sla_hedef").isNotBlank()) "SLA hedefi: ${t.s("sla_hedef").ymTarih()}" else "",
                        if (t.s("cozum_notu").isNotBlank()) "Çözüm notu: ${t.s("cozum_notu")}" else "",
                        "\nYanıt ve durum değişikliği web panelinden yapılır."
                    ).filter { it.isNotBlank() }.joinToString("\n"))
                    .setPositiveButton("Tamam", null).show()
            })
        }
        // The empty-list text depends on scope, and the button for a new record is still added
        // below it.
        if (liste.isEmpty()) {
            bos(if (scope == "gelen") "Size ya da departmanınıza gelen açık kayıt yok." else "Henüz kayıt açmadınız.")
        }
        b.liste.addView(dugmeSatiri(this, kucukDugme(this, "Talep · öneri · şikâyet aç", true) { yeni() }))
    }

    private fun yeni() = islem {
        val deps = Api.get("ym_departmanlar").optJSONArray("departmanlar").nesneler()
        // The form is never built when the company has no departments.
        if (deps.isEmpty()) { mesaj(this, "Firmanızda departman tanımlı değil; web panelinden tanımlanmalı."); return@islem }
        val fo = form()
        val (tk, te) = secimAlani("Kayıt türü", tur, "talep")
        // Department keys are ids as strings. Each label is indented by three spaces per seviye,
        // so seviye 2 puts six spaces before the name.
        val (dk, de) = secimAlani("Hedef departman", deps.map { "${it.optInt("id")}" to ("   ".repeat(it.optInt("seviye")) + it.s("ad")) }, "")
        // An empty key labelled "—" comes first, so no category has to be chosen.
        val (kk, ke) = secimAlani("Kategori", listOf("" to "—") + kategori.map { it to it }, "")
        val (ak, ae) = secimAlani("Aciliyet", YM_ACILIYET, "normal")
        val (bk, be) = girisAlani("Konu")
        val (ck, ce) = girisAlani("Açıklama", satir = 3)
        val isimsiz = MaterialCheckBox(this).apply { text = "İsimsiz gönder (yalnız öneri / şikâyet)" }
        val fa = FotoAlani(1, "Fotoğraf ekle")
        foto = fa
        listOf(tk, dk, kk, ak, bk, ck).forEach { fo.addView(it) }
        fo.addView(isimsiz); fo.addView(fa.gorunum)
        // Each validation failure returns from the lambda without calling kapat.
        formPencere("Yeni kayıt", fo, "Gönder") { kapat ->
            val t = secim(te)
            val p = mutableMapOf("tur" to t, "hedef_dep_id" to secim(de), "kategori" to secim(ke),
                "aciliyet" to secim(ae), "baslik" to be.text.toString().trim(), "aciklama" to ce.text.toString().trim())
            if (p["hedef_dep_id"].isNullOrBlank()) { mesaj(this, "Hedef departmanı seçin."); return@formPencere }
            if (p["baslik"].isNullOrBlank()) { mesaj(this, "Konuyu yazın."); return@formPencere }
            // The anonymous checkbox has no effect for the "talep" type.
            val isimsizGonder = isimsiz.isChecked && t != "talep"
            if (isimsizGonder) p["isimsiz"] = "1"
            islem {
                // The summary uses the type's display label, with "Talep" as fallback. An
                // anonymous record is sent with kuyruk = false, and attachments come from the
                // photo field under the name "ek".
                val r = yaz("ym_talep_ac", p, "${tur.firstOrNull { it.first == t }?.second ?: "Talep"}: ${p["baslik"]}",
                    kuyruk = !isimsizGonder, dosyalar = fa.liste("ek"))
                // kapat runs before the result is checked, so the form closes even when r is null.
                kapat()
                if (r == null) return@islem
                // A non-blank takip_kodu gets a dialog that cannot be cancelled and offers a
                // clipboard copy; any other result only shows the new record number.
                if (r.s("takip_kodu").isNotBlank()) {
                    val kod = r.s("takip_kodu")
                    MaterialAlertDialogBuilder(this)
                        .setTitle("İsimsiz kaydınız alındı")
                        .setMessage("Takip kodunuz:\n\n$kod\n\nBu kod yalnız bir kez gösterilir; not alın. Kaydın durumunu web panelindeki isimsiz takip ekranından bu kodla sorgulayabilirsiniz.")
                        .setNeutralButton("Kopyala") { _, _ ->
                            (getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(
                                ClipData.newPlainText("Takip kodu", kod)); mesaj(this, "Kopyalandı.")
                        }.setPositiveButton("Tamam, not aldım", null).setCancelable(false).show()
                } else mesaj(this, "${r.s("no")} açıldı.")
                // After a successful submit the screen moves to the "Açtıklarım" segment and
                // reloads.
                scope = "benim"; kur(); yukle()
            }
        }
    }
}
