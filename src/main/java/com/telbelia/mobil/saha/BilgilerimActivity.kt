/*
 * Shows the user's own profile on top of SahaListeActivity: getir fetches bilgilerim, and goster
 * rebuilds the whole list with a photo card, an editable personal-info card with a notification
 * switch, and a password card. The "sifre" extra moves the password card from the bottom to the
 * top. Every write, whether photo upload, profile save or password change, goes through islem,
 * which shows the server's message and reloads the screen.
 */
package com.telbelia.mobil.saha

import android.net.Uri
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import com.telbelia.mobil.Api
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Kendi bilgilerim: fotoğraf, kişisel bilgiler, bildirimler ve şifre değiştirme (extra "sifre" ile şifre bölümü başta). */
class BilgilerimActivity : SahaListeActivity() {
    override val baslik = "Bilgilerim"
    override val bosMetin = ""
    override suspend fun getir(): JSONObject = Api.get("bilgilerim")

    /**
     * Reads the picked image fully into memory on the IO dispatcher, then hands the bytes to
     * Api.cokParcali for bilgilerim_foto.
     */
    private val fotoSec = registerForActivityResult(ActivityResultContracts.GetContent()) { u: Uri? ->
        if (u != null) islem {
            val v = withContext(Dispatchers.IO) { contentResolver.openInputStream(u)?.use { it.readBytes() } }
            Api.cokParcali("bilgilerim_foto", emptyMap(), "foto", "foto.jpg", "image/jpeg", v)
        }
    }

    override fun goster(r: JSONObject) {
        val k = r.optJSONObject("bilgiler") ?: JSONObject()
        b.liste.removeAllViews()
        // Built once and added in exactly one of two places, so the card appears a single time
        // whichever way the extra points.
        val sifreKarti = sifreKarti()
        if (intent.getBooleanExtra("sifre", false)) b.liste.addView(sifreKarti)
        b.liste.addView(beyazKart().apply {
            addView(bolumBaslik("Fotoğraf", 0))
            addView(yazi(if (k.s("foto").isBlank()) "Fotoğraf yok" else "Fotoğraf yüklü", 14f))
            addView(kucukDugme("Fotoğraf seç", false) { fotoSec.launch("image/*") })
        })
        val alanlar = listOf("telefon" to "Telefon", "eposta" to "E-posta", "adres" to "Adres")
            .map { (a, e) -> a to girisAlani(e, k.s(a)) }
        b.liste.addView(beyazKart().apply {
            addView(bolumBaslik("Kişisel bilgiler", 0))
            addView(yazi(k.s("ad"), 16f, kalin = true))
            alanlar.forEach { addView(it.second.first) }
            val bildirim = MaterialSwitch(this@BilgilerimActivity).apply {
                // A missing bildirim value shows the switch as on.
                text = "Bildirimler"; isChecked = k.optBoolean("bildirim", true)
            }
            addView(bolumBaslik("Bildirimler"))
            addView(bildirim)
            addView(kucukDugme("Kaydet", true) {
                // Produces telefon, eposta and adres with their trimmed text, plus bildirim as 1
                // or 0.
                val p = alanlar.associate { (a, g) -> a to g.second.text.toString().trim() } +
                    ("bildirim" to if (bildirim.isChecked) "1" else "0")
                islem { Api.post("bilgilerim_kaydet", p) }
            })
        })
        if (!intent.getBooleanExtra("sifre", false)) b.liste.addView(sifreKarti)
    }

    private fun sifreKarti(): LinearLayout = beyazKart().apply {
        addView(bolumBaslik("Şifre değiştir", 0))
        addView(yazi("Şifre değişince diğer cihazlardaki oturumlar kapanır.", 12f))
        val eski = girisAlani("Mevcut şifre"); val yeni = girisAlani("Yeni şifre")
        addView(eski.first); addView(yeni.first)
        addView(kucukDugme("Şifreyi değiştir", true) {
            // Passwords are sent untrimmed, unlike the profile fields.
            islem { Api.post("sifre_degistir", mapOf("eski" to eski.second.text.toString(), "yeni" to yeni.second.text.toString())) }
        })
    }

    /**
     * Runs a write on lifecycleScope and shows the reply's mesaj, or "Kaydedildi." when that is
     * blank, then calls yukle so goster redraws with fresh data; cancellation is rethrown, and
     * other errors are shown unless sahaOturumBitti handles them.
     */
    private fun islem(is_: suspend () -> JSONObject) {
        lifecycleScope.launch {
            try {
                mesaj(is_().s("mesaj").ifBlank { "Kaydedildi." }); yukle()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (!sahaOturumBitti(e)) mesaj(hataMetni(e))
            }
        }
    }
}
