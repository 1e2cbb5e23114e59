/*
 * Completes a service delivery: it reads a JSON payload from the intent extra "veri", fills the
 * header fields and builds checkable chips for closing statuses and payment accounts, then on
 * confirmation posts a multipart "teslim" request with form fields and an optional signature PNG.
 * Two insertion-ordered maps link the generated chip view ids to server ids; onCreate fills them
 * and onayla and gonder read them back. Optional photos from camera or gallery collect in one list
 * that survives recreation through the saved state bundle. They are uploaded only after the
 * delivery request succeeds, and on network errors they go to the offline queue.
 */
package com.telbelia.mobil

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityTeslimBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Locale

class TeslimActivity : AppCompatActivity() {

    lateinit var b: ActivityTeslimBinding
    private var id = 0
    /**
     * Generated chip view id to closing status id from "kapanislar"; onayla looks up the group's
     * checked chip id here.
     */
    private val kapanisIdleri = LinkedHashMap<Int, Int>()
    /**
     * Generated chip view id to account id from "hesaplar"; gonder reads it only when collection
     * is switched on.
     */
    private val hesapIdleri = LinkedHashMap<Int, Int>()

    // Teslim fotoğrafı — opsiyonel.
    private val fotolar = ArrayList<Uri>()
    /**
     * Target uri of the current camera shot; it is kept in saved state so the result callback can
     * still add it after the activity is recreated.
     */
    private var fotoUri: Uri? = null
    private lateinit var fotoSay: TextView

