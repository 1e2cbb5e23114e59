/*
 * Base activity for management screens. onCreate initialises Prefs and Kuyruk, inflates the route
 * layout and wires pull-to-refresh to yukle(). yukle() first tries to flush queued "ym_" records
 * and then calls the subclass's ciz(); if anything fails, the error text goes in the empty-state
 * view. Subclasses build segment tabs, cards, badge rows, forms, pick fields and date fields with
 * the protected helpers, and they write through yaz(). yaz() may add a uuid and, when there is no
 * connection, can queue a record on the phone. Photo fields share activity-level state so a camera
 * or gallery result reaches the field that asked for it, even after recreation, provided the
 * fields are made again in the same order.
 */
package com.telbelia.mobil.yonetim

import android.Manifest
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Foto
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.dp
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.rozet
import com.telbelia.mobil.yazi
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/** Yönetim (ym_) ekranlarının ortak temeli: kaydır-yenile, segment sekmeler, kartlı satırlar,
 *  başlık kartı, form pencereleri, çevrimdışı kuyruk ve foto alanları.
 *  Alt sınıf: başlık + ciz() (+ gerekirse kur()). */
abstract class YmTemel : AppCompatActivity() {

    /**
     * Assigned in onCreate; every helper that touches b must run after that point.
     */
    protected lateinit var b: ActivityRotaBinding

    /** true: her onResume'da yüklenir; false: yalnız onCreate'te bir kez yüklenir. */
    protected open val otomatikYenile: Boolean = true
    /**
     * Created on the first segment() call and reused afterwards, so later calls replace the chips
     * instead of stacking another bar.
     */
    private var segmentKap: HorizontalScrollView? = null

    /**
     * Read in onCreate and passed to ekranKur, so an override may depend on subclass state that is
     * set up at construction.
     */
    protected abstract val baslik: String

    /** Alt sınıfın ek arayüz kurulumu (ör. segment). */
    protected open fun kur() {}

    /** Ekran içeriğini çizer; yukle() tarafından çağrılır. */
    @Throws(ApiHata::class, JSONException::class)
    protected abstract suspend fun ciz()

