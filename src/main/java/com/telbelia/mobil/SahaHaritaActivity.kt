/*
 * Shows open field service jobs on a Leaflet map inside a WebView, whose page is assembled from
 * asset files. The page signals readiness through the bridge's veriIste, which sets hazirMi, loads
 * the job list from the server, pushes it into the page and then sends the device location. While
 * the activity is resumed, a coroutine re-sends the location every 30 seconds, but only once the
 * page is ready. Bridge calls arrive from the page and are moved onto the UI thread with
 * runOnUiThread. Phone numbers from the latest load are kept in teller, so the page's call button
 * only has to pass a job id.
 */
package com.telbelia.mobil

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.databinding.ActivityHaritaBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Açık saha servislerini WebView'daki Leaflet haritasında gösterir; veri ve
 * konum köprü üzerinden sayfaya aktarılır.
 */
class SahaHaritaActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHaritaBinding

    /** İş id → telefon, haritadaki butonla arama için. */
    private val teller = mutableMapOf<Int, String>()

    /**
     * Holds the periodic location loop so onPause can cancel it; each onResume replaces it with a
     * new job.
     */
    private var konumIsi: Job? = null
    /**
     * Limits the permission dialog to one launch, so the 30-second loop does not reopen it after a
     * refusal; konumIste resets it.
     */
    private var izinSoruldu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHaritaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.subtitle = "Açık saha servisleri · en yakına git"

        binding.kapsam.check(R.id.kBenim)
        // Any chip change reloads the list with the newly selected scope.
        binding.kapsam.setOnCheckedStateChangeListener { _, _ -> yukle() }

        val w = binding.harita
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.setSupportZoom(true)
        w.settings.builtInZoomControls = false
        w.settings.displayZoomControls = false
        w.webViewClient = WebViewClient()
        w.webChromeClient = WebChromeClient()
        // Kopru's annotated methods are the page's only way to call into the activity, under the
        // JavaScript name Nora.
        w.addJavascriptInterface(Kopru(), "Nora")
        // Harita sayfası ve Leaflet dosyaları asset'lerden okunup tek sayfa
        // olarak https baseURL ile yüklenir.
        w.loadDataWithBaseURL(
            "https://appassets.androidplatform.net/",
            sayfa(), "text/html", "utf-8", null,
        )
    }

    private fun metinOku(ad: String): String =
        assets.open(ad).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** harita.html içindeki Leaflet yer tutucularını gerçek dosya içerikleriyle doldurur. */
    private fun sayfa(): String =
        metinOku("harita.html")
            .replace("/*LEAFLET_CSS*/", metinOku("leaflet/leaflet.css"))
            .replace("/*LEAFLET_JS*/", metinOku("leaflet/leaflet.js"))

    override fun onResume() {
        super.onResume()
        // On the first resume the page is not ready yet, so the initial load is left to veriIste;
        // later resumes refresh the list.
        if (hazirMi) {
            yukle()
        }
        // Sayfa hazırsa konumu 30 sn'de bir haritaya aktarır.
        konumIsi = lifecycleScope.launch {
            while (isActive) {
                if (hazirMi) {
                    konumAl()
                }
                // The delay comes after the attempt, so the location is sent at once on resume and
                // then every 30 seconds.
                delay(30_000)
            }
        }
    }

    override fun onPause() {
        konumIsi?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        try {
            binding.harita.removeJavascriptInterface("Nora")
            binding.harita.destroy()
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /** Sayfa köprüden veriIste() çağırınca true olur. */
    private var hazirMi = false

    private fun js(kod: String) {
        // Scripts are skipped once the activity is finishing.
        if (isFinishing) return
        binding.harita.evaluateJavascript(kod, null)
    }

    private fun yukle() {
        binding.yukleniyor.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Any chip other than kTum, including none checked, gives "benim".
                val kapsam = if (binding.kapsam.checkedChipId == R.id.kTum) "tum" else "benim"
                val d = Api.get("saha_harita", mapOf("kapsam" to kapsam))
                // The scope chips are shown only when the response has tum_izin set to true.
                binding.kapsam.visibility = if (d.optBoolean("tum_izin")) View.VISIBLE else View.GONE
                // Liste olduğu gibi sayfaya geçer; telefonlar arama için saklanır.
                val isler = d.optJSONArray("isler")
                // Cleared before refilling so numbers from a previous scope do not linger; a
                // missing "isler" array leaves the map empty.
                teller.clear()
                isler?.let { for (i in 0 until it.length()) {
                    val j = it.getJSONObject(i)
                    // With duplicate ids, the last entry's number wins.
                    teller[j.optInt("id")] = j.s("tel")
                } }
                // JSONObject.quote wraps the whole response as a JavaScript string literal, so
                // veri receives text rather than an object.
                js("veri(${JSONObject.quote(d.toString())})")
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not shown as an error message.
                throw e
            } catch (e: Exception) {
                // A message is shown only when oturumBitti returns false.
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                // Runs on success, failure and cancellation, so the spinner is always hidden.
                binding.yukleniyor.visibility = View.GONE
            }
        }
    }

    // ---- Konum ---------------------------------------------------------

    private val konumIzin = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        if (Konum.izinVar(this)) {
            // The permission result map is ignored; the state is checked again instead.
            konumAl()
        } else {
            js("uyari('Mesafeleri görmek için <b>konum izni</b> verin.')")
        }
    }

    private fun konumAl() {
        if (!Konum.izinVar(this)) {
            if (!izinSoruldu) {
                izinSoruldu = true
                konumIzin.launch(
                    arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                    ),
                )
            }
            // Without permission, no location is requested, whether or not the dialog was
            // launched.
            return
        }
        Konum.al(this) { yer ->
            if (yer != null) {
                // Clears any earlier warning before sending the coordinates.
                js("uyari('')")
                js("konum(${yer.latitude},${yer.longitude})")
            } else {
                js("uyari('Konumunuz alınamadı. <b>GPS / konum</b> açık mı?')")
            }
        }
    }

    // ---- Köprü: sayfa (JS) → Android ------------------------------------

    private inner class Kopru {
        @android.webkit.JavascriptInterface
        fun veriIste() = runOnUiThread {
            // Set before loading so that later resumes and the 30-second loop treat the page as
            // ready.
            hazirMi = true
            yukle()
            konumAl()
        }

        @android.webkit.JavascriptInterface
        fun git(id: Int, lat: String, lng: String, adres: String) = runOnUiThread {
            yolTarifiKonum(this@SahaHaritaActivity, lat, lng, adres)
        }

        @android.webkit.JavascriptInterface
        fun ara(id: Int) = runOnUiThread {
            // An id missing from teller passes an empty number to telefonAc.
            telefonAc(this@SahaHaritaActivity, teller[id].orEmpty())
        }

        @android.webkit.JavascriptInterface
        fun detay(id: Int) = runOnUiThread {
            startActivity(
                Intent(this@SahaHaritaActivity, ServisActivity::class.java).putExtra("id", id),
            )
        }

        @android.webkit.JavascriptInterface
        fun konumIste() = runOnUiThread {
            // Resetting the flag lets a request from the page show the permission dialog again.
            izinSoruldu = false
            konumAl()
        }

        /** Sayfadan gelen adres ve koordinatı sunucuya kaydeder. */
        @android.webkit.JavascriptInterface
        fun konumKaydet(adres: String, lat: String, lng: String, yaklasik: Boolean) = runOnUiThread {
            // Runs in lifecycleScope, so the save is cancelled if the activity is destroyed; other
            // failures are ignored and nothing is shown.
            lifecycleScope.launch {
                try {
                    Api.post(
                        "adres_konum",
                        mapOf("adres" to adres, "lat" to lat, "lng" to lng, "yaklasik" to if (yaklasik) "1" else ""),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Sessiz: kayıt atlanır
                }
            }
        }
    }
}
