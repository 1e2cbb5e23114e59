/*
 * Shows an operations summary screen built from one JSON response fetched from "op_ozet". Each
 * load clears the list container and rebuilds its cards in a fixed order: the optional AI card,
 * the shift card, the patrol card, then the pending-request counts. yukle runs on every onResume
 * and is also handed to ekranKur as its callback. aiKart stores its text view in aiMetin, and the
 * buttons' aiGetir calls later write into it. oranRenk gives one shared green, amber or red colour
 * scale to the shift and patrol percentages.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.ilerlemeCubugu
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Operasyon özeti ekranı: vardiya, devriye ve bekleyen işler. */
class OpOzetActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRotaBinding
    /**
     * Set only when aiKart builds a card; after a reload that has no AI card, it still points at
     * the old, detached view.
     */
    private var aiMetin: TextView? = null
    private val gri = YM_GRI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(binding, "Operasyon özeti") { yukle() }
        binding.bos.text = "Operasyon verisi yok."
    }

    override fun onResume() {
        super.onResume()
        yukle()
    }

    /**
     * The refresh spinner is turned on before the launch and cleared in finally, so it stops after
     * success, failure or cancellation alike.
     */
    private fun yukle() {
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("op_ozet")
                // The list is cleared only after the request returns, so a failed request leaves
                // the previous content on screen.
                binding.liste.removeAllViews()
                binding.ozet.text = "Bugün · ${r.s("tarih")}"
                // The order of these calls sets the order of the cards in the list.
                if (r.optBoolean("ai")) aiKart()
                r.optJSONObject("vardiya")?.let { vardiya(it) }
                r.optJSONObject("devriye")?.let { devriye(it) }
                r.optJSONArray("talepler")?.let { t ->
                    if (t.length() > 0) {
                        binding.liste.addView(bolumBaslik("Bekleyen işler"))
                        val k = beyazKart(6)
                        for (i in 0 until t.length()) {
                            val o = t.getJSONObject(i)
                            val adet = o.optInt("adet")
                            k.addView(
                                yazi(
                                    "${o.s("baslik")}:  $adet", 14f,
                                    when {
                                        // For example, kod "sos" with adet 2 gives red text, adet
                                        // 3 on another row gives navy, and adet 0 gives grey; bold
                                        // is applied only when adet is above 0, and only the first
                                        // row gets a zero top margin.
                                        adet > 0 && o.s("kod") == "sos" -> YM_KIRMIZI
                                        adet > 0 -> YM_LACIVERT
                                        else -> gri
                                    },
                                    adet > 0, if (i == 0) 0 else 6
                                )
                            )
                        }
                        k.addView(yazi("Onay ve kapatma işlemleri web panelden yapılır.", 12f, gri, ust = 8))
                        binding.liste.addView(k)
                    }
                }
                // The empty-state text appears only when no section added a view, for example when
                // every key is absent and talepler is empty.
                binding.bos.visibility = if (binding.liste.childCount == 0) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of the catch
                // below reporting it as an error.
                throw e
            } catch (e: Exception) {
                // An error message is shown only when oturumBitti returns false for this
                // exception.
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                binding.yenile.isRefreshing = false
            }
        }
    }

    /** Yapay zekâ operasyon özeti — sunucuda üretilir. */
    private fun aiKart() {
        val kart = beyazKart(6)
        kart.addView(yazi("Yapay zekâ özeti", 15f, YM_MOR, true))
        val t = yazi("Bugünkü operasyonun kısa değerlendirmesi için dokunun.", 13f, gri, ust = 4)
        aiMetin = t
        kart.addView(t)
        kart.addView(
            dugmeSatiri(
                kucukDugme("Özeti getir", birincil = true) { aiGetir(false) },
                kucukDugme("Yenile", birincil = false) { aiGetir(true) }
            )
        )
        binding.liste.addView(kart)
    }

    /**
     * With yenile true the request carries yenile=1; otherwise it is sent with an empty parameter
     * map.
     */
    private fun aiGetir(yenile: Boolean) {
        val t = aiMetin ?: return
        t.text = "Hazırlanıyor…"
        t.setTextColor(gri)
        lifecycleScope.launch {
            try {
                val r = Api.get("op_ai_ozet", if (yenile) mapOf("yenile" to "1") else emptyMap())
                // Example: a zaman ending "14:37:22" gives "14:37" after takeLast(8) and take(5);
                // a blank zaman becomes null, so no footer is added.
                val zaman = r.s("zaman").takeIf { it.isNotBlank() }?.takeLast(8)?.take(5)
                t.text = r.s("metin").ifBlank { "Özet oluşturulamadı." } +
                        (zaman?.let { "\n\n$it${if (r.optBoolean("onbellek")) " · önbellekten" else ""}" } ?: "")
                t.setTextColor(YM_LACIVERT)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error text keeps the grey colour set before the request.
                if (!oturumBitti(e)) t.text = hataMetni(e)
            }
        }
    }

    /**
     * 95 and above is green, 80 to 94 is amber, and anything lower is red; for example, 87 gives
     * amber.
     */
    private fun oranRenk(o: Int) = Color.parseColor(when { o >= 95 -> "#12A150"; o >= 80 -> "#D97706"; else -> "#DC2626" })

    private fun vardiya(v: JSONObject) {
        binding.liste.addView(bolumBaslik("Vardiya — bugün", ust = 6))
        val k = beyazKart(6)
        // optInt yields 0 for a null or missing value, so the isNull check below separates "no
        // data" from a real 0%.
        val o = v.optInt("oran")
        if (v.isNull("oran")) {
            k.addView(yazi("Doluluk —", 22f, gri, true))
        } else {
            k.addView(yazi("Doluluk %$o", 22f, oranRenk(o), true))
            k.addView(ilerlemeCubugu(o, oranRenk(o)))
        }
        k.addView(
            yazi(
                "Gereken ${v.optInt("gereken")}  ·  planlanan ${v.optInt("planlanan")}  ·  gelen ${v.optInt("gelen")}  ·  sahada ${v.optInt("sahada")}",
                13f, gri, ust = 8
            )
        )
        val eksik = v.optInt("eksik")
        // The shortage line is added only when eksik is positive.
        if (eksik > 0) k.addView(yazi("Eksik personel: $eksik", 14f, YM_KIRMIZI, true, 6))
        binding.liste.addView(k)
        // Project cards are added straight to the list after the summary card, not inside it.
        val l = v.optJSONArray("projeler") ?: return
        for (i in 0 until l.length()) {
            val p = l.getJSONObject(i)
            val po = p.optInt("oran")
            val pk = beyazKart(8)
            pk.addView(yazi(p.s("proje"), 15f, YM_LACIVERT, true))
            // A project with no rate gets no progress bar, and its text shows a dash.
            if (!p.isNull("oran")) pk.addView(ilerlemeCubugu(po, oranRenk(po)))
            pk.addView(
                yazi(
                    "${if (p.isNull("oran")) "—" else "%$po"}  ·  gereken ${p.optInt("gereken")}  ·  gelen ${p.optInt("gelen")}" +
                            (if (p.optInt("eksik") > 0) "  ·  eksik ${p.optInt("eksik")}" else ""),
                    12f, gri, ust = 6
                )
            )
            binding.liste.addView(pk)
        }
    }

    private fun devriye(d: JSONObject) {
        // A blank donem falls back to "son 7 gün".
        binding.liste.addView(bolumBaslik("Devriye — ${d.s("donem").ifBlank { "son 7 gün" }}"))
        val k = beyazKart(6)
        val o = d.optInt("uyum")
        if (d.isNull("uyum")) {
            k.addView(yazi("Nokta uyumu —", 22f, gri, true))
        } else {
            k.addView(yazi("Nokta uyumu %$o", 22f, oranRenk(o), true))
            k.addView(ilerlemeCubugu(o, oranRenk(o)))
        }
        k.addView(
            yazi(
                "Devriye ${d.optInt("devriye")}  ·  tamamlanan ${d.optInt("tamamlanan")}  ·  şu an ${d.optInt("aktif")}",
                13f, gri, ust = 8
            )
        )
        // The missed-patrol line appears only when the count is positive.
        if (d.optInt("kacirilan") > 0) {
            k.addView(yazi("Kaçırılan devriye: ${d.optInt("kacirilan")}", 14f, YM_KIRMIZI, true, 6))
        }
        binding.liste.addView(k)
        val l = d.optJSONArray("projeler") ?: return
        for (i in 0 until l.length()) {
            val p = l.getJSONObject(i)
            val po = p.optInt("oran")
            val pk = beyazKart(8)
            pk.addView(yazi(p.s("proje"), 15f, YM_LACIVERT, true))
            if (!p.isNull("oran")) pk.addView(ilerlemeCubugu(po, oranRenk(po)))
            // The "okunan/toplam" pair shows read points over total points, for example 18/20
            // nokta.
            pk.addView(
                yazi(
                    "${if (p.isNull("oran")) "—" else "%$po"}  ·  ${p.optInt("devriye")} devriye  ·  ${p.optInt("okunan")}/${p.optInt("toplam")} nokta",
                    12f, gri, ust = 6
                )
            )
            binding.liste.addView(pk)
        }
    }
}
