/*
 * Shows staff members' last known positions from the "saha_konumlar" endpoint as a list of cards,
 * refreshed every 30 seconds while the screen is visible. onResume starts a polling coroutine that
 * onPause cancels, and yukle is also handed to ekranKur as its callback. Each yukle call fetches
 * the JSON, rebuilds the list with one kart per entry and shows the empty message when nothing
 * arrives. kart uses once to turn the timestamp into relative minutes.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.yolTarifiKonum
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Personelin son konumlarını listeler (GET saha_konumlar); yalnız okuma, yazma yok.
// Konumu olan kartta "Haritada aç" düğmesi çıkar.
class KonumlarActivity : AppCompatActivity() {
    private lateinit var b: ActivityRotaBinding
    /**
     * Polling job, kept so that a previous loop can be cancelled before a new one starts.
     */
    private var dongu: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(b, "Personel konumları") { yukle() }
        b.bos.text = "Şu an konum gönderen personel yok.\nKonum yalnız mesai ve devriye sırasında gelir."
    }

    // Sayfa açıkken her 30 sn yenile; onPause'da durur.
    override fun onResume() {
        super.onResume()
        // Without this, a second resume would leave two loops polling at once.
        dongu?.cancel()
        dongu = lifecycleScope.launch {
            // yukle launches its own coroutine and returns at once, so the 30 s wait starts when a
            // fetch begins, not when it ends.
            while (true) { yukle(); delay(30_000) }
        }
    }

    override fun onPause() {
        super.onPause()
        dongu?.cancel()
    }

    private fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("saha_konumlar")
                val l = r.optJSONArray("personel")
                // A missing "personel" array counts as 0, which shows the empty message.
                val n = l?.length() ?: 0
                b.ozet.text = "$n personel · son ${r.optInt("dk", 30)} dakika"
                // Old cards are cleared first so that repeated refreshes don't stack duplicates.
                b.liste.removeAllViews()
                l?.let { arr -> for (i in 0 until arr.length()) b.liste.addView(kart(arr.getJSONObject(i))) }
                b.bos.visibility = if (n == 0) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Rethrown so that cancellation stops the coroutine instead of being reported as
                // an error.
                throw e
            } catch (e: Exception) {
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                // Runs on success, error and cancellation alike, so the spinner never stays on.
                b.yenile.isRefreshing = false
            }
        }
    }

    // "yyyy-MM-dd HH:mm:ss" zamanını "12 dk önce" biçimine çevirir; ayrıştırılamazsa
    // metnin kendisini döndürür.
    private fun once(z: String): String = try {
        val t = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(z)?.time ?: 0L
        // The timestamp is parsed in the device time zone. For example, 750 000 ms ago gives
        // 750000 / 60000 = 12, shown as "12 dk önce". A time in the future is clamped to 0 and
        // shown as "az önce".
        val dk = ((System.currentTimeMillis() - t) / 60_000).coerceAtLeast(0)
        if (dk < 1) "az önce" else "$dk dk önce"
    } catch (e: Exception) { z }

    private fun kart(x: JSONObject): View {
        val k = beyazKart(10)
        val devriyede = x.optBoolean("devriyede")
        k.addView(yazi(s(x, "ad"), 16f, YM_LACIVERT, kalin = true))
        val alt = listOf(
            if (devriyede) "Devriyede" else "Mesaide",
            s(x, "proje_ad"),
            once(s(x, "zaman")),
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        k.addView(yazi(alt, 13f, Color.parseColor(if (devriyede) "#0F766E" else "#5B6B86"), ust = 4))
        val lat = s(x, "lat"); val lng = s(x, "lng")
        // The button appears only when both coordinates are non-blank, and they are passed on as
        // strings.
        if (lat.isNotBlank() && lng.isNotBlank())
            k.addView(dugmeSatiri(kucukDugme("Haritada aç", false) { yolTarifiKonum(lat, lng, s(x, "ad")) }))
        return k
    }
}
