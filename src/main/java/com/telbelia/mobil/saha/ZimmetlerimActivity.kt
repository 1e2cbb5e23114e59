/*
 * Shows the user's assigned items as cards and toggles between current holdings and the full
 * history. The flag hepsi sets both the request parameter and the cache key, so each mode is
 * cached separately. goster rebuilds b.liste from scratch each time: a button row first, then one
 * card per entry, and finally a call to bos with whether the list was empty.
 */
package com.telbelia.mobil.saha

import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import org.json.JSONObject

/** Zimmetlerim — okuma + durum rozetleri + yenileme hakkı. */
class ZimmetlerimActivity : SahaListeActivity() {
    override val baslik = "Zimmetlerim"
    override val bosMetin = "Üzerinize kayıtlı zimmet yok."
    private var hepsi = false
    /**
     * Separate keys keep a cached current-only list from being shown as history, and the other way
     * round.
     */
    override val onbellekAnahtari: String get() = if (hepsi) "zimmet_hepsi" else "zimmet"

    override suspend fun getir(): JSONObject =
        Api.get("zimmetlerim", if (hepsi) mapOf("hepsi" to "1") else emptyMap())

    override fun goster(r: JSONObject) {
        // A response without a "zimmetler" array gives an empty list, so only the button row is
        // added and bos receives true.
        val liste = r.optJSONArray("zimmetler")?.let { nesneler(it) } ?: emptyList()
        b.ozet.text = if (hepsi) "Tüm zimmet geçmişi"
        else "Üzerinizdeki zimmetler: ${liste.count { s(it, "durum") == "zimmette" }}"
        // Clearing first keeps repeated loads from stacking duplicate cards.
        b.liste.removeAllViews()

        b.liste.addView(
            dugmeSatiri(
                this,
                kucukDugme(this, if (hepsi) "Yalnız üzerimdekiler" else "İade / değişim geçmişi", false) {
                    // hepsi is flipped before yukle, so getir and onbellekAnahtari already see the
                    // new mode.
                    hepsi = !hepsi; yukle()
                },
                kucukDugme(this, "Yeni talep", true) {
                    startActivity(
                        Intent(this, TaleplerimActivity::class.java).putExtra("yeni_talep", true)
                    )
                },
            )
        )

        // The quantity suffix appears only when miktar differs from 1.0; a missing miktar defaults
        // to 1.0 and adds nothing.
        for (z in liste) {
            val k = beyazKart(this, 8)
            // üst satır: ürün + miktar
            k.addView(
                yazi(
                    s(z, "urun") +
                            if (z.optDouble("miktar", 1.0) != 1.0)
                                "  × ${s(z, "miktar")} ${s(z, "birim")}" else "",
                    16f, SAHA_LACIVERT, true,
                )
            )
            // ikinci satır: kategori · beden · seri
            val alt = listOf(
                s(z, "kategori"),
                if (s(z, "beden").isNotBlank()) "Beden ${s(z, "beden")}" else "",
                if (s(z, "seri_no").isNotBlank()) "Seri ${s(z, "seri_no")}" else "",
            ).filter { it.isNotBlank() }
            // Blank parts are filtered out first, so the separator sits only between present
            // values and no line is added when none remain.
            if (alt.isNotEmpty()) k.addView(
                yazi(alt.joinToString("  ·  "), 13f, SAHA_GRI, false, 4)
            )
            // verilme bilgisi
            k.addView(
                yazi(
                    "Veriliş: ${trTarih(s(z, "verilis"))}" +
                            if (s(z, "fis_no").isNotBlank())
                                "  ·  ${s(z, "fis_no")}" else "",
                    13f, SAHA_GRI, false, 2,
                )
            )
            // durum rozeti: yenileme durumu, yoksa iade bilgisi
            val rozetYazi = TextView(k.context)
            // A renewal status takes priority; otherwise an item still in "zimmette" gets empty
            // text and a returned one shows durum_ad, plus the iade date when one is given.
            val (metin, renk) = when (s(z, "yenileme_durum")) {
                "hak_kazanildi" -> "Yenileme hakkınız var" to SAHA_YESIL
                "yaklasiyor" -> "Yenileme: ${trTarih(s(z, "yenileme_tarihi"))} (${z.optInt("yenileme_kalan_gun")} gün)" to SAHA_TURUNCU
                "bekliyor" -> "Yenileme: ${trTarih(s(z, "yenileme_tarihi"))}" to SAHA_GRI
                else -> (if (s(z, "durum") != "zimmette")
                    s(z, "durum_ad") +
                            if (s(z, "iade_tarihi").isNotBlank()) " · ${trTarih(s(z, "iade_tarihi"))}" else ""
                else "") to SAHA_GRI
            }
            rozet(rozetYazi, metin, renk)
            rozetYazi.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 6.dp }
            k.addView(rozetYazi)
            // açıklama varsa göster
            if (s(z, "aciklama").isNotBlank()) k.addView(
                yazi(s(z, "aciklama"), 12f, SAHA_GRI, false, 4)
            )
            b.liste.addView(k)
        }
        // bos is called after the rows are built, using the filtered list and not the number of
        // child views.
        bos(liste.isEmpty())
    }
}
