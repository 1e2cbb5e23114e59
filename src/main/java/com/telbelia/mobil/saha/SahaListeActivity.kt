/*
 * Base for list screens: onCreate initialises the preference stores and queue, binds the layout,
 * wires refresh to yukle and shows any cached JSON at once, then onResume calls yukle for fresh
 * data. Subclasses supply the title, empty text, fetch (getir) and rendering (goster). A non-empty
 * onbellekAnahtari turns on caching: each successful fetch is stored and is drawn again when a
 * transient error hits. Errors go first to the session check, then a closed module ends the
 * screen, and anything else shows a message.
 */
package com.telbelia.mobil.saha

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Liste ekranları için ortak iskelet: başlık çubuğu, yenile-çek ve isteğe bağlı önbellek.
 */
abstract class SahaListeActivity : AppCompatActivity() {
    protected lateinit var b: ActivityRotaBinding
    abstract val baslik: String
    abstract val bosMetin: String
    /**
     * An empty string means no caching, so every cache read and write is skipped.
     */
    open val onbellekAnahtari: String = ""
    abstract suspend fun getir(): JSONObject
    abstract fun goster(r: JSONObject)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores are initialised before the cache read below and before any fetch.
        Prefs.init(this)
        SahaPrefs.init(this)
        SahaKuyruk.init(this)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(b, baslik) { yukle() }
        b.bos.text = bosMetin
        if (onbellekAnahtari.isNotEmpty()) {
            // The cached copy is shown immediately. Malformed JSON is ignored, and the fresh load
            // replaces the copy.
            SahaPrefs.onbellek(onbellekAnahtari)?.let { eski ->
                try {
                    goster(JSONObject(eski))
                } catch (_: Exception) {
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        yukle()
    }

    fun bos(goster: Boolean) {
        b.bos.visibility = if (goster) View.VISIBLE else View.GONE
    }

    /**
     * Sets the spinner and fetches on lifecycleScope. The finally block clears the spinner even on
     * cancel or error.
     */
    fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = getir()
                if (onbellekAnahtari.isNotEmpty()) {
                    SahaPrefs.onbellekYaz(onbellekAnahtari, r.toString())
                }
                goster(r)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being shown as an
                // error.
                throw e
            } catch (e: Exception) {
                // A dropped session has already been sent to login, so nothing else runs.
                if (sahaOturumBitti(e)) return@launch
                when {
                    SahaApi.kod(e) == "modul_kapali" -> {
                        mesaj(hataMetni(e))
                        finish()
                    }
                    // Geçici hata: önbellek varsa son alınan bilgilerin gösterildiğini bildir.
                    SahaApi.gecici(e) && onbellekAnahtari.isNotEmpty() &&
                        SahaPrefs.onbellek(onbellekAnahtari) != null -> {
                        // The key may have changed since onCreate (another month): its copy is drawn.
                        try { goster(JSONObject(SahaPrefs.onbellek(onbellekAnahtari)!!)) } catch (_: Exception) {}
                        b.ozet.text = "Çevrimdışı — son alınan bilgiler gösteriliyor."
                    }
                    else -> mesaj(hataMetni(e))
                }
            } finally {
                b.yenile.isRefreshing = false
            }
        }
    }
}
