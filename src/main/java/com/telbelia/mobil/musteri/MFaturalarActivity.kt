/*
 * Shows the customer's invoices one page at a time from the "faturalar" endpoint, filtered to all
 * or unpaid ones. On page 1 it rebuilds the list with a balance card and a filter chip row before
 * adding the invoice rows. Later pages only append rows. Paying runs in two steps: odemeOnBilgi
 * asks the "odeme" endpoint for the amount and confirms it in a dialog, then baslat posts
 * "odeme_baslat" and opens the returned URL through webAc.
 */
package com.telbelia.mobil.musteri

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Fatura listesi, bakiye özeti ve kartla ödeme. Sunucunun "odeme" bayrağı
// açıksa ve borç varsa bakiye kartla ödenebilir.
class MFaturalarActivity : MTemel() {
    override val varsayilanBaslik = "Faturalarım"

    /**
     * Sent as "f". It holds "tum" or "acik" and changes only through kur or a chip tap, which
     * reloads from page 1.
     */
    private var filter = "tum"
    /**
     * Chip row built once and kept, so each page-1 rebuild re-adds the same view instead of
     * creating a new one.
     */
    private var ust: View? = null
    /**
     * Refreshed from every page response and read on page 1 to decide whether the balance-pay
     * button appears.
     */
    private var odemeVar = false

    /**
     * A true "odeme" intent extra opens the screen on unpaid invoices.
     */
    override fun kur() { if (intent.getBooleanExtra("odeme", false)) filter = "acik" }

    override suspend fun getir(s: Int) {
        val r = Api.get("faturalar", mapOf("f" to filter, "sayfa" to s.toString()))
        devami = r.optBoolean("devami"); odemeVar = r.optBoolean("odeme")
        // Only page 1 clears the list and draws the header. Later pages keep existing rows and
        // append below them.
        if (s == 1) {
            b.liste.removeAllViews()
            b.ozet.text = "Bakiye: ${r.s("bakiye_metin").ifBlank { "0,00" }}"
            val k = kart(ust = 4)
            // Anything above 0.009 counts as debt and is shown red. For example, 0.005 still shows
            // green.
            val bak = r.optDouble("bakiye", 0.0)
            k.addView(yazi("Hesap bakiyeniz", 12f, gri))
            k.addView(yazi(r.s("bakiye_metin").ifBlank { "0,00" }, 22f,
                android.graphics.Color.parseColor(if (bak > 0.009) "#DC2626" else "#12A150"), true))
            if (r.optDouble("acik_toplam", 0.0) > 0.009)
                k.addView(yazi("Ödenmemiş fatura toplamı: ${tl(r.optDouble("acik_toplam"))}",
                    13f, koyu, ust = 4))
            // Borç varsa bakiyeyi kartla ödeme düğmesi.
            if (odemeVar && bak >= 1) k.addView(dugmeSatiri(kucukDugme("Bakiyeyi kartla öde", true) { odemeOnBilgi("bakiye", 0) }))
            b.liste.addView(k)
            // removeAllViews above detached the cached chip row, so adding it again does not hit
            // an existing parent.
            val u = ust ?: cipler(listOf("tum" to "Tümü", "acik" to "Ödenmemiş"), filter) { filter = it; yukle(1) }.also { ust = it }
            b.liste.addView(u)
        }
        r.optJSONArray("kayitlar")?.let { a -> for (i in 0 until a.length()) b.liste.addView(satir(a.getJSONObject(i))) }
        // The empty message applies only when page 1 came back with no records. An empty later
        // page does not trigger it.
        bosGoster(if (filter == "acik") "Ödenmemiş fatura yok." else "Fatura yok.", s == 1 && (r.optJSONArray("kayitlar")?.length() ?: 0) == 0)
        dahaFazla()
    }

    /**
     * Uses Turkish grouping and decimal marks. For example, 1234.5 becomes "1.234,50 ₺".
     */
    fun tl(v: Double) = "%,.2f %s".format(java.util.Locale("tr"), v, "₺")

