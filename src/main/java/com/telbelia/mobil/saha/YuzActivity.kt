/*
 * Shows the signed-in worker's face-registration status and lets them register, refresh or delete
 * it. Each status response from "yuz_durum", "yuz_kayit" or "yuz_sil" replaces durum and is drawn
 * again by ciz. Registering runs in a fixed order: rizaSor gets consent, cek opens the camera on a
 * cache file, and the camera callback passes the file to kaydet for a multipart upload. Upload
 * errors either reopen consent with the server's new text or offer a retake.
 */
package com.telbelia.mobil.saha

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.Foto
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Çalışanın kendi yüz kaydı: açık rıza, kamerayla fotoğraf, silme.
 * Kayıt yöneticinin onayıyla yüz doğrulamada kullanılır; firma açmadıkça bu
 * ekran "kapalı" gösterir.
 */
class YuzActivity : AppCompatActivity() {

    private lateinit var b: ActivityRotaBinding
    /**
     * Holds the last status JSON from the server and stays null until a load succeeds. rizaSor
     * does nothing while it is null, and kaydet reads the consent version from it.
     */
    internal var durum: JSONObject? = null
    /**
     * Set by cek before the camera starts, so the result callback knows which file the photo was
     * written to.
     */
    private var dosya: File? = null
    /**
     * Blocks a second upload while one is running. The finally block in kaydet clears it.
     */
    private var islemde = false