    /**
     * TakePicture reports only success, so the uri is added only when ok is true and a cancelled
     * shot adds nothing.
     */
    private val kameraSonuc = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        fotoUri?.let {
            if (ok) {
                fotolar.add(it)
                fotoYaz()
            }
        }
    }
    /**
     * Chosen uris are appended as they are, so picking the same image twice adds it twice.
     */
    private val galeriSonuc = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { l ->
        if (l.isNotEmpty()) {
            fotolar.addAll(l)
            fotoYaz()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTeslimBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }

        // A missing or malformed extra becomes an empty object, which has no "servis" and so
        // closes the screen at once.
        val j = try { JSONObject(intent.getStringExtra("veri") ?: "{}") } catch (e: Exception) { JSONObject() }
        val s = j.optJSONObject("servis") ?: run { finish(); return }
        id = s.optInt("id")
        val yetki = j.optJSONObject("yetki") ?: JSONObject()

        b.fisNo.text = s.s("fis_no")
        b.cari.text = s.s("cari")
        b.cihaz.text = s.s("cihaz")
        b.toplam.text = s.s("tutar")
        // A blank "tutar" hides the total line instead of showing an empty field.
        b.toplam.visibility = if (s.s("tutar").isBlank()) GONE else VISIBLE
        b.teslimAlan.setText(s.s("teslim_eden"))

        // Kapanış durumları (zorunlu seçim).
        j.optJSONArray("kapanislar")?.let { a ->
            for (i in 0 until a.length()) {
                val d = a.getJSONObject(i)
                // A fixed green is passed to renk as the fallback colour.
                val renk = renk(d.s("renk"), Color.parseColor("#12A150"))
                val chip = Chip(this).apply {
                    id = View.generateViewId()
                    text = d.s("ad")
                    isCheckable = true
                    isCheckedIconVisible = false
                    // In each list the first state set applies when the chip is checked, and the
                    // empty set matches every other state; the order matters because the first
                    // match wins.
                    chipBackgroundColor = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(renk, Color.parseColor("#F1F5F9")))
                    setTextColor(ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Color.WHITE, Color.parseColor("#3B4A66"))))
                    chipStrokeWidth = 0f
                }
                b.kapanis.addView(chip)
                kapanisIdleri[chip.id] = d.optInt("id")
                // The first status is preselected, so onayla's "select a status" message only
                // appears when no chip ends up checked.
                if (i == 0) b.kapanis.check(chip.id)
            }
        }

        // Cari yazma (ödeme kartı) — toplam varsa.
        val toplam = if (s.isNull("toplam")) null else s.optDouble("toplam")
        b.odemeKart.visibility = if (toplam == null) GONE else VISIBLE

        // Tahsilat (yetki + hesap listesi varsa).
        val hesaplar = j.optJSONArray("hesaplar")
        // The collection switch appears only when the "tahsilat" permission is true and at least
        // one account exists.
        val tahsilatVar = yetki.optBoolean("tahsilat") && hesaplar != null && hesaplar.length() > 0
        b.swTahsilat.visibility = if (tahsilatVar) VISIBLE else GONE
        // Locale.US forces a dot separator, so 1234.5 is shown as "1234.50".
        if (toplam != null) b.tahsilatTutar.setText("%.2f".format(Locale.US, toplam))
        if (hesaplar != null) {
            for (i in 0 until hesaplar.length()) {
                val h = hesaplar.getJSONObject(i)
                val chip = Chip(this).apply {
                    id = View.generateViewId()
                    text = h.s("ad")
                    isCheckable = true
                }
                b.hesaplar.addView(chip)
                hesapIdleri[chip.id] = h.optInt("id")
                if (i == 0) b.hesaplar.check(chip.id)
            }
        }

        b.swTahsilat.setOnCheckedChangeListener { _, on ->
            b.tahsilatKutu.visibility = if (on) VISIBLE else GONE
        }

        b.imza.setDegisti { b.imzaIpucu.visibility = GONE }
        b.btnTemizle.setOnClickListener { b.imza.temizle(); b.imzaIpucu.visibility = VISIBLE }
        b.btnTeslim.setOnClickListener { onayla() }

        // Restores the pending camera uri and the collected photos before the card is built, so
        // fotoKartiKur's first fotoYaz shows the restored count.
        savedInstanceState?.getString("fotoUri")?.let { fotoUri = Uri.parse(it) }
        savedInstanceState?.getStringArrayList("fotolar")?.let { fotolar.addAll(it.map(Uri::parse)) }
        fotoKartiKur()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fotoUri?.let { outState.putString("fotoUri", it.toString()) }
        outState.putStringArrayList("fotolar", ArrayList(fotolar.map { it.toString() }))
    }

    // ----- Teslim fotoğrafı (opsiyonel) -----

    private fun fotoKartiKur() {
        val kart = beyazKart(this, 12)
        kart.addView(yazi("Teslim fotoğrafı (isteğe bağlı)", 15f, Color.parseColor("#0B1B3F"), kalin = true))
        kart.addView(yazi("Cihazın teslimdeki hâlini çekebilirsiniz; zorunlu değil. Fotoğraflar kayda “teslim” aşamasıyla eklenir.",
            12f, Color.parseColor("#5B6B86"), ust = 2))
        fotoSay = yazi("", 13f, Color.parseColor("#2563EB"), kalin = true, ust = 6)
        kart.addView(fotoSay)
        kart.addView(dugmeSatiri(this,
            kucukDugme(this, "Kamera", true) { kamera() },
            kucukDugme(this, "Galeri", false) {
                try { galeriSonuc.launch("image/*") } catch (e: Exception) { mesaj(this, "Galeri açılamadı.") }
            },
            kucukDugme(this, "Temizle", false) { fotolar.clear(); fotoYaz() }
        ))
        // İmza kartının üstüne ekle.
        val kartGorunum = b.imzaKart.parent as? View
        val ana = kartGorunum?.parent as? ViewGroup
        if (kartGorunum != null && ana != null) {
            ana.addView(kart, ana.indexOfChild(kartGorunum))
        } else (b.imzaKart.parent as ViewGroup).addView(kart)
        fotoYaz()
    }

    private fun fotoYaz() {
        fotoSay.text = if (fotolar.isEmpty()) "Fotoğraf eklenmedi" else "${fotolar.size} fotoğraf eklenecek"
        fotoSay.setTextColor(Color.parseColor(if (fotolar.isEmpty()) "#94A3B8" else "#2563EB"))
    }

    private fun kamera() {
        val dir = File(cacheDir, "foto").apply { mkdirs() }
        // Each shot gets a new timestamped file under cache/foto, shared through the FileProvider
        // authority "<package>.dosya".
        val u = FileProvider.getUriForFile(this, "$packageName.dosya", File(dir, "teslim_${System.currentTimeMillis()}.jpg"))
        fotoUri = u
        try { kameraSonuc.launch(u) } catch (e: Exception) { mesaj(this, "Kamera açılamadı.") }
    }

    /** Seçilen fotoğrafları yükler; ağ hatasında kuyruğa ekler. Sonuç özeti döner. */
    suspend fun fotolariYukle(): String {
        // An empty string is dropped by the blank filter in gonder, so no photo line appears.
        if (fotolar.isEmpty()) return ""
        var ok = 0; var kuyrukta = 0; var hata = 0
        for (u in fotolar) {
            val f = try {
                // Image preparation runs on the IO dispatcher; a failure counts as an error and
                // skips that photo.
                withContext(Dispatchers.IO) { Foto.hazirla(this@TeslimActivity, u) }
            } catch (e: Exception) { hata++; continue }
            try {
                Api.foto(id, f, "teslim", "Teslim fotoğrafı", true)
                ok++
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Only network errors send the photo to the offline queue; any other upload
                // failure is counted as an error.
                if (Kuyruk.agHatasi(e)) {
                    Kuyruk.fotoEkle(id, f, "teslim", "Teslim fotoğrafı", true)
                    kuyrukta++
                } else hata++
            } finally {
                // The prepared file is deleted after every attempt, whatever the outcome.
                f.delete()
            }
        }
        val parca = listOfNotNull(
            if (ok > 0) "$ok teslim fotoğrafı eklendi." else null,
            if (kuyrukta > 0) "$kuyrukta fotoğraf internet gelince yüklenecek." else null,
            if (hata > 0) "$hata fotoğraf yüklenemedi." else null)
        // With 2 uploaded and 1 queued the result is "2 teslim fotoğrafı eklendi. 1 fotoğraf
        // internet gelince yüklenecek."
        return parca.joinToString(" ")
    }

    private fun onayla() {
        // mesaj returns Unit, so the elvis both shows the message and leaves the method.
        val kapanis = kapanisIdleri[b.kapanis.checkedChipId] ?: return mesaj(this, "Kapanış durumu seçin.")
        // An empty signature needs explicit confirmation, and "İmza al" just closes the dialog so
        // the user can sign.
        if (b.imza.bos) {
            MaterialAlertDialogBuilder(this)
                .setTitle("İmza alınmadı")
                .setMessage("Müşteri imzası olmadan teslim edilsin mi?")
                .setNegativeButton("İmza al", null)
                .setPositiveButton("İmzasız teslim et") { _, _ -> gonder(kapanis) }
                .show()
        } else gonder(kapanis)
    }

    private fun gonder(kapanis: Int) {
        // "1" is sent only when the payment card is visible and its switch is on; otherwise "0".
        val cariye = if (b.odemeKart.visibility == VISIBLE) (if (b.swCari.isChecked) "1" else "0") else "0"
        val alanlar = mutableMapOf(
            "id" to id.toString(), "durum_id" to kapanis.toString(),
            "teslim_alan_kisi" to b.teslimAlan.text.toString().trim(),
            "aciklama" to b.aciklama.text.toString().trim(),
            "cariye_yaz" to cariye, "bildir" to (if (b.bildir.isChecked) "1" else "0"))
        if (b.swTahsilat.visibility == VISIBLE && b.swTahsilat.isChecked) {
            val hesap = hesapIdleri[b.hesaplar.checkedChipId]
            // A comma decimal is normalised, so "150,75" is sent as "150.75".
            val tutar = b.tahsilatTutar.text.toString().trim().replace(',', '.')
            // Validation runs before the progress bar and button lock, so a rejected form leaves
            // the screen usable.
            if (hesap == null || tutar.isEmpty()) { mesaj(this, "Tahsilat tutarı ve ödeme yerini seçin."); return }
            alanlar["tahsilat"] = "1"
            alanlar["tahsilat_tutar"] = tutar
            alanlar["hesap_id"] = hesap.toString()
        }
        // The signature is exported as PNG bytes only when something was drawn.
        val imza = if (b.imza.bos) null else b.imza.png()

        b.ilerleme.visibility = VISIBLE
        // Disabled while the request runs, so a second tap sends no second delivery.
        b.btnTeslim.isEnabled = false
        lifecycleScope.launch {
            try {
                // Without a signature the file part name is null.
                val r = Api.cokParcali("teslim", alanlar, if (imza != null) "imza" else null,
                    "imza.png", "image/png", imza)
                // Photos are uploaded only after the delivery request succeeds, and fotolariYukle
                // handles each photo's failure itself, so a photo problem does not undo the
                // result.
                val fotoOzeti = fotolariYukle()
                val ozet = listOf(r.s("mesaj"), r.s("bildirim"), fotoOzeti).filter { it.isNotBlank() }.joinToString("\n")
                mesaj(this@TeslimActivity, ozet.ifBlank { "Teslim edildi." })
                setResult(RESULT_OK, Intent().putExtra("teslim", true))
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error text is shown unless oturumBitti returns true for this exception.
                if (!oturumBitti(this@TeslimActivity, e)) mesaj(this@TeslimActivity, hataMetni(e))
            } finally { b.ilerleme.visibility = GONE; b.btnTeslim.isEnabled = true }
        }
    }
}
