/*
 * Builds a service-intake form in code: a customer card with chips for that customer's registered
 * devices, a device card with text and suggestion fields, and a photo card holding the submit
 * button. Choosing a customer, from the picker or from the cari_id and cari_ad extras, resets
 * cihazId and the device chips and then reloads the devices. Typing a serial number schedules a
 * history lookup after a 500 ms pause. Camera and gallery results are added to fotolar, and gonder
 * validates the form, copies the fields into a string map and hands it to kaydet while
 * gonderiliyor blocks repeat taps.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/** Yeni servis kaydı (ürün kabul): müşteri, cihaz, arıza, kabul fotoğrafları. */
class YeniServisActivity : AppCompatActivity() {
    lateinit var b: ActivityRotaBinding
    /**
     * 0 means no registered device is chosen; cariSecildi resets it to 0, and gonder sends it as
     * it is.
     */
    var cihazId = 0
    /**
     * Set by gonder just before kaydet is launched; while it is true, gonder returns at once.
     */
    var gonderiliyor = false
    val fotolar = ArrayList<Uri>()
    lateinit var urunAdi: EditText
    lateinit var cihazTuru: AutoCompleteTextView
    lateinit var marka: AutoCompleteTextView
    lateinit var model: AutoCompleteTextView
    lateinit var seri: EditText
    lateinit var garanti: CheckBox
    lateinit var sayac: EditText
    lateinit var cihazGrup: ChipGroup
    lateinit var cihazKutu: View
    lateinit var seriUyari: TextView
    private lateinit var ariza: EditText
    private lateinit var cariYazi: TextView
    private lateinit var fotoSay: TextView
    private var cariId = 0
    /**
     * Target URI of the last camera launch; kameraSonuc adds it to fotolar only when the capture
     * reports success.
     */
    private var fotoUri: Uri? = null
    /**
     * Pending serial lookup; it is cancelled on every text change, so only the last edit leads to
     * seriKontrol.
     */
    private var seriIs: Job? = null

