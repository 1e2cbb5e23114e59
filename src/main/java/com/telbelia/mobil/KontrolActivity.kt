/*
 * Shows one checklist, fetched by the `id` intent extra, as cards of items with answer inputs, and
 * posts the answers back to the server. goster rebuilds the whole screen from the server JSON, and
 * madde adds each item's widgets. Those widgets write into two maps keyed by item id and set
 * `degisti`, and cevapJson turns the maps into the save payload. The server's `duzenle` flag
 * decides whether inputs are enabled and whether the save and photo buttons appear. A photo goes
 * through the camera or gallery result, then fotoYukle, which first saves the answers through
 * kaydet and then uploads each image before reloading.
 */
package com.telbelia.mobil

import android.content.ActivityNotFoundException
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Araç kontrol listesi: maddeleri gösterir; cevap, not ve fotoğraf girişi ile kaydetme.
 */
class KontrolActivity : AppCompatActivity() {

    /**
     * View binding, inflated first in onCreate. Every other method reaches views through it, so it
     * must exist before yukle runs.
     */
    private lateinit var b: ActivityRotaBinding
    /**
     * Read from the intent, defaulting to 0, and sent with every request.
     */
    private var id = 0
    /**
     * Comes from the server in goster. When false, inputs are disabled and the save and photo
     * controls are not added.
     */
    private var duzenle = false
    /**
     * Set by any edit listener and cleared by goster and by a successful save. It decides whether
     * geri asks before leaving and whether kaydet skips posting before a photo upload.
     */
    private var degisti = false

    // cevap durumu (madde -> değer / not)
    private val degerler = mutableMapOf<String, String>()
    /**
     * Both maps are cleared in goster and seeded in madde with every item's stored value, even an
     * empty one, so cevapJson posts all items and not only the edited ones.
     */
    private val notlar = mutableMapOf<String, String>()

