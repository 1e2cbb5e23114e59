/*
 * Shows the user's tracked documents and other files, using the JSON that getir loads from the
 * "belgelerim" endpoint. goster reads the "belgeler" and "dosyalar" arrays and writes a warning
 * summary. It then rebuilds the list: tracked documents sorted by remaining days, followed by
 * files whose url starts with http. Tapping a card opens it through BelgeAc, and the callback
 * calls yukle to reload the screen.
 */
package com.telbelia.mobil.saha

import android.widget.LinearLayout
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dp
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

/** Personelin süresi izlenen belgeleri ve diğer dosyaları. */
class BelgelerimActivity : SahaListeActivity() {
    override val baslik = "Belgelerim"
    override val onbellekAnahtari = "belge"
    override val bosMetin = "Henüz size açılmış belge ya da dosya yok. " +
            "Personel biriminiz kartınıza belge eklediğinde burada görünür."

    override suspend fun getir(): JSONObject = Api.get("belgelerim")

    override fun goster(r: JSONObject) {
        // A missing "belgeler" array is treated as an empty list, so every later check works on an
        // empty collection and not on null.
        val liste = r.optJSONArray("belgeler")?.let { nesneler(it) } ?: emptyList()
        // Süresi geçmiş, bugün dolan ya da yaklaşan belgeler uyarı sayılır.
        val uyari = liste.count { s(it, "durum") in setOf("gecti", "bugun", "yaklasiyor") }
        // The summary counts statuses. For example, 5 documents with one "gecti" and one
        // "yaklasiyor" give "2 belgenin…". With no documents at all the summary is left blank.
        b.ozet.text = when {
            uyari > 0 -> "$uyari belgenin süresi doluyor ya da doldu — yöneticinize iletin."
            liste.isNotEmpty() -> "Tüm belgeleriniz geçerli."
            else -> ""
        }

        // The old cards are cleared first, so calling goster again replaces the list and does not
        // append a second copy.
        b.liste.removeAllViews()
        val dosyalar = r.optJSONArray("dosyalar")?.let { nesneler(it) } ?: emptyList()
        // Yalnız http adresli dosyalar gösterilir; başka yollar açılamaz.
        val diger = dosyalar.filter {
            val u = s(it, "url"); u.startsWith("http")
        }
        if (diger.isNotEmpty() || liste.isNotEmpty()) {
            b.liste.addView(yazi("⏳ Süresi izlenen belgelerim", 14f, SAHA_GRI, true, 4))
        }
        if (liste.isEmpty() && diger.isNotEmpty()) {
            b.liste.addView(yazi("Süresi izlenen belgeniz yok.", 13f, SAHA_GRI, ust = 4))
        }
        // A document without kalan_gun sorts last because it defaults to 99999. For example,
        // values -2, 3 and missing are ordered -2, 3, missing, which puts expired documents first.
        liste.sortedBy { it.optInt("kalan_gun", 99999) }.forEach { b.liste.addView(kart(it)) }

        if (diger.isNotEmpty()) {
            b.liste.addView(yazi("📁 Diğer dosyalarım", 14f, SAHA_GRI, true, 16))
            diger.forEach { b.liste.addView(dosyaKart(it)) }
        }
        // The empty-state message is requested only when both the tracked documents and the shown
        // files are empty.
        bos(liste.isEmpty() && diger.isEmpty())
    }

    /** Süresi izlenmeyen dosya: doğrudan aç. */
    private fun dosyaKart(f: JSONObject): android.view.View {
        val kart = beyazKart(this, 8)
        kart.addView(yazi("📎 " + s(f, "ad").ifBlank { "Dosya" }, 15f, SAHA_LACIVERT, true))
        // The subtitle joins the non-blank parts with " · ". For example, a blank date and
        // extension "pdf" give just "PDF", and with both parts blank no subtitle line is added.
        val alt = listOf(s(f, "tarih"), s(f, "uzanti").uppercase())
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (alt.isNotBlank()) kart.addView(yazi(alt, 13f, SAHA_GRI, ust = 2))
        kart.addView(yazi("Dosyayı aç  ›", 13.5f, SAHA_MAVI, true, 6))
        // Opening a file is tied to the whole card, and yukle runs as the completion callback so
        // the list refreshes afterwards.
        BelgeAc.tiklanir(kart) { BelgeAc.ac(this, f) { yukle() } }
        return kart
    }

    private fun kart(x: JSONObject): android.view.View {
        val kart = beyazKart(this, 8)
        kart.addView(yazi(s(x, "ad"), 16f, SAHA_LACIVERT, true))
        if (s(x, "belge_no").isNotBlank()) {
            kart.addView(yazi("No: " + s(x, "belge_no"), 13f, SAHA_GRI, ust = 2))
        }
        // optInt returns 0 when kalan_gun is absent, but that value is shown only in the
        // "yaklasiyor" case.
        val kalan = x.optInt("kalan_gun")
        // Any status other than the three warning values, including a blank one, falls through to
        // the green "Geçerli" badge.
        val (metin, renk) = when (s(x, "durum")) {
            "gecti" -> "Süresi doldu (${trTarih(s(x, "bitis"))})" to SAHA_KIRMIZI
            "bugun" -> "Bugün doluyor" to SAHA_KIRMIZI
            "yaklasiyor" -> "$kalan gün kaldı · ${trTarih(s(x, "bitis"))}" to SAHA_TURUNCU
            else -> "Geçerli · ${trTarih(s(x, "bitis"))}" to SAHA_YESIL
        }
        val rozet = TextView(kart.context)
        rozet(rozet, metin, renk)
        // The badge gets its own wrap-content layout params so it keeps its natural width, with a
        // 6 dp gap above it.
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = 6.dp
        rozet.layoutParams = lp
        kart.addView(rozet)

        // Belgeye bağlı dosya varsa kart tıklanınca seçilip açılır.
        val dosyalar = BelgeAc.dosyalar(x)
        // A document with no attached files gets no link line and no click handler, so tapping it
        // does nothing.
        if (dosyalar.isNotEmpty()) {
            kart.addView(yazi(if (dosyalar.size == 1) "📎 Dosyayı aç  ›" else "📎 ${dosyalar.size} dosya · aç  ›",
                13.5f, SAHA_MAVI, true, 8))
            BelgeAc.tiklanir(kart) {
                BelgeAc.sec(this, s(x, "ad"), dosyalar) { yukle() }
            }
        }
        return kart
    }
}