    /**
     * Order matters here. Prefs and Kuyruk are initialised before anything uses them, and the
     * binding exists before ekranKur. Photo state is restored before kur(), so photo fields made
     * in kur() can match hedefSira.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this); Kuyruk.init(this)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(this, b, baslik) { yukle() }
        // Foto intent'i sırasında süreç ölürse dosya yolu yine de bulunsun.
        savedInstanceState?.getString("ymFotoUri")?.let { fotoUri = Uri.parse(it) }
        // -1 means no pending photo target; field numbers start at 0, so -1 never matches one.
        hedefSira = savedInstanceState?.getInt("ymFotoHedef", -1) ?: -1
        kur()
        if (!otomatikYenile) yukle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fotoUri?.let { outState.putString("ymFotoUri", it.toString()) }
        // Only the field's number is saved, because the field and its views do not survive
        // recreation.
        fotoHedef?.let { outState.putInt("ymFotoHedef", it.sira) }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so with auto-refresh the first load happens here and not
        // in onCreate.
        if (otomatikYenile) yukle()
    }

    /** Bekleyen ym_ kuyruğunu göndermeyi dener, sonra ciz(); hata olursa metni boş alanında gösterir. */
    fun yukle() {
        // Turned on before the launch and turned off in finally, so the spinner stops on success,
        // on error and on cancellation.
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                // Bekleyen kayıtlar varsa önce gönderilmeye çalışılır; hata yutulur.
                if (Kuyruk.adet("ym_") > 0) {
                    // Runs on the IO dispatcher, and any failure is swallowed, so an unsendable
                    // queue never stops the screen from drawing.
                    withContext(Dispatchers.IO) { try { Kuyruk.isle() } catch (e: Exception) { } }
                }
                // Clears a previous error before drawing; ciz() can show the text again through
                // bos().
                b.bos.visibility = View.GONE
                ciz()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving the screen mid-load is not reported as an
                // error.
                throw e
            } catch (e: Exception) {
                // When oturumBitti returns true, the list and the empty text are left as they are.
                if (oturumBitti(this@YmTemel, e)) return@launch
                // Stale rows are removed so they don't show under the error message.
                b.liste.removeAllViews()
                // Connection errors get an extra hint about pulling to retry; other errors show
                // only hataMetni's text.
                b.bos.text = hataMetni(e) +
                    (if (e is IOException) "\n\nAşağı çekerek yeniden deneyin." else "")
                b.bos.visibility = View.VISIBLE
            } finally {
                b.yenile.isRefreshing = false
            }
        }
    }

    /**
     * Only shows the message; rows already in the list stay.
     */
    protected fun bos(metin: String) { b.bos.text = metin; b.bos.visibility = View.VISIBLE }

    /** Sekme çubuğunu (tek seçimli ChipGroup) yatay kaydırmalı kapsayıcıda kurar/yeniler. */
    protected fun segment(
        l: List<Pair<String, String>>,
        secili: String,
        degisti: (String) -> Unit,
    ) {
        // The first call builds the scroll container and stores it; later calls reuse it.
        val kap = segmentKap ?: run {
            val hsv = HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = 4.dp
                    bottomMargin = 4.dp
                }
                setPadding(16.dp, 0, 16.dp, 0)
                clipToPadding = false
            }
            segmentKap = hsv
            // Inserted as the root's third child, at index 2.
            b.root.addView(hsv, 2)
            hsv
        }
        // The old chip group is dropped, so each call rebuilds the tabs entirely from l.
        kap.removeAllViews()
        val group = ChipGroup(this).apply {
            isSingleLine = true
            isSingleSelection = true
            setBackgroundResource(R.drawable.segment_zemin)
            setPadding(3.dp, 3.dp, 3.dp, 3.dp)
            chipSpacingHorizontal = 2.dp
        }
        l.forEach { (k, ad) ->
            val chip = Chip(this)
            // ChipGroup single selection tracks chips by id, so each chip needs a unique one.
            chip.id = View.generateViewId()
            chip.text = ad
            chip.isCheckable = true
            chip.isCheckedIconVisible = false
            chip.chipStrokeWidth = 0f
            chip.setChipBackgroundColorResource(R.color.chip_zemin)
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_yazi))
            chip.setTypeface(chip.typeface, Typeface.BOLD)
            // Only the chip whose key equals secili starts checked; if no key matches, none is
            // checked.
            chip.isChecked = k == secili
            chip.setOnClickListener {
                // Tapping the current tab would otherwise uncheck it, so it is re-checked. degisti
                // is only called with keys other than the secili of this call, so the caller is
                // expected to call segment() again to move the selection.
                if (k != secili) degisti(k) else chip.isChecked = true
            }
            group.addView(chip)
        }
        kap.addView(group)
    }

    /** Renk şeritli kart satırı; tik verilirse tıklanabilir. */
    protected fun satir(
        baslik: String,
        alt: String,
        renk: Int,
        rozetler: List<Pair<String, Int>> = emptyList(),
        tik: (() -> Unit)? = null,
    ): View {
        // Layout: a white card holds a horizontal row, which holds a 4dp colour strip and a
        // weighted text column.
        val k = beyazKart(8)
        val sat = LinearLayout(this@YmTemel).apply { orientation = LinearLayout.HORIZONTAL }
        sat.addView(
            View(this@YmTemel).apply {
                background = GradientDrawable().apply { cornerRadius = 3.dp.toFloat(); setColor(renk) }
                layoutParams = LinearLayout.LayoutParams(4.dp, LinearLayout.LayoutParams.MATCH_PARENT).apply { marginEnd = 10.dp }
            },
        )
        val sut = LinearLayout(this@YmTemel).apply {
            orientation = LinearLayout.VERTICAL
            // Width 0 with weight 1 makes the column take all the width left after the strip.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        sut.addView(yazi(baslik, 15.5f, YM_LACIVERT, true).apply { maxLines = 2 })
        // A blank subtitle adds no view at all, so the card shrinks to the title.
        if (alt.isNotBlank()) sut.addView(yazi(alt, 12.5f, YM_GRI, false, 2).apply { maxLines = 3 })
        if (rozetler.isNotEmpty()) sut.addView(rozetSatiri(rozetler))
        sat.addView(sut)
        k.addView(sat)
        // The card is clickable and focusable only when tik is given.
        if (tik != null) { k.isClickable = true; k.isFocusable = true; k.setOnClickListener { tik() } }
        return k
    }

    protected fun rozetSatiri(l: List<Pair<String, Int>>): View =
        ChipGroup(this@YmTemel).apply {
            chipSpacingHorizontal = 6.dp
            chipSpacingVertical = 4.dp
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 6.dp }
            // Badges with blank text are skipped; if every badge is blank, the group is empty.
            l.forEach { (s, r) -> if (s.isNotBlank()) addView(TextView(this@YmTemel).apply { rozet(s, r) }) }
        }

    protected fun baslikKart(baslik: String, renk: Int, rozetler: List<Pair<String, Int>>): LinearLayout {
        val k = beyazKart(8)
        k.addView(yazi(baslik, 17f, YM_LACIVERT, true))
        k.addView(rozetSatiri(rozetler))
        // Replaces beyazKart's background with a white box that has 20dp corners and a 1dp border
        // in renk.
        k.background = GradientDrawable().apply {
            cornerRadius = 20.dp.toFloat()
            setColor(Color.WHITE)
            setStroke(1.dp, renk)
        }
        return k
    }

    /** İsteği gönderir. UUID_UCLAR uçlarında uuid yoksa (ve isimsiz değilse) eklenir.
     *  Bağlantı hatasında `kuyruk` açıksa ve en çok bir dosya varsa kayıt telefonda bekletilir
     *  ve null döner; aksi halde hata atılır. */
    protected suspend fun yaz(
        yol: String,
        parametreler: Map<String, String>,
        ozet: String,
        kuyruk: Boolean = true,
        dosyalar: List<Pair<String, File>> = emptyList(),
    ): JSONObject? {
        // For example, for "ym_talep_ac" with no "uuid" and "isimsiz" not "1", a random uuid is
        // added. The same p is used when queuing, so a queued copy carries that uuid.
        val p = if (yol in UUID_UCLAR && !parametreler.containsKey("uuid") && parametreler["isimsiz"] != "1")
            parametreler + ("uuid" to UUID.randomUUID().toString()) else parametreler
        return try {
            if (dosyalar.isNotEmpty()) {
                // Multipart sending runs on the IO dispatcher; a request without files goes
                // through Api.post.
                withContext(Dispatchers.IO) { YmApi.cokDosyaSenkron(yol, p, dosyalar) }
            } else {
                Api.post(yol, p)
            }
        } catch (e: IOException) {
            // The queue takes at most one file. With kuyruk false, or with two or more files, the
            // IOException goes to the caller; islem turns it into a retry dialog. Only IOException
            // is caught here.
            if (!kuyruk || dosyalar.size > 1) throw e
            withContext(Dispatchers.IO) {
                val d = dosyalar.firstOrNull()
                if (d == null) {
                    Kuyruk.ekle(yol, p, ozet)
                } else {
                    // Dosya kuyruk klasörüne kopyalanır.
                    val kopya = File(File(filesDir, "kuyruk").apply { mkdirs() }, "ym_" + System.nanoTime() + ".jpg")
                    d.second.copyTo(kopya, overwrite = true)
                    // The queued file is always sent with the image/jpeg type.
                    Kuyruk.ekle(yol, p, ozet, kopya.absolutePath, d.first, "image/jpeg")
                }
            }
            mesaj(this, "Bağlantı yok — kayıt telefonda bekliyor, bağlantı gelince gönderilecek.")
            // null tells the caller that the record was queued and not sent, so there is no
            // response to read.
            null
        }
    }

    /** Bloğu çalıştırır; bağlantı hatasında yeniden deneme penceresi, diğer hatalarda
     *  (oturum bitmediyse) hata mesajı gösterir. */
    protected fun islem(blok: suspend () -> Unit) {
        // Runs the block on the lifecycle scope, so it is cancelled with the activity;
        // cancellation is rethrown and never shown.
        lifecycleScope.launch {
            try { blok() }
            catch (e: CancellationException) { throw e }
            catch (e: IOException) {
                // The dialog text assumes the only unqueued connection failure is a multi-photo
                // record. "Yeniden dene" runs the same block again through islem, with the same
                // error handling.
                MaterialAlertDialogBuilder(this@YmTemel)
                    .setTitle("Bağlantı yok").setMessage(
                        "Bu kayıt birden çok fotoğraf içerdiği için telefonda bekletilemiyor. " +
                        "İnternet bağlantınızı kontrol edip yeniden deneyin; yazdıklarınız ekranda duruyor."
                    )
                    .setNegativeButton("Kapat", null)
                    .setPositiveButton("Yeniden dene") { _, _ -> islem(blok) }
                    .show()
            }
            catch (e: Exception) {
                // Other errors show hataMetni's text, unless oturumBitti returns true.
                if (!oturumBitti(this@YmTemel, e)) mesaj(this@YmTemel, hataMetni(e))
            }
        }
    }

    /** Form gövdesi: dolgulu dikey sütun. */
    protected fun form(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(20.dp, 8.dp, 20.dp, 0)
    }

    /** Dokununca seçenek listesi açan alan; tag seçilen kodu tutar, okumak için `secim(alan)`. */
    protected fun secimAlani(
        ipucu: String, l: List<Pair<String, String>>, secili: String,
    ): Pair<TextInputLayout, TextInputEditText> {
        // The field starts with the label paired with secili. For example, with l=[("a","Alfa")]
        // and secili "b", the text is "" and the tag is "".
        val (k, e) = girisAlani(ipucu, l.firstOrNull { it.first == secili }?.second ?: "")
        e.tag = if (l.any { it.first == secili }) secili else ""
        // The field can't take focus, so no keyboard opens; a tap opens the option list instead.
        e.isFocusable = false
        e.isCursorVisible = false
        e.setOnClickListener {
            MaterialAlertDialogBuilder(this).setTitle(ipucu)
                .setItems(l.map { it.second }.toTypedArray()) { _, i ->
                    e.tag = l[i].first; e.setText(l[i].second)
                }.show()
        }
        return k to e
    }

    /** Seçilen kod; seçim yoksa "". */
    protected fun secim(e: TextInputEditText): String = e.tag as? String ?: ""

    /** Dokununca tarih seçici açan alan (YYYY-MM-DD); enAz/enCok seçiciyi sınırlar. */
    protected fun tarihAlani(
        ipucu: String, deger: String, enAz: String? = null, enCok: String? = null,
    ): Pair<TextInputLayout, TextInputEditText> {
        val (k, e) = girisAlani(ipucu, deger)
        e.isFocusable = false
        e.isCursorVisible = false
        e.setOnClickListener {
            val c = Calendar.getInstance()
            // The picker opens on the date already in the field; Calendar months start at 0, hence
            // the -1. Text that doesn't match leaves the picker on today's date.
            Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(e.text.toString())?.let {
                c.set(it.groupValues[1].toInt(), it.groupValues[2].toInt() - 1, it.groupValues[3].toInt())
            }
            DatePickerDialog(this, { _, y, ay, g ->
                e.setText(String.format(Locale.US, "%04d-%02d-%02d", y, ay + 1, g))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
                // enCok o günün sonuna kadar seçilebilir.
                enAz?.let { tarihMs(it) }?.let { datePicker.minDate = it }
                // minDate is midnight of enAz. maxDate adds 86,399,000 ms (23:59:59) to midnight
                // of enCok, so enCok itself stays selectable.
                enCok?.let { tarihMs(it) }?.let { datePicker.maxDate = it + 86_399_000L }
            }.show()
        }
        return k to e
    }

    /** YYYY-MM-DD → o günün 00:00:00 anı (yerel), ms; eşleşmezse null. */
    private fun tarihMs(s: String): Long? {
        // Dates are read in the device's local time zone.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(s) ?: return null
        return Calendar.getInstance().apply {
            set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt(), 0, 0, 0)
        }.timeInMillis
    }

    /** Formu pencerede gösterir; olumlu düğme pencereyi kendiliğinden kapatmaz,
     *  `gonder` kapatma işlevini alır. */
    protected fun formPencere(baslik: String, icerik: View, dugme: String, gonder: ((() -> Unit) -> Unit)) {
        // The positive button is created with no listener and shown first, because getButton
        // returns a button only after show().
        val dlg: AlertDialog = MaterialAlertDialogBuilder(this).setTitle(baslik)
            .setView(ScrollView(this).apply { addView(icerik) })
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton(dugme, null)
            .show()
        // Replacing the listener stops the automatic dismiss. gonder must call the given function
        // itself to close the dialog, for example after a successful yaz().
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { gonder { dlg.dismiss() } }
    }

    /**
     * Holds one pending callback while the permission prompt is open; a second konumAl call before
     * the result replaces it.
     */
    private var konumSonuc: ((Location?) -> Unit)? = null

    /** İzin varsa konumu alır; yoksa izin ister ve izin sonucundan sonra konumu alır. */
    protected fun konumAl(sonuc: (Location?) -> Unit) {
        // With permission already granted, Konum.al is called directly and nothing is stored.
        if (Konum.izinVar(this)) { Konum.al(this, sonuc); return }
        konumSonuc = sonuc
        izinler.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * Registered as a property initialiser, so registration happens during construction, before
     * the activity starts, as the result API requires.
     */
    private val izinler = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Runs whether or not the permission was granted. The callback is cleared first, so a
        // later result can't call it again.
        konumSonuc?.let { konumSonuc = null; Konum.al(this, it) }
    }

    // ——— foto ———

    private var fotoUri: Uri? = null
    /**
     * The field that last opened the picker; results are delivered to it.
     */
    private var fotoHedef: FotoAlani? = null
    // After a recreation: the number of the field the photo is for (fields are numbered in the
    // order they are made), and a photo that came back before that field was made again.
    private var hedefSira = -1
    /**
     * Numbers each FotoAlani as it is made, starting at 0 in every new activity instance; this is
     * what makes hedefSira comparable after recreation.
     */
    private var fotoSayac = 0
    private var bekleyenFoto: List<Uri>? = null

    /**
     * If the field is not there yet, the photo is kept in bekleyenFoto until the field with the
     * matching number is made.
     */
    private val kamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = fotoUri
        if (ok && u != null) fotoHedef?.ekle(listOf(u)) ?: run { bekleyenFoto = listOf(u) }
    }
    /**
     * A cancelled gallery pick gives an empty list and changes nothing.
     */
    private val galeri = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { liste ->
        if (liste.isNotEmpty()) fotoHedef?.ekle(liste) ?: run { bekleyenFoto = liste }
    }

    /** Foto alanı: küçük önizlemeler + ekle düğmesi; önizlemeye dokununca kaldırılır;
     *  en çok `enCok` foto. `liste(alan)` gönderim için (alan, dosya) çiftleri verir. */
    inner class FotoAlani(private val enCok: Int, private val etiket: String = "Fotoğraf ekle") {
        /**
         * The caller adds gorunum to its form. It holds a horizontally scrolling thumbnail row
         * and, below it, the add button.
         */
        val gorunum: LinearLayout
        private val resimler: LinearLayout
        private val dugme: MaterialButton
        /**
         * Prepared files in the order they were added; liste() and temizle() work on this list.
         */
        val dosyalar = mutableListOf<File>()
        /**
         * Taken from the activity counter when the field is made, so fields must be made in a
         * fixed order for restoring to work.
         */
        val sira = fotoSayac++

        init {
            gorunum = LinearLayout(this@YmTemel).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 8.dp, 0, 0) }
            resimler = LinearLayout(this@YmTemel).apply { orientation = LinearLayout.HORIZONTAL }
            dugme = kucukDugme(etiket, false) { sec() }
            gorunum.addView(HorizontalScrollView(this@YmTemel).apply {
                isHorizontalScrollBarEnabled = false; addView(resimler)
            })
            gorunum.addView(dugme)
            // After recreation, the field whose number matches becomes the photo target again and
            // takes any photo that arrived before it existed.
            if (sira == hedefSira) { fotoHedef = this; bekleyenFoto?.let { bekleyenFoto = null; ekle(it) } }
        }

        private fun sec() {
            // At the limit, the picker does not open and a message is shown instead.
            if (dosyalar.size >= enCok) { mesaj(this@YmTemel, "En çok $enCok fotoğraf eklenebilir."); return }
            // Set before launching, so the result comes back to this field.
            fotoHedef = this
            MaterialAlertDialogBuilder(this@YmTemel).setTitle(etiket)
                .setItems(arrayOf("Kamera", "Galeri")) { _, i ->
                    if (i == 0) {
                        val dir = File(cacheDir, "foto").apply { mkdirs() }
                        // The file goes under cacheDir/foto with a millisecond name. The authority
                        // must match a FileProvider declared for packageName + ".dosya".
                        val f = File(dir, "ym_" + System.currentTimeMillis() + ".jpg")
                        val u = FileProvider.getUriForFile(this@YmTemel, packageName + ".dosya", f)
                        fotoUri = u
                        try { kamera.launch(u) }   // kamera uygulaması yoksa mesaj gösterilir
                        catch (e: ActivityNotFoundException) { mesaj(this@YmTemel, "Kamera uygulaması bulunamadı.") }
                    }
                    else try { galeri.launch("image/*") }
                    catch (e: ActivityNotFoundException) { mesaj(this@YmTemel, "Galeri açılamadı.") }
                }.show()
        }

        fun ekle(uriler: List<Uri>) {
            lifecycleScope.launch {
                // Only the free slots are used. For example, with enCok 3, one file held and 4
                // uris, only the first 2 are prepared. Each uri is prepared on the IO dispatcher
                // in turn and redrawn after, and a failure shows a message and moves on to the
                // next uri.
                for (u in uriler.take(enCok - dosyalar.size)) {
                    try { dosyalar += withContext(Dispatchers.IO) { Foto.hazirla(this@YmTemel, u) }; ciz() }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { mesaj(this@YmTemel, hataMetni(e)) }
                }
            }
        }

        fun ciz() {
            resimler.removeAllViews()
            // Loops over a copy of the list, since the remove handler changes dosyalar.
            dosyalar.toList().forEach { f ->
                resimler.addView(ImageView(this@YmTemel).apply {
                    layoutParams = LinearLayout.LayoutParams(68.dp, 68.dp).apply { marginEnd = 8.dp }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    background = GradientDrawable().apply { cornerRadius = 12.dp.toFloat(); setColor(Color.parseColor("#E7EBF2")) }
                    // inSampleSize 8 decodes at 1/8 of the width and height, so the 68dp
                    // thumbnails use little memory.
                    setImageBitmap(BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = 8 }))
                    contentDescription = "Fotoğraf (kaldırmak için dokunun)"
                    setOnClickListener {
                        MaterialAlertDialogBuilder(this@YmTemel).setMessage("Bu fotoğraf kaldırılsın mı?")
                            .setNegativeButton("Vazgeç", null)
                            .setPositiveButton("Kaldır") { _, _ -> dosyalar.remove(f); ciz() }.show()
                    }
                })
            }
            // The add button is hidden while the field is full and shown again after a removal.
            dugme.visibility = if (dosyalar.size < enCok) View.VISIBLE else View.GONE
        }

        /** Gövdeye eklenecek dosyalar: (alan, dosya). */
        fun liste(alan: String): List<Pair<String, File>> = dosyalar.map { alan to it }
        /**
         * Empties the list and redraws, which also brings the add button back.
         */
        fun temizle() { dosyalar.clear(); ciz() }
    }

    /** Eksikse otomatik uuid eklenen yazma uçları. */
    private val UUID_UCLAR = setOf(
        "ym_gorev_kaydet", "ym_olay_bildir", "ym_ziyaret_kaydet", "ym_talep_ac",
        "ym_onay_olustur", "ym_filo_yakit", "ym_faaliyet_kaydet",
    )
}