    /**
     * The callback gets only a success flag. It uploads only when the capture succeeded and the
     * file is not empty, so a cancelled capture does nothing.
     */
    private val kamera = registerForActivityResult(OnKameraCek()) { ok ->
        val f = dosya
        if (ok && f != null && f.length() > 0) kaydet(f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        SahaPrefs.init(this)
        b = ActivityRotaBinding.inflate(layoutInflater)
        // The title falls back to a default when the "baslik" extra is missing. The lambda reloads
        // the status.
        ekranKur(this, b, intent.getStringExtra("baslik") ?: "Yüz kaydım") { yukle() }
        // The text is set once here; ciz only switches its visibility.
        b.bos.text = "Yüz doğrulama firmanızda kapalı."
    }

    override fun onResume() {
        super.onResume()
        // onCreate does not load anything itself, so this first onResume does the initial fetch.
        // Each later return to the screen refreshes the status.
        yukle()
    }

    private fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("yuz_durum")
                // The raw response is cached under "yuz_durum" before it is stored and drawn.
                SahaPrefs.onbellekYaz("yuz_durum", r.toString())
                durum = r
                ciz(r)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not treated as an error by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                if (!sahaOturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                // Stops the spinner on every outcome, success or failure.
                b.yenile.isRefreshing = false
            }
        }
    }

    /**
     * Clears the list and summary first so that repeated calls do not stack cards. A missing
     * "acik" counts as false, so only the empty-state text is shown.
     */
    internal fun ciz(r: JSONObject) {
        b.liste.removeAllViews()
        b.ozet.text = ""
        if (!r.optBoolean("acik")) {
            b.bos.visibility = android.view.View.VISIBLE   // "Yüz doğrulama firmanızda kapalı."
            return
        }
        b.bos.visibility = android.view.View.GONE

        val k = beyazKart(this, 6)
        val d = r.s("durum")
        // "onayli" is green and "bekliyor" is orange. Anything else, including an empty or missing
        // "durum", counts as no record.
        val (metin, renk) = when {
            d == "onayli" -> "Yüz kaydınız onaylı" to SAHA_YESIL
            d == "bekliyor" -> "Yöneticinizin onayı bekleniyor" to SAHA_TURUNCU
            else -> "Yüz kaydınız yok" to SAHA_KIRMIZI
        }
        k.addView(yazi(metin, 17f, renk, true))
        if (r.s("kayit_zamani").isNotBlank())
            k.addView(yazi("Kayıt: ${trTarih(r.s("kayit_zamani"))}", 13f, SAHA_GRI, ust = 4))
        // With both flags true, the sentence reads "mesaiye başlarken ve devriyeye başlarken". It
        // gets " (zorunlu)." only when "mod" is "zorunlu".
        val ne = buildList {
            if (r.optBoolean("mesai_gerekli")) add("mesaiye başlarken")
            if (r.optBoolean("devriye_gerekli")) add("devriyeye başlarken")
        }
        if (ne.isNotEmpty())
            k.addView(yazi("Firmanız ${ne.joinToString(" ve ")} yüz doğrulaması istiyor" +
                    (if (r.s("mod") == "zorunlu") " (zorunlu)." else "."), 13f, SAHA_GRI, ust = 6))
        if (d == "bekliyor")
            k.addView(yazi("Kaydınız yönetici onaylayınca doğrulamada kullanılır.", 12.5f, SAHA_GRI, ust = 6))
        // "riza_guncel" defaults to true when missing. The warning therefore appears only when a
        // record exists and the server explicitly reports false.
        if (d.isNotEmpty() && !r.optBoolean("riza_guncel", true))
            k.addView(yazi("Açık rıza metni güncellendi; kaydınızı yenileyin.", 12.5f, SAHA_TURUNCU, ust = 6))
        val dugmeler = mutableListOf<android.view.View>()
        // The label depends on whether a record exists. The delete button is added only for an
        // existing record.
        dugmeler.add(kucukDugme(if (d.isEmpty()) "Yüzümü kaydet" else "Kaydı yenile", true) { rizaSor() })
        if (d.isNotEmpty()) dugmeler.add(kucukDugme("Kaydımı sil", false) { silSor() })
        k.addView(dugmeSatiri(*dugmeler.toTypedArray()))
        b.liste.addView(k)

        // Açıklama kartı
        val bilgi = beyazKart(this, 10)
        bilgi.addView(yazi("Nasıl çalışır?", 15f, SAHA_LACIVERT, true))
        bilgi.addView(yazi(
            "Fotoğrafınız firmanızın yüz tanıma hesabında saklanır; mesai / devriye " +
                "başlangıcında çektiğiniz fotoğraf bu kayıtla karşılaştırılır. Galeriden " +
                "fotoğraf seçilemez. Rızanızı istediğiniz an “Kaydımı sil” ile geri " +
                "alabilirsiniz.", 13f, SAHA_GRI, ust = 4))
        b.liste.addView(bilgi)
    }

    // ---- rıza + çekim + kayıt ----

    private fun rizaSor() {
        val r = durum ?: return
        val onay = android.widget.CheckBox(this).apply {
            text = "Okudum, onaylıyorum"; setPadding(8.dp, 0, 0, 0)
        }
        val kutu = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(22.dp, 8.dp, 22.dp, 0)
            addView(android.widget.ScrollView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 320.dp)
                addView(yazi(r.s("riza_metni").ifBlank {
                    "Yüz verileriniz yalnız kimlik doğrulaması için işlenir."
                }, 13f, SAHA_LACIVERT))
            })
            addView(onay)
        }
        // The positive button is created with no listener and wired after show(). An unchecked box
        // then leaves the dialog open instead of letting the builder dismiss it.
        val d = MaterialAlertDialogBuilder(this).setTitle("Açık rıza").setView(kutu)
            .setPositiveButton("Devam", null).setNegativeButton("Vazgeç", null).show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (!onay.isChecked) { mesaj("Devam etmek için metni onaylayın."); return@setOnClickListener }
            d.dismiss(); cek()
        }
    }

    private fun cek() {
        val klasor = File(cacheDir, "foto").apply { mkdirs() }
        // A timestamp in the name gives each capture its own file.
        val f = File(klasor, "yuzkayit_${System.currentTimeMillis()}.jpg")
        dosya = f
        try {
            // Failures while building the content URI or starting the camera are caught and shown
            // as a message.
            kamera.launch(FileProvider.getUriForFile(this, packageName + ".dosya", f))
        } catch (_: Exception) {
            mesaj("Kamera açılamadı.")
        }
    }

    private fun kaydet(f: File) {
        // Duplicate calls are ignored while an upload is in progress.
        if (islemde) return
        islemde = true
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            var gecici: File? = null
            try {
                // Runs on the IO dispatcher. The prepared file is kept in gecici so the finally
                // block can delete it too.
                val hazir = withContext(Dispatchers.IO) {
                    Foto.hazirla(this@YuzActivity, android.net.Uri.fromFile(f), 1280)
                }.also { gecici = it }
                // Sends the consent flag with the version the user last saw. The version is an
                // empty string when no status is loaded.
                val alanlar = mapOf(
                    "riza" to "1",
                    "riza_surum" to (durum?.s("riza_surum") ?: ""),
                )
                // The prepared bytes are read on IO and sent as the "foto" part. A successful
                // response replaces the status and redraws the cards.
                val r = Api.cokParcali("yuz_kayit", alanlar, "foto", hazir.name,
                    "image/jpeg", withContext(Dispatchers.IO) { hazir.readBytes() })
                durum = r
                ciz(r)
                mesaj("Yüz kaydınız alındı; yöneticiniz onaylayınca kullanılacak.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (sahaOturumBitti(e)) return@launch
                // Null unless the error is an ApiHata carrying a data payload.
                val veri = (e as? com.telbelia.mobil.ApiHata)?.veri
                // The error code picks the handling. "riza_surum" merges the new consent text and
                // version into durum and asks again, so the next upload carries the new version.
                // "yuz_yok" offers a retake that calls cek directly, without asking for consent
                // again.
                when (SahaApi.kod(e)) {
                    "riza_surum" -> {
                        // Rıza metni bu arada değişmiş; yeni metni gösterip yeniden sor.
                        if (veri != null) durum = (durum ?: JSONObject())
                            .put("riza_metni", veri.s("riza_metni"))
                            .put("riza_surum", veri.s("riza_surum"))
                        mesaj("Rıza metni güncellendi; lütfen yeniden okuyup onaylayın.")
                        rizaSor()
                    }
                    "yuz_yok" -> MaterialAlertDialogBuilder(this@YuzActivity)
                        .setTitle("Yüz algılanamadı")
                        .setMessage(hataMetni(e) + "\n\nAydınlık bir yerde, yüzünüz kadrajın " +
                                "ortasında olacak şekilde tekrar çekin.")
                        .setPositiveButton("Tekrar çek") { _, _ -> cek() }
                        .setNegativeButton("Vazgeç", null).show()
                    else -> mesaj(hataMetni(e))
                }
            } finally {
                // Temporary files are removed on every outcome, a retake makes new ones; delete
                // failures are ignored.
                try { f.delete(); gecici?.delete() } catch (_: Exception) {}
                // Reset only after cleanup, so a new upload cannot start before the old files are
                // deleted.
                islemde = false
                b.yenile.isRefreshing = false
            }
        }
    }

    /**
     * Asks for confirmation first. On "Sil" it posts "yuz_sil" and uses the response as the new
     * status. Errors follow the same session check as yukle.
     */
    private fun silSor() {
        MaterialAlertDialogBuilder(this).setTitle("Yüz kaydı silinsin mi?")
            .setMessage("Yüz kaydınız ve fotoğrafınız silinir, rızanız geri alınır. " +
                "Firmanız doğrulama istiyorsa yöneticinize bildirilir.")
            .setPositiveButton("Sil") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val r = Api.post("yuz_sil", emptyMap())
                        durum = r; ciz(r)
                        mesaj("Yüz kaydınız silindi.")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (!sahaOturumBitti(e)) mesaj(hataMetni(e))
                    }
                }
            }.setNegativeButton("Vazgeç", null).show()
    }
}