    private val kameraSonuc = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        fotoUri?.let { if (ok) { fotolar.add(it); fotoYaz() } }
    }
    private val galeriSonuc = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { l ->
        if (l.isNotEmpty()) { fotolar.addAll(l); fotoYaz() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(b, "Yeni servis kaydı")
        b.ozet.text = "Müşteri ve cihazı seçin, arızayı yazın, kaydedin."
        kur()
        // Only a positive cari_id preselects a customer; a missing name falls back to a generic
        // label.
        intent.getIntExtra("cari_id", 0).takeIf { it > 0 }?.let { cariSecildi(it, intent.getStringExtra("cari_ad") ?: "Seçili müşteri") }
    }

    private fun cariSecildi(id: Int, ad: String) {
        // Clearing cihazId along with the chips stops a device of the previous customer from being
        // submitted with the new one.
        cariId = id; cihazId = 0
        cariYazi.text = ad
        cariYazi.setTextColor(Color.parseColor("#0B1B3F"))
        cihazGrup.removeAllViews(); cihazKutu.visibility = View.GONE
        lifecycleScope.launch { cihazlariYukle(id) }
    }

    /**
     * Wraps a MaterialAutoCompleteTextView in a hinted TextInputLayout and returns both: the
     * layout to add to a card and the field to read from.
     */
    private fun oneriAlani(ipucu: String): Pair<TextInputLayout, AutoCompleteTextView> {
        val k = TextInputLayout(this).apply { hint = ipucu }
        val e = MaterialAutoCompleteTextView(k.context)
        k.addView(e, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return k to e
    }

    private fun kur() {
        val k1 = beyazKart(this, 6)
        k1.addView(yazi("Müşteri", 15f, Color.parseColor("#0B1B3F"), true))
        cariYazi = yazi("Seçilmedi", 14f, Color.parseColor("#5B6B86"), ust = 4)
        k1.addView(cariYazi)
        k1.addView(dugmeSatiri(this, kucukDugme(this, "Müşteri seç", true) {
            cariSec(this, "Müşteri seç") { id, ad -> cariSecildi(id, ad) }
        }))
        cihazKutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
            addView(yazi("Kayıtlı cihazlar", 13f, Color.parseColor("#5B6B86"), true, 8))
            cihazGrup = ChipGroup(this@YeniServisActivity).apply { isSingleSelection = true }
            addView(cihazGrup)
        }
        k1.addView(cihazKutu)
        b.liste.addView(k1)

        val k2 = beyazKart(this, 10)
        k2.addView(yazi("Cihaz", 15f, Color.parseColor("#0B1B3F"), true))
        girisAlani("Ürün / cihaz adı").let { (a, e) -> k2.addView(a); urunAdi = e }
        oneriAlani("Cihaz türü").let { (a, e) -> k2.addView(a); cihazTuru = e }
        oneriAlani("Marka").let { (a, e) -> k2.addView(a); marka = e }
        oneriAlani("Model").let { (a, e) -> k2.addView(a); model = e }
        girisAlani("Seri no").let { (a, e) -> k2.addView(a); seri = e }
        seriUyari = yazi("", 13f, Color.parseColor("#2563EB"), true, 4).apply { visibility = View.GONE }
        k2.addView(seriUyari)
        seri.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                seriIs?.cancel()
                // Each keystroke cancels the previous job and starts one that waits 500 ms, so
                // typing ABC quickly leads to one lookup for ABC, not three.
                seriIs = lifecycleScope.launch { delay(500); seriKontrol() }
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })
        garanti = MaterialCheckBox(this).apply { text = "Garanti kapsamında" }
        k2.addView(garanti)
        girisAlani("Sayaç", null, true).let { (a, e) -> k2.addView(a); sayac = e }
        girisAlani("Arıza / şikâyet", null, false, 3).let { (a, e) -> k2.addView(a); ariza = e }
        b.liste.addView(k2)

        val k3 = beyazKart(this, 10)
        k3.addView(yazi("Kabul fotoğrafları (isteğe bağlı)", 15f, Color.parseColor("#0B1B3F"), true))
        fotoSay = yazi("", 13f, Color.parseColor("#2563EB"), true, 4)
        k3.addView(fotoSay)
        k3.addView(dugmeSatiri(this,
            kucukDugme(this, "Kamera", true) { kamera() },
            kucukDugme(this, "Galeri", false) {
                // The launch can throw when no app handles the image picker, so the user gets a
                // message instead of a crash.
                try { galeriSonuc.launch("image/*") } catch (e: Exception) { mesaj(this, "Galeri açılamadı.") }
            },
            kucukDugme(this, "Temizle", false) { fotolar.clear(); fotoYaz() }))
        fotoYaz()
        k3.addView(MaterialButton(this).apply {
            text = "Kaydı aç"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12.dp }
            setOnClickListener { gonder() }
        })
        b.liste.addView(k3)
    }

    /** Seri numarası geçmişini sorgular (çip seçimi ve yazma sonrası). */
    fun seriKontrol() {
        val sn = seri.text.toString().trim()
        // An empty or whitespace-only serial hides the warning and skips the request.
        if (sn.isEmpty()) { seriUyari.visibility = View.GONE; return }
        // Delegates the trimmed value to the suspend overload; the new coroutine lets plain
        // callbacks call this method.
        lifecycleScope.launch { seriKontrol(sn) }
    }

    private fun fotoYaz() {
        fotoSay.text = if (fotolar.isEmpty()) "Fotoğraf eklenmedi" else "${fotolar.size} fotoğraf eklenecek"
    }

    private fun kamera() {
        val dir = File(cacheDir, "foto").apply { mkdirs() }
        // Each shot gets a timestamped file under cache/foto, exposed through a FileProvider whose
        // authority is the package name plus .dosya, so the camera app can write to it.
        val u = FileProvider.getUriForFile(this, "$packageName.dosya", File(dir, "kabul_${System.currentTimeMillis()}.jpg"))
        fotoUri = u
        try { kameraSonuc.launch(u) } catch (e: Exception) { mesaj(this, "Kamera açılamadı.") }
    }

    private fun gonder() {
        if (gonderiliyor) return
        // Checks run in order and stop at the first failure: the customer first, then the product
        // name; the other fields may be blank.
        if (cariId == 0) return mesaj(this, "Müşteri seçin.")
        if (urunAdi.text.isNullOrBlank()) return mesaj(this, "Ürün / cihaz adını yazın.")
        // Every value is sent as a trimmed string; the checkbox becomes 1 or 0, and the ids go as
        // decimal text, with 0 for an unchosen device.
        val p = mapOf(
            "cari_id" to "$cariId", "cihaz_id" to "$cihazId",
            "urun_adi" to urunAdi.text.toString().trim(), "cihaz_turu" to cihazTuru.text.toString().trim(),
            "marka" to marka.text.toString().trim(), "model" to model.text.toString().trim(),
            "seri_no" to seri.text.toString().trim(), "garanti" to if (garanti.isChecked) "1" else "0",
            "sayac" to sayac.text.toString().trim(), "ariza" to ariza.text.toString().trim())
        // The flag and the refresh spinner are set only after validation passes, so a rejected
        // form can be submitted again right away.
        gonderiliyor = true
        b.yenile.isRefreshing = true
        lifecycleScope.launch { kaydet(p) }
    }
}