    private fun satir(x: JSONObject): View {
        val k = kart(ust = 10) { webAc(x.s("link"), x.s("no")) }
        k.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 lets the invoice number fill the free space and keeps the
            // amount at the right edge.
            addView(yazi(x.s("no"), 14f, koyu, true).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            addView(yazi(x.s("tutar"), 15f, koyu, true))
        })
        // A blank due date is filtered out, so no dangling separator is joined in.
        val alt = listOf("Tarih: ${x.s("tarih")}",
            if (x.s("vade").isNotBlank()) "Vade: ${x.s("vade")}" else "").filter { it.isNotBlank() }
        k.addView(yazi(alt.joinToString("  ·  "), 12f, gri, ust = 4))
        val kalan = x.optDouble("kalan", 0.0)
        // A remaining amount above 0.009 counts as unpaid: red when overdue, amber otherwise.
        // Anything smaller shows as paid.
        if (kalan > 0.009)
            k.addView(yazi("Kalan: ${tl(kalan)}" + if (x.optBoolean("gecikti")) "  ·  vadesi geçti" else "",
                13f, android.graphics.Color.parseColor(if (x.optBoolean("gecikti")) "#DC2626" else "#D97706"), true, ust = 4))
        else k.addView(yazi("✓ Ödendi", 13f, android.graphics.Color.parseColor("#12A150"), true, ust = 4))
        // Satır aksiyonları: Görüntüle + (ödenebilirse) Kartla öde.
        val d = mutableListOf(kucukDugme("Görüntüle", false) { webAc(x.s("link"), x.s("no")) })
        // The invoice id comes from optInt, so a missing id is sent as 0.
        if (x.optBoolean("odenebilir")) d.add(kucukDugme("Kartla öde", true) { odemeOnBilgi("fatura", x.optInt("id")) })
        k.addView(dugmeSatiri(*d.toTypedArray()))
        return k
    }

    // Ödeme öncesi ödenecek tutar onaylatılır (kısmi ödemede tutar da sorulur,
    // 1 ₺'nin altı ya da borcu aşan tutarla başlatılmaz). Sonra ödeme sayfası açılır.
    private fun odemeOnBilgi(t: String, id: Int) {
        // CancellationException is rethrown below so that cancellation is not shown to the user as
        // an error.
        lifecycleScope.launch {
            try {
                val r = Api.get("odeme", mapOf("t" to t, "id" to id.toString()))
                // A missing flag defaults to payable; only an explicit false stops the flow.
                if (!r.optBoolean("odenebilir", true)) {
                    mesaj(r.s("mesaj").ifBlank { "Bu kayıt için ödeme alınamıyor." }); return@launch
                }
                val tutar = r.optDouble("tutar", 0.0)
                val baslik = if (t == "fatura") "Fatura ödemesi · ${r.s("fatura")}" else "Bakiye ödemesi"
                if (r.optBoolean("kismi")) {
                    // Firma kısmi ödemeye izin verir → tutarı onaylatalım (1 ₺ – borç aralığı).
                    val (kutu, e) = girisAlani("Ödenecek tutar (₺)", String.format(java.util.Locale.US, "%.2f", tutar), sayisal = true)
                    // Wraps the input box to add side padding inside the dialog.
                    val ic = LinearLayout(this@MFaturalarActivity).apply {
                        orientation = LinearLayout.VERTICAL; setPadding(20.dp, 4.dp, 20.dp, 0); addView(kutu) }
                    MaterialAlertDialogBuilder(this@MFaturalarActivity)
                        .setTitle(baslik)
                        .setMessage("Borcunuz: ${tl(tutar)}. Daha düşük bir tutar da ödeyebilirsiniz (en az 1 ₺).")
                        .setView(ic)
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Ödemeye geç") { _, _ ->
                            val girilen = e.text.toString().replace(',', '.').toDoubleOrNull()
                            // A comma is accepted as the decimal mark, and 0.001 tolerance allows
                            // the full debt. With a debt of 150.00, "150,00" passes, while "0,5"
                            // and "150.01" are rejected.
                            if (girilen == null || girilen < 1 || girilen > tutar + 0.001)
                                mesaj("1 ₺ ile ${tl(tutar)} arasında bir tutar girin.")
                            else baslat(t, id, girilen, baslik)
                        }.show()
                } else {
                    // Kısmi ödeme yok → tam tutar, yalnız onay.
                    MaterialAlertDialogBuilder(this@MFaturalarActivity)
                        .setTitle(baslik)
                        .setMessage("Ödenecek tutar: ${tl(tutar)}\n\nGüvenli ödeme sayfası açılacak. Kart bilgileriniz uygulamaya ya da firmaya iletilmez.")
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Ödemeye geç") { _, _ -> baslat(t, id, null, baslik) }.show()
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { if (!oturumBitti(e)) mesaj(e.hataMetni()) }
        }
    }

    // Ödeme başlat → dönen url webAc ile açılır. tutar null ise tutar gönderilmez;
    // doluysa kısmi ödeme tutarı olarak gönderilir.
    fun baslat(t: String, id: Int, tutar: Double?, baslik: String) {
        lifecycleScope.launch {
            try {
                val p = mutableMapOf("t" to t, "id" to id.toString())
                // US locale forces a dot decimal, so 75.5 is sent as "75.50". When tutar is null,
                // the key is left out entirely.
                if (tutar != null) p["tutar"] = String.format(java.util.Locale.US, "%.2f", tutar)
                val r = Api.post("odeme_baslat", p)
                // Opens the returned payment URL under the same title as the confirmation dialog.
                webAc(r.s("url"), baslik)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { if (!oturumBitti(e)) mesaj(e.hataMetni()) }
        }
    }
}
