/*
 * Loads the team endpoint and rebuilds a scrolling list: an optional card linking to the live
 * field map, then one card per technician record. yukle runs in lifecycleScope, so an in-flight
 * request is cancelled along with the activity. It is called from onResume and from the lambda
 * passed to ekranKur. The map URL is kept in a field, so the button's click handler opens whatever
 * the latest load stored.
 */
package com.telbelia.mobil

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Teknisyenler + canlı saha haritası. */
class EkipActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRotaBinding
    private var harita = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(binding, "Ekip durumu") { yukle() }
        binding.bos.text = "Teknisyen yok."
    }

    override fun onResume() {
        super.onResume()
        // The first load also happens here, since onResume follows onCreate, and every return to
        // the screen refetches.
        yukle()
    }

    private fun yukle() {
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val v = Api.get("ekip")
                val liste = v.getJSONArray("kayitlar")
                binding.ozet.text = v.s("ozet")
                harita = v.s("harita")
                // Cleared only after the response has parsed, so a failed request leaves the
                // previous cards in place; without it each reload would append duplicates.
                binding.liste.removeAllViews()

                if (harita.isNotBlank()) {
                    val kart = beyazKart(6)
                    kart.addView(yazi("Canlı saha haritası", 15f, Color.parseColor("#0B1B3F"), true))
                    kart.addView(yazi(
                        "Personelin şu anki konumu, bugünkü izi ve gideceği adresler web panelde haritada. " +
                            "(Konum, personel uygulamada “Canlı konum paylaşımı”nı açınca gelir.)",
                        12f, Color.parseColor("#5B6B86"), ust = 2))
                    kart.addView(dugmeSatiri(kucukDugme("Haritayı aç", true) {
                        try {
                            // Fails when no app handles the URL; the catch shows a message instead
                            // of letting the activity crash.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(harita)))
                        } catch (e: Exception) { mesaj("Tarayıcı açılamadı.") }
                    }))
                    binding.liste.addView(kart)
                }

                for (i in 0 until liste.length()) {
                    binding.liste.addView(kart(liste.getJSONObject(i)))
                }
                // The empty notice depends only on the record count, so it can appear below the
                // map card.
                binding.bos.visibility = if (liste.length() == 0) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not shown to the user as an error.
                throw e
            } catch (e: Exception) {
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                // Runs on success, failure and cancellation, so the spinner is always turned off.
                binding.yenile.isRefreshing = false
            }
        }
    }

    private fun kart(x: JSONObject): View {
        val k = beyazKart(10)
        // Başlık: teknisyen adı, aktifse işaretli.
        k.addView(yazi(
            x.s("ad") + if (x.optBoolean("aktif")) "  ●" else "",
            16f, Color.parseColor("#0B1B3F"), true
        ))
        // Durum ve zaman tek satırda.
        val zaman = x.s("zaman")
        // With zaman "10:30" and durum "Sahada" this reads "Sahada  ·  10:30"; a blank zaman
        // leaves only the status, coloured by renk.
        k.addView(yazi(
            x.s("durum") + if (zaman.isBlank()) "" else "  ·  $zaman",
            14f, renk(x.s("renk")), true, ust = 4
        ))
        // Bugünkü iş özeti.
        val ozet = "Açık iş: ${x.optInt("acik")}  ·  geciken: ${x.optInt("geciken")}  ·  " +
            "bugün randevu: ${x.optInt("bugun")}  ·  bugün kapanan: ${x.optInt("kapanan")}"
        k.addView(yazi(ozet, 12f, Color.parseColor("#5B6B86"), ust = 4))

        // Canlı konum satırı (varsa) + konuma git.
        if (x.s("konum_zaman").isNotBlank()) {
            // The suffix is added only when pil is present and not JSON null; pil 80 gives "  ·  🔋
            // %80".
            val pil = if (x.has("pil") && !x.isNull("pil")) "  ·  🔋 %${x.optInt("pil")}" else ""
            k.addView(yazi("📍 Konum: ${x.s("konum_zaman")}$pil",
                12f,
                Color.parseColor(if (x.s("konum_zaman").startsWith("canlı")) "#12A150" else "#5B6B86"),
                ust = 4))
        }
        if (x.s("konum").isNotBlank()) {
            k.addView(dugmeSatiri(kucukDugme("Konumu haritada aç", false) {
                try {
                    // konum serves as both the coordinates and the query, with the encoded name as
                    // the label: konum "41.0,29.0" and ad "Ekip A" give
                    // geo:41.0,29.0?q=41.0,29.0(Ekip%20A).
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:${x.s("konum")}?q=${x.s("konum")}(${Uri.encode(x.s("ad"))})")))
                } catch (e: Exception) { mesaj("Harita uygulaması bulunamadı.") }
            }))
        }
        return k
    }
}