    // foto — kamera/galeri
    private var fotoMadde: String? = null
    /**
     * Set by kamera just before launch, because TakePicture writes into this Uri and its callback
     * gets only a success flag.
     */
    private var fotoUri: Uri? = null
    /**
     * Starts an upload only on success and only if both the target Uri and the item are still
     * known.
     */
    private val kameraSonuc = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> val u = fotoUri; val m = fotoMadde; if (ok && u != null && m != null) fotoYukle(m, listOf(u)) }
    /**
     * A cancelled picker returns an empty list, so nothing is uploaded.
     */
    private val galeriSonuc = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { l -> val m = fotoMadde; if (l.isNotEmpty() && m != null) fotoYukle(m, l) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        // Registers yukle as the refresh action, then reads `id`, so the first yukle below already
        // has the id.
        ekranKur(b, "Kontrol listesi") { yukle() }
        id = intent.getIntExtra("id", 0)
        // Restores the camera target after recreation, so a photo taken while the activity was
        // rebuilt still reaches its item.
        savedInstanceState?.getString("fotoUri")?.let { fotoUri = Uri.parse(it) }
        fotoMadde = savedInstanceState?.getString("fotoMadde")

        // The toolbar arrow and the system back button both go through geri, so the
        // unsaved-changes prompt covers both.
        b.toolbar.setNavigationOnClickListener { geri() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = geri()
        })

        yukle()
    }

    /** Kamera dönüşünde gereken foto hedefi, aktivite yeniden kurulsa da kaybolmasın. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fotoUri?.let { outState.putString("fotoUri", it.toString()) }
        fotoMadde?.let { outState.putString("fotoMadde", it) }
    }

    /**
     * Asks only when editing and something changed. "Kaydet" saves and closes, and "Kaydetme"
     * closes with RESULT_OK without saving.
     */
    private fun geri() {
        if (degisti && duzenle) {
            MaterialAlertDialogBuilder(this).setTitle("Kaydedilmedi")
                .setMessage("Girdiğiniz cevaplar kaydedilsin mi?")
                .setNegativeButton("Kaydetme") { _, _ -> setResult(RESULT_OK); finish() }
                .setPositiveButton("Kaydet") { _, _ -> kaydet(kapat = true) }.show()
        } else { setResult(RESULT_OK); finish() }
    }

    /**
     * Loads the checklist and renders it. A CancellationException is rethrown so that coroutine
     * cancellation is not shown as an error. Other errors reach mesaj unless oturumBitti returns
     * true, and the spinner is always stopped.
     */
    private fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val a = Api.get("kontrol", mapOf("id" to id.toString()))
                goster(a.getJSONObject("kontrol"))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (!oturumBitti(e)) mesaj(hataMetni(e)) }
            finally { b.yenile.isRefreshing = false }
        }
    }

    /**
     * Replaces all views and state, so a reload drops any unsaved edits.
     */
    private fun goster(k: JSONObject) {
        supportActionBar?.title = k.s("ad")
        duzenle = k.optBoolean("duzenle")
        degisti = false
        degerler.clear(); notlar.clear()

        // For example, dolu 3, toplam 10, zorunlu true and duzenle false give "3/10 madde
        // dolduruldu · teslimden önce zorunlu · salt okunur".
        b.ozet.text =
            "${k.optInt("dolu")}/${k.optInt("toplam")} madde dolduruldu" +
                (if (k.optBoolean("zorunlu")) " · teslimden önce zorunlu" else "") +
                (if (!duzenle) " · salt okunur" else "")

        b.liste.removeAllViews()
        // A header item closes the current card, and following items share one card with dividers
        // between them. For example, [baslik, a, b, baslik, c] gives a header, a card with a, a
        // divider and b, a header, and a card with c.
        var kart: LinearLayout? = null
        val maddeler = k.optJSONArray("maddeler")
        // A missing array gives zero iterations, so the `!!` below runs only when the array
        // exists.
        for (i in 0 until (maddeler?.length() ?: 0)) {
            val m = maddeler!!.getJSONObject(i)
            if (m.s("tip") == "baslik") {
                kart = null
                // A Turkish locale is used so that "i" becomes "İ".
                b.liste.addView(bolumBaslik(m.s("baslik").uppercase(Locale("tr"))))
                continue
            }
            if (kart == null) { kart = beyazKart(6); b.liste.addView(kart) }
            else kart.addView(ayirici())
            madde(kart, m)
        }

        // Shown only in edit mode, and it closes the screen after a successful save.
        if (duzenle) b.liste.addView(
            MaterialButton(this).apply {
                text = "Kaydet"
                ikonla(this, true, 18)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 14.dp; bottomMargin = 24.dp
                }
                setOnClickListener { kaydet(kapat = true) }
            }
        )
    }

    /**
     * The generated view id lets the group listener map checked ids back to answer values. When
     * checked, the chip uses the item's colour at alpha 70 out of 255.
     */
    private fun cip(g: ChipGroup, metin: String, secili: Boolean, renk: Int): Chip {
        val chip = Chip(this)
        chip.setChipDrawable(ChipDrawable.createFromAttributes(this, null, 0,
            com.google.android.material.R.style.Widget_Material3_Chip_Filter))
        chip.id = View.generateViewId()
        chip.text = metin
        chip.isCheckable = true
        chip.isChecked = secili
        chip.isEnabled = duzenle
        // seçiliyken maddenin rengi (saydam), değilken açık gri
        chip.chipBackgroundColor = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(ColorUtils.setAlphaComponent(renk, 70), Color.parseColor("#F1F5F9"))
        )
        g.addView(chip)
        return chip
    }

    /**
     * Adds one item to a card: its title, with "  *" when required, an optional description, the
     * type-specific input, and for non-text types a note field.
     */
    private fun madde(kart: LinearLayout, m: JSONObject) {
        val mid = m.s("id")
        degerler[mid] = m.s("v")
        notlar[mid] = m.s("not")
        val sorun = m.optBoolean("sorun")

        val baslik = yazi(m.s("baslik") + if (m.optBoolean("zorunlu")) "  *" else "",
            15f, kalin = true, ust = 4)
        kart.addView(baslik)
        if (m.s("aciklama").isNotBlank())
            kart.addView(yazi(m.s("aciklama"), 12f, Color.parseColor("#5B6B86")))

        // Not alanı
        val notLayout = TextInputLayout(this, null, com.google.android.material.R.attr.textInputStyle)
            .apply {
                hint = "Not"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 6.dp }
            }
        val notE = TextInputEditText(notLayout.context).apply {
            setText(m.s("not"))
            isEnabled = duzenle
        }
        // Notes are stored trimmed, and any keystroke marks the screen changed.
        notE.doAfterTextChanged { notlar[mid] = it?.toString()?.trim() ?: ""; degisti = true }
        notLayout.addView(notE)
        // The note starts hidden only when it is empty and the item is not flagged as a problem.
        notLayout.visibility = if (m.s("not").isBlank() && !sorun) View.GONE else View.VISIBLE

        // Turns the title red for a problem and reveals the note field. It never hides the field
        // again, so a note shown once stays visible.
        fun sorunGoster(s: Boolean) {
            if (s) notLayout.visibility = View.VISIBLE
            baslik.setTextColor(Color.parseColor(if (s) "#DC2626" else "#0B1B3F"))
        }
        sorunGoster(sorun)

        when (m.s("tip")) {
            "evet", "onay", "secim" -> {
                val g = ChipGroup(this).apply {
                    // With single selection, at most one value per item can be checked.
                    isSingleSelection = true
                }
                // (değer, etiket, renk) eşleşmesi — tip'e göre seçenekler
                val sec = when (m.s("tip")) {
                    "onay" -> listOf(
                        Triple("uygun", "Uygun", Color.parseColor("#12A150")),
                        Triple("degil", "Uygun değil", Color.parseColor("#DC2626")),
                        Triple("na", "Uygulanamaz", Color.parseColor("#5B6B86")),
                    )
                    "evet" -> listOf(
                        Triple("evet", "Evet", Color.parseColor("#12A150")),
                        Triple("hayir", "Hayır", Color.parseColor("#DC2626")),
                    )
                    else -> {
                        // For "secim", each server option is both the stored value and the label.
                        val seceneklerJson = m.optJSONArray("secenekler")
                        (0 until (seceneklerJson?.length() ?: 0)).map {
                            val v = seceneklerJson!!.getString(it)
                            Triple(v, v, Color.parseColor("#1F5EFF"))
                        }
                    }
                }
                // Each value is paired with its chip, and a chip starts checked when it equals the
                // stored answer.
                val cipler = sec.map { (deger, etiket, cipRengi) ->
                    val chip = cip(g, etiket, m.s("v") == deger, cipRengi)
                    deger to chip
                }
                // If no chip is checked, the answer becomes "". Only an "onay" item turns red, and
                // only for "degil".
                g.setOnCheckedStateChangeListener { _, ids ->
                    val deger = cipler.firstOrNull { ids.contains(it.second.id) }?.first ?: ""
                    degerler[mid] = deger
                    degisti = true
                    if (m.s("tip") == "onay") sorunGoster(deger == "degil")
                }
                kart.addView(g)
            }
            "metin" -> {
                // For this type the answer is free text, and no separate note field is added (see
                // below).
                val (l, e) = girisAlani("Yazın", m.s("v"), satir = 2)
                e.isEnabled = duzenle
                e.doAfterTextChanged { degerler[mid] = it?.toString()?.trim() ?: ""; degisti = true }
                kart.addView(l)
            }
            "sayi" -> {
                // JSONObject.isNull is true for both a missing key and a JSON null, so either case
                // means no bound.
                val min = if (m.isNull("min")) null else m.optDouble("min")
                val max = if (m.isNull("max")) null else m.optDouble("max")
                // With min 0 and max 10.5 this gives " (0 – 10,5)". With only min 5 it gives " (5
                // – …)".
                val aralik = if (min != null || max != null)
                    " (${min?.bicim() ?: "…"} – ${max?.bicim() ?: "…"})" else ""
                // The stored value uses a dot and is shown with a comma as the decimal separator.
                val (l, e) = girisAlani(
                    listOf("Değer", m.s("birim")).filter { s -> s.isNotBlank() }
                        .joinToString(" · ") + aralik,
                    m.s("v").replace('.', ','), sayisal = true
                )
                if (m.s("birim").isNotBlank()) l.suffixText = m.s("birim")
                e.isEnabled = duzenle
                // Empty or unparseable text is not flagged. With min 0 and max 100, "120" sets the
                // error and turns the title red, and "50" clears both.
                fun kontrol(t: String) {
                    val n = t.replace(',', '.').toDoubleOrNull()
                    val disarda = n != null && ((min != null && n < min) || (max != null && n > max))
                    l.error = if (disarda) "Uygun aralık dışında" else null
                    sorunGoster(disarda)
                }
                // Checks the stored value once, so an out-of-range answer is already flagged when
                // the screen opens.
                kontrol(m.s("v"))
                e.doAfterTextChanged {
                    val t = it?.toString()?.trim() ?: ""
                    // Saved with a dot, while the field keeps the comma the user typed.
                    degerler[mid] = t.replace(',', '.')
                    degisti = true
                    kontrol(t)
                }
                kart.addView(l)
            }
            "foto" -> {
                val f = m.optJSONArray("fotolar")
                // At most five thumbnails are shown, but the label counts all of them. For
                // example, seven photos give five images and "7 fotoğraf".
                val n = f?.length() ?: 0
                if (n > 0) {
                    val sira = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 6.dp, 0, 0)
                    }
                    for (i in 0 until minOf(n, 5)) {
                        sira.addView(ImageView(this).apply {
                            layoutParams = LinearLayout.LayoutParams(64.dp, 64.dp)
                                .apply { marginEnd = 6.dp }
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            Resim.yukle(this, f!!.getJSONObject(i).s("url"),
                                lifecycleScope, 200)
                        })
                    }
                    kart.addView(sira)
                }
                kart.addView(yazi(
                    if (n > 0) "$n fotoğraf" else "Fotoğraf eklenmedi",
                    12f, Color.parseColor(if (n > 0) "#12A150" else "#5B6B86"), ust = 4))
                if (duzenle) kart.addView(dugmeSatiri(
                    kucukDugme("Fotoğraf çek", true) {
                        // Records the target item before launching, because the result callbacks
                        // read it to know where to upload.
                        fotoMadde = mid
                        kamera()
                    },
                    kucukDugme("Galeriden", false) {
                        fotoMadde = mid
                        galeriSonuc.launch("image/*")
                    }
                ))
            }
        }

        // "metin" items skip the note field entirely.
        if (m.s("tip") != "metin") {
            // not alanı gizliyse düzenleme kipinde açma bağlantısı gösterilir
            if (duzenle && notLayout.visibility == View.GONE) {
                // The link hides itself, shows the note field and moves focus into it.
                val ac = yazi("+ Not ekle", 12f, Color.parseColor("#1F5EFF"), ust = 4).apply {
                    setOnClickListener {
                        notLayout.visibility = View.VISIBLE
                        visibility = View.GONE
                        notE.requestFocus()
                    }
                }
                kart.addView(ac)
            }
            kart.addView(notLayout)
        }
    }

    /**
     * Whole numbers lose their fraction, so 12.0 becomes "12", and other values use a comma, so
     * 2.5 becomes "2,5".
     */
    private fun Double.bicim(): String =
        if (this == Math.floor(this)) toLong().toString() else toString().replace('.', ',')

    /**
     * Produces, for example, {"m1":{"v":"uygun","not":""}} with one entry per item in `degerler`.
     */
    private fun cevapJson(): String {
        val o = JSONObject()
        for ((k, v) in degerler) o.put(k, JSONObject().put("v", v).put("not", notlar[k] ?: ""))
        return o.toString()
    }

    /**
     * Cevapları sunucuya yazar. `sonra` verilmişse mesaj ve kapatma/yenileme yerine o çalışır.
     */
    private fun kaydet(kapat: Boolean, sonra: (() -> Unit)? = null) {
        // Before a photo upload, unchanged answers (or none yet, when a recreated screen has not
        // reloaded) are not posted, so an empty set never overwrites the stored ones.
        if (sonra != null && !degisti) { sonra(); return }
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val a = Api.post("kontrol_kaydet", mapOf(
                    "id" to id.toString(),
                    "cevaplar" to cevapJson()
                ))
                // Cleared only after the post succeeds. If the post fails, `sonra` never runs, so
                // a photo upload that depends on it does not start.
                degisti = false
                when {
                    sonra != null -> sonra()
                    else -> {
                        mesaj(a.s("mesaj"))
                        if (kapat) { setResult(RESULT_OK); finish() } else yukle()
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (!oturumBitti(e)) mesaj(hataMetni(e)) }
            finally { b.yenile.isRefreshing = false }
        }
    }

    // ─── foto (hazırla → parçalı yükle) ───

    private fun kamera() {
        // Each shot gets its own timestamped file under the cache "foto" folder. The FileProvider
        // authority is the package name plus ".dosya".
        val dir = File(cacheDir, "foto").apply { mkdirs() }
        val dosya = File(dir, "kontrol_${System.currentTimeMillis()}.jpg")
        val u = FileProvider.getUriForFile(
            this, "$packageName.dosya", dosya)
        fotoUri = u
        // Without a camera app, only a message is shown and nothing is uploaded.
        try { kameraSonuc.launch(u) }
        catch (e: ActivityNotFoundException) { mesaj("Kamera uygulaması bulunamadı.") }
    }

    /** Önce cevapları kaydeder, ardından fotoğrafları sırayla yükler. */
    private fun fotoYukle(madde: String, uriler: List<Uri>) {
        // Uploads run one at a time, after the answers are saved, so that the reload that follows
        // does not wipe unsaved answers.
        kaydet(kapat = false) {
            b.yenile.isRefreshing = true
            lifecycleScope.launch {
                var n = 0
                try {
                    for (uri in uriler) {
                        // Preparing the file and reading its bytes both run on the IO dispatcher,
                        // off the main thread.
                        val dosya = withContext(Dispatchers.IO) { Foto.hazirla(this@KontrolActivity, uri) }
                        try {
                            Api.cokParcali(
                                "kontrol_foto",
                                mapOf("id" to id.toString(), "madde" to madde),
                                "foto", dosya.name, "image/jpeg",
                                withContext(Dispatchers.IO) { dosya.readBytes() })
                            // Counts only successful uploads. The first failure leaves the loop,
                            // so later images are not sent.
                            n++
                        } finally {
                            // The prepared file is deleted whether or not its upload succeeded.
                            dosya.delete()
                        }
                    }
                    mesaj("$n fotoğraf eklendi.")
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) { if (!oturumBitti(e)) mesaj(hataMetni(e)) }
                finally { b.yenile.isRefreshing = false; yukle() }
            }
        }
    }

}
