/*
 * Runs the sign-in screen: when a key is already stored it goes straight to the main screen,
 * otherwise it shows the form. giris checks the inputs, sets the server address to https and posts
 * to the "giris" endpoint. On success it stores the key and session data, starts Fcm and opens the
 * main screen. When the error data asks for an account choice or a verification code, hesapSec or
 * kodSor opens a dialog and calls giris again, passing the chosen secim or the entered code along.
 */
package com.telbelia.mobil

import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityGirisBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class GirisActivity : AppCompatActivity() {

    /**
     * Set only when no key is stored; after the early return in onCreate it stays uninitialised,
     * so nothing that uses it may run on that path.
     */
    lateinit var b: ActivityGirisBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        if (!Prefs.anahtar.isNullOrBlank()) { anaEkran(); return }        // zaten giriş yapılmış

        b = ActivityGirisBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.sunucu.setText(Prefs.sunucu)
        // The server box starts visible only when the stored address differs from the default one.
        if (Prefs.sunucu.trimEnd(*charArrayOf()) != "https://sunucu.example".trimEnd(*charArrayOf())) {
            b.sunucuKutu.visibility = View.VISIBLE
        }

        // Logoya beş kez dokunulunca sunucu adresi kutusu açılır
        var dokunma = 0
        b.logo.setOnClickListener {
            // The counter is captured by the lambda and reset after the fifth tap, so five more
            // taps are needed to trigger it again.
            dokunma++
            if (dokunma >= 5) {
                b.sunucuKutu.visibility = View.VISIBLE
                dokunma = 0
            }
        }

        b.btnGiris.setOnClickListener { giris() }
        // Returning true consumes the keyboard action, so the password field's action key just
        // submits.
        b.sifre.setOnEditorActionListener { _, _, _ -> giris(); true }
    }

    /**
     * Retries from the dialogs re-read the form fields, so edits made in the meantime are used
     * together with the given kod and secim.
     */
    private fun giris(kod: String? = null, secim: String? = null) {
        // With the box hidden, any typed address is ignored and the default is used.
        val s = if (b.sunucuKutu.visibility == View.VISIBLE) b.sunucu.text.toString() else "https://sunucu.example"
        val sunucu = s.trim().trimEnd(*charArrayOf())
        val kimlik = b.eposta.text.toString().trim()
        val sifre = b.sifre.text.toString()
        if (sunucu.isEmpty() || kimlik.isEmpty() || sifre.isEmpty()) {
            mesaj(this, "Telefon / e-posta ve şifreyi girin."); return
        }
        if (sunucu.startsWith("http://", true)) {
            mesaj(this, "Sunucu adresi https:// ile başlamalı."); return
        }
        Prefs.sunucu = if (sunucu.startsWith("https://", true)) sunucu else "https://$sunucu"

        // The button stays disabled while the request runs, which blocks double submits; finally
        // enables it again on every outcome.
        b.btnGiris.isEnabled = false; b.ilerleme.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val p = mutableMapOf("kimlik" to kimlik, "sifre" to sifre,
                    "" to "${Build.MANUFACTURER} ${Build.MODEL}")
                if (kod != null) p[""] = kod
                if (secim != null) p["secim"] = secim
                val j = Api.post("giris", p)
                kuyrukSahibiDenetle(this@GirisActivity, j)
                Prefs.subeSecim = ""
                Prefs.subeAd = ""
                Prefs.anahtar = j.getString("anahtar")
                oturumBilgisiYaz(j)
                // Oturum bilgisi anahtar olmadan saklanır
                Prefs.ben = JSONObject(j.toString()).apply { remove("anahtar") }.toString()
                Fcm.baslat(this@GirisActivity)
                anaEkran()
            } catch (e: CancellationException) {
                // Rethrown so that when the coroutine is cancelled, for example because the
                // activity is destroyed, no error message is shown.
                throw e
            } catch (e: ApiHata) {
                if (e.veri?.optBoolean("hesap_sec") == true) {
                    hesapSec(e.veri!!, kod)
                } else if (e.veri?.optBoolean("") == true) {
                    // Hata metni yalnızca girilen kod reddedildiğinde gösterilir
                    kodSor(if (kod != null) e.message ?: "" else "", secim)
                } else {
                    mesaj(this@GirisActivity, hataMetni(e))
                }
            } catch (e: Exception) {
                mesaj(this@GirisActivity, hataMetni(e))
            } finally {
                b.btnGiris.isEnabled = true; b.ilerleme.visibility = View.GONE
            }
        }
    }

    fun hesapSec(v: JSONObject, kod: String?) {
        // With no "hesaplar" array nothing happens; an empty one shows the server's message.
        val l = v.optJSONArray("hesaplar") ?: return
        if (l.length() == 0) {
            mesaj(this, v.s("mesaj")); return
        }
        val adlar = Array(l.length()) { i ->
            val x = l.getJSONObject(i)
            // Each entry is a label line, then the non-blank description and firm parts.
            x.s("") + "\n" + listOf(x.s("aciklama"), x.s("firma")).filter { it.isNotBlank() }.joinToString("")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Hesap seçin")
            .setItems(adlar) { _, i -> giris(kod, l.getJSONObject(i).s("secim")) }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    fun kodSor(hata: String, secim: String? = null) {
        val g = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "6 haneli kod"
            textSize = 22f
            setPadding(48, 32, 48, 32)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("İki adımlı doğrulama")
            .setMessage((if (hata.isNotBlank()) "$hata\n\n" else "") +
                "Telefonunuzdaki doğrulama uygulamasında (Google / Microsoft Authenticator) görünen kodu girin.")
            .setView(g)
            .setPositiveButton("Doğrula") { _, _ ->
                val k = g.text.toString().trim()
                // Only the length is checked; the numeric keyboard is just a hint.
                if (k.length == 6) giris(k, secim) else mesaj(this, "6 haneli kodu girin.")
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    fun anaEkran() {
        startActivity(anaEkranIntent(this))
        // Finishing removes this screen from the back stack, so Back does not return to sign-in.
        finish()
    }
}
