/*
 * Shows the open alarms returned by the "alarmlar" endpoint as a list of cards. onCreate sets up
 * the screen and hands yukle to ekranKur as a callback. onResume calls yukle again, so the list is
 * fetched anew whenever the screen returns to the foreground. yukle runs in lifecycleScope, stores
 * the response's web field and rebuilds viewBinding.liste from scratch. kart turns one alarm
 * object into a card, and ac opens a URL in an external app.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.yolTarifiKonum
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Yönetim - Alarmlar & SOS. Açık alarm listesi; konumlu alarm ve SOS için
 * tek dokunuşla haritada açılır. Alarmı KAPATMAK ve not eklemek web
 * arayüzünden yapılır — bunu burada yazıyla belirtip panel düğmesini gösteriyoruz.
 */
class AlarmlarActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityRotaBinding
    /**
     * Holds the panel address from the last successful load. It stays empty until then, and only a
     * non-blank value adds the panel card.
     */
    private var web = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(this, viewBinding, "Alarmlar ve SOS") { yukle() }
        viewBinding.bos.text = "Açık alarm yok."
    }

    override fun onResume() { super.onResume(); yukle() }

    private fun yukle() {
        viewBinding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("alarmlar")
                web = r.s("web")
                val liste = r.optJSONArray("alarmlar")
                viewBinding.ozet.text = "${r.optInt("adet")} açık alarm · son 7 gün"
                // Clearing first keeps repeated loads (resume plus manual refresh) from stacking
                // duplicate cards.
                viewBinding.liste.removeAllViews()

                // Bilgi + web panel düğmesi
                if (web.isNotBlank()) {
                    val k = beyazKart(this@AlarmlarActivity, 6)
                    k.addView(this@AlarmlarActivity.yazi(
                        "Alarmı kapatmak, not eklemek ve geçmişi görmek için web paneldeki Alarmlar sayfasını açın.",
                        13f, YM_GRI))
                    k.addView(dugmeSatiri(this@AlarmlarActivity,
                        kucukDugme(this@AlarmlarActivity, "Web panelde aç", true) { ac(web) }
                    ))
                    viewBinding.liste.addView(k)
                }

                if (liste != null) for (i in 0 until liste.length()) {
                    viewBinding.liste.addView(kart(liste.getJSONObject(i)))
                }
                // The empty notice depends only on the alarm count, so it shows even when the
                // panel card is present; a missing array counts as zero.
                viewBinding.bos.visibility =
                    if ((liste?.length() ?: 0) == 0) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen cancels the load quietly instead of showing
                // an error message.
                throw e
            } catch (e: Exception) {
                // When oturumBitti returns true, the failure counts as handled there and no
                // message is shown here.
                if (!oturumBitti(this@AlarmlarActivity, e)) mesaj(this@AlarmlarActivity, e.hataMetni())
            } finally { viewBinding.yenile.isRefreshing = false }
        }
    }

    private fun kart(x: JSONObject): View {
        val k = beyazKart(this, 10)
        val r = renk(x.s("renk"), YM_KIRMIZI)
        // Only a tur of exactly "sos" gets the siren icon; every other value, blank included, gets
        // the warning sign.
        val ikon = if (x.s("tur") == "sos") "🚨 " else "⚠ "
        k.addView(yazi(ikon + x.s("baslik"), 16f, r, true))
        // Blank parts are dropped before joining, so project "A", blank staff and time "10:00"
        // give "A  ·  10:00" with no empty separator.
        val alt = listOf(x.s("proje"), x.s("personel"), x.s("zaman"))
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        if (alt.isNotBlank())
            k.addView(yazi(alt, 13f, YM_LACIVERT, false, 4))
        if (x.s("metin").isNotBlank())
            k.addView(yazi(x.s("metin"), 13f, YM_GRI, false, 4))
        val lat = x.s("lat"); val lng = x.s("lng")
        // The route button needs both coordinates; if either is blank, the card has no map action.
        if (lat.isNotBlank() && lng.isNotBlank()) {
            k.addView(dugmeSatiri(this,
                kucukDugme(this, "Haritada aç / yol tarifi", false) {
                    yolTarifiKonum(this, lat, lng, x.s("proje"))
                }
            ))
        }
        return k
    }

    private fun ac(u: String) {
        // ACTION_VIEW throws when no app can handle the URL, and the catch turns that into a short
        // message instead of a crash.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
        catch (e: Exception) { mesaj(this, "Tarayıcı açılamadı.") }
    }
}
