/*
 * Builds screen pieces in code rather than from layout files: texts, white cards, buttons, input
 * fields, dividers, progress bars, pickers and search dialogs. Each helper returns a finished view
 * whose LayoutParams suit a vertical LinearLayout parent. Pickers hand their result to a callback.
 * tarihSaatSec chains a date picker into a time picker. cariSec and stokSec share one private
 * search dialog that starts a new search coroutine on every text change and cancels the previous
 * one. Each search fills lists that stay index-aligned with the dialog's adapter, so a tapped row
 * index maps back to an id or a record. The context-first functions at the end only delegate to
 * the extensions.
 */
package com.telbelia.mobil

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Ekranların kodla kurulan ortak parçaları: yazı, beyaz kart, düğmeler, giriş alanı, pencereler.
// Her biri Context uzantısıdır; "bağlam başta" biçimi (yazi(this, …)) aynı işi yapar.

private val LACIVERT = Color.parseColor("#0B1B3F")
/**
 * Secondary text colour for labels, section headers and hint lines.
 */
private val GRI = Color.parseColor("#5B6B86")
/**
 * Shared by card borders and divider lines, so one change restyles both.
 */
private val CIZGI = Color.parseColor("#E3E8F0")
/**
 * Short names for MATCH_PARENT and WRAP_CONTENT, used by every LayoutParams built here.
 */
private const val DOLU = LinearLayout.LayoutParams.MATCH_PARENT
private const val SARIK = LinearLayout.LayoutParams.WRAP_CONTENT

/**
 * Looked up through the Context on every call, so each helper that uses the brand colour needs a
 * Context.
 */
private fun Context.markaRengi() = ContextCompat.getColor(this, R.color.marka)

/** Yazı: boyut sp; ust, üstteki boşluk (dp, iç boşluk olarak). */
fun Context.yazi(metin: String, boyut: Float, renk: Int = LACIVERT, kalin: Boolean = false, ust: Int = 0): TextView =
    TextView(this).apply {
        text = metin; textSize = boyut; setTextColor(renk)
        // Keeps the current typeface family and only adds the bold style.
        if (kalin) setTypeface(typeface, Typeface.BOLD)
        // The top gap is padding, not margin, so it works without any LayoutParams and adds to the
        // view's own height.
        setPadding(0, ust.dp, 0, 0)
    }

/** Beyaz, yuvarlak köşeli dikey kart; ust, üstündeki boşluk (dp). Renk bu etiketle kartı tanır. */
fun Context.beyazKart(ust: Int = 8): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(16.dp, 14.dp, 16.dp, 14.dp)
    // White fill, rounded corners and a thin CIZGI border make up the card look.
    background = GradientDrawable().apply { cornerRadius = 20.dp.toFloat(); setColor(Color.WHITE); setStroke(1.dp, CIZGI) }
    // ust becomes topMargin, so consecutive cards stack with that gap; the width always fills the
    // parent.
    layoutParams = LinearLayout.LayoutParams(DOLU, SARIK).apply { topMargin = ust.dp }
    // A true tag under the R.id.nora_kart key marks this view as one of these cards for any code
    // that checks that key.
    setTag(R.id.nora_kart, true)
}

/** Küçük düğme: birincil ise marka renginde dolu, değilse çerçeveli. */
fun Context.kucukDugme(metin: String, birincil: Boolean, tik: () -> Unit): MaterialButton =
    MaterialButton(this, null, if (birincil) com.google.android.material.R.attr.materialButtonStyle
        else com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        // The style attribute given to the constructor picks the filled or outlined Material
        // style; every setting from here on overrides that style.
        text = metin; textSize = 13f; isAllCaps = false
        // Zero insets and a 40 dp minimum keep the button as tall as its content rather than
        // Material's default touch height; minHeight (TextView) and minimumHeight (View) are
        // separate limits, so both are set.
        cornerRadius = 12.dp; insetTop = 0; insetBottom = 0; minHeight = 40.dp; minimumHeight = 40.dp
        setPadding(14.dp, 0, 14.dp, 0)
        layoutParams = LinearLayout.LayoutParams(SARIK, SARIK)
        // Colours are set after the style, so both variants use the brand colour instead of the
        // theme's colours.
        if (birincil) { backgroundTintList = ColorStateList.valueOf(markaRengi()); setTextColor(Color.WHITE) }
        else { strokeColor = ColorStateList.valueOf(markaRengi()); setTextColor(markaRengi()) }
        setOnClickListener { tik() }
    }

/** Düğmeleri yan yana dizer; sığmayan alt satıra geçer. */
fun Context.dugmeSatiri(vararg d: View): View = ChipGroup(this).apply {
    // ChipGroup serves here as a wrapping flow container for any views, not only chips; its chip
    // spacing applies to the added buttons.
    chipSpacingHorizontal = 8.dp; chipSpacingVertical = 6.dp
    layoutParams = LinearLayout.LayoutParams(DOLU, SARIK).apply { topMargin = 10.dp }
    d.forEach { addView(it) }
}

/** Çerçeveli giriş alanı; sayisal ondalık sayı klavyesi açar, satir > 1 çok satırlıdır. */
fun Context.girisAlani(etiket: String, deger: String? = null, sayisal: Boolean = false, satir: Int = 1): Pair<TextInputLayout, TextInputEditText> {
    val k = TextInputLayout(this).apply {
        boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE; hint = etiket
        layoutParams = LinearLayout.LayoutParams(DOLU, SARIK).apply { topMargin = 8.dp }
    }
    // The edit text is built with the layout's context and added to k below; TextInputLayout needs
    // it as a child to draw the hint and the outline.
    val e = TextInputEditText(k.context).apply {
        // sayisal takes precedence, so a numeric field never gets the multi-line flag, even with
        // satir > 1.
        inputType = when {
            sayisal -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            satir > 1 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        // Only the minimum height grows; TOP|START keeps the text at the top of the taller box
        // instead of centring it vertically.
        if (satir > 1) { minLines = satir; gravity = Gravity.TOP or Gravity.START }
        // A null deger gives an empty field.
        setText(deger.orEmpty())
    }
    k.addView(e, LinearLayout.LayoutParams(DOLU, SARIK))
    // Both views are returned because callers add the layout to a parent but read or watch the
    // edit text.
    return k to e
}

/** Kartların üstündeki küçük, gri bölüm başlığı; ust, üstteki boşluk (dp). */
fun Context.bolumBaslik(metin: String, ust: Int = 16): View = yazi(metin, 12.5f, GRI, true).apply {
    // This replaces all of yazi's padding: ust becomes top padding here, and 4 dp is added on the
    // other sides.
    letterSpacing = 0.04f; setPadding(4.dp, ust.dp, 4.dp, 4.dp)
}

/** "Etiket   değer" satırı; değer boşsa etiket tek başına durur. */
fun Context.bilgiSatiri(etiket: String, deger: String): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; setPadding(0, 4.dp, 0, 4.dp)
    // Zero widths with weights 0.4 and 0.6 split the row 40/60 whatever the text lengths; a long
    // value wraps inside its 60% share.
    addView(yazi(etiket, 13f, GRI), LinearLayout.LayoutParams(0, SARIK, 0.4f))
    addView(yazi(deger, 14f), LinearLayout.LayoutParams(0, SARIK, 0.6f))
}

/** ActivityRotaBinding ekranını kurar: araç çubuğu (geri oku ile), başlık, kaydır-yenile (yenile yoksa kapalı). */
fun AppCompatActivity.ekranKur(b: ActivityRotaBinding, baslik: String, yenile: (() -> Unit)? = null) {
    // The binding becomes the content first, then its toolbar becomes the action bar, so the title
    // and up arrow below apply to it.
    setContentView(b.root)
    setSupportActionBar(b.toolbar)
    supportActionBar?.title = baslik
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    // The navigation arrow just closes this activity.
    b.toolbar.setNavigationOnClickListener { finish() }
    // "Benim / tümü" çipleri yalnız rota ekranınındır.
    b.kapsam.visibility = View.GONE
    // The empty-state view starts hidden; screens show it themselves.
    b.bos.visibility = View.GONE
    b.yenile.setColorSchemeColors(markaRengi())
    // Without a callback, pull-to-refresh is switched off, so a pull-down does nothing.
    if (yenile == null) b.yenile.isEnabled = false else b.yenile.setOnRefreshListener { yenile() }
}

/** Tek seçimli liste penceresi; seçilen sıra sec'e gider. */
fun Context.secenekSec(baslik: String, secenekler: List<String>, sec: (Int) -> Unit) {
    // The negative button has no listener, so Vazgeç only dismisses and sec is not called.
    MaterialAlertDialogBuilder(this).setTitle(baslik)
        .setItems(secenekler.toTypedArray()) { _, i -> sec(i) }
        .setNegativeButton("Vazgeç", null).show()
}

/** İnce yatay çizgi. */
fun Context.ayirici(): View = View(this).apply {
    setBackgroundColor(CIZGI)
    layoutParams = LinearLayout.LayoutParams(DOLU, 1.dp).apply { topMargin = 8.dp; bottomMargin = 8.dp }
}

/** Yüzde (0–100) çubuğu, verilen renkte. */
fun Context.ilerlemeCubugu(yuzde: Int, renk: Int): View = LinearProgressIndicator(this).apply {
    // Values outside 0–100 are clamped, so -5 shows an empty bar and 130 a full one.
    max = 100; progress = yuzde.coerceIn(0, 100)
    // The track is the same colour at alpha 40 of 255, a faint copy of the bar.
    setIndicatorColor(renk); trackColor = ColorUtils.setAlphaComponent(renk, 40)
    trackThickness = 6.dp; trackCornerRadius = 3.dp
    layoutParams = LinearLayout.LayoutParams(DOLU, SARIK).apply { topMargin = 6.dp }
}

/** Önce tarih, sonra saat sorar; sonuç "yyyy-MM-dd HH:mm". onceki bu biçimdeyse oradan açılır. */
fun Context.tarihSaatSec(onceki: String, sec: (String) -> Unit) {
    // Starts from the current moment; a matching onceki overrides it below.
    val c = Calendar.getInstance()
    // Only a prefix has to match: yyyy-MM-dd, optionally followed by a space or T and HH:mm;
    // anything after the minutes is ignored.
    Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[ T](\d{2}):(\d{2}))?""").find(onceki)?.groupValues?.let { g ->
        c.set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt())
        // The month in the text is 1-based while Calendar months are 0-based, hence the -1 just
        // above. Time groups that did not take part come back empty, so a date-only value keeps
        // the current hour and minute.
        if (g[4].isNotEmpty()) { c.set(Calendar.HOUR_OF_DAY, g[4].toInt()); c.set(Calendar.MINUTE, g[5].toInt()) }
    }
    // The time picker opens only after a date is chosen, and cancelling either dialog never calls
    // sec. The picker's 0-based month gets +1 again, the clock is 24-hour, and Locale.US keeps
    // ASCII digits whatever the device language.
    DatePickerDialog(this, { _, y, ay, gun ->
        TimePickerDialog(this, { _, sa, dk ->
            sec(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", y, ay + 1, gun, sa, dk))
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
}

/** Metni paylaşım seçicisiyle gönderir. */
fun Context.paylas(metin: String) {
    // The chooser lets the user pick the target app, with Paylaş as its title.
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, metin), "Paylaş"))
}

/** WhatsApp sohbetini açar; 0 ile ya da 10 haneyle başlayan numaraya 90 eklenir. */
fun whatsappAc(c: Context, tel: String, metin: String) {
    // Spaces, dashes, brackets and a leading + are all dropped, so only digits are kept.
    val n = tel.filter { it.isDigit() }
    // Fewer than 10 digits shows a message, and no intent is sent.
    if (n.length < 10) { c.mesaj("Telefon numarası yok."); return }
    // Example: 0532 123 45 67 becomes 05321234567 and then 905321234567; 5321234567 (10 digits)
    // also becomes 905321234567; 905321234567 stays as it is.
    val no = if (n.startsWith("0")) "9$n" else if (n.length == 10) "90$n" else n
    // The message is URL-encoded into the wa.me link. If no app handles the VIEW intent, the
    // exception becomes a message instead of a crash.
    try { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$no?text=" + Uri.encode(metin)))) }
    catch (_: Exception) { c.mesaj("WhatsApp açılamadı.") }
}

/** Büyük düğmeye metnine uyan ikonu (Renk tablosundan, yoksa onay) ve renklerini verir; boyut dp. */
fun ikonla(b: MaterialButton, birincil: Boolean, boyut: Int) {
    val m = b.context.markaRengi()
    // The lookup uses the button's current text, so the text must be set before this call; a null
    // result falls back to ic_onay.
    b.setIconResource(Renk.bul(b.text.toString())?.first ?: R.drawable.ic_onay)
    // The icon sits just before the text, and boyut is given in dp.
    b.iconSize = boyut.dp; b.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
    b.isAllCaps = false; b.cornerRadius = 14.dp
    b.iconTint = ColorStateList.valueOf(if (birincil) Color.WHITE else m)
    b.backgroundTintList = ColorStateList.valueOf(if (birincil) m else Color.WHITE)
    b.setTextColor(if (birincil) Color.WHITE else m)
    // Only non-primary buttons get the 1 dp brand stroke; primary ones keep whatever stroke they
    // already had.
    if (!birincil) { b.strokeWidth = 1.dp; b.strokeColor = ColorStateList.valueOf(m) }
}

/** Müşteri seçer (cari_ara); sec(id, ad). */
fun cariSec(a: AppCompatActivity, baslik: String, sec: (Int, String) -> Unit) {
    // cariAramaYap fills both lists in parallel, so row i of the dialog is idler[i] and adlar[i].
    val idler = mutableListOf<Int>(); val adlar = mutableListOf<String>()
    // A row can hold a second line after a newline, and only the part before it is passed on as
    // the name.
    a.aramaPenceresi(baslik, adlar, { q, adp, bilgi -> cariAramaYap(q, idler, adlar, adp, bilgi) }) { i ->
        sec(idler[i], adlar[i].substringBefore('\n'))
    }
}

/** Stok kartı seçer (stok_ara); sec(kayıt). */
fun stokSec(a: AppCompatActivity, baslik: String, sec: (JSONObject) -> Unit) {
    // Records and display texts are kept in parallel, so the tapped row index picks the full JSON
    // record.
    val kayitlar = mutableListOf<JSONObject>(); val adlar = mutableListOf<String>()
    a.aramaPenceresi(baslik, adlar, { q, adp, bilgi ->
        try {
            // Debounce: typing again cancels this coroutine during the 350 ms wait, so a request
            // goes out only after a pause. Cancellation is rethrown below, so a replaced search
            // ends quietly instead of writing an error into bilgi.
            delay(350)
            val l = Api.get("stok_ara", mapOf("q" to q, "tam" to "0")).getJSONArray("kayitlar")
            // The lists are cleared only after a successful response, so a failed search keeps the
            // previous results on screen.
            kayitlar.clear(); adlar.clear()
            // Each row shows the name, plus a second line with the price when fiyat is not blank.
            for (i in 0 until l.length()) l.getJSONObject(i).let { x ->
                kayitlar.add(x); adlar.add(x.s("ad") + (if (x.s("fiyat").isNotBlank()) "\n" + x.s("fiyat") else ""))
            }
            // The adapter wraps this same adlar list, so a change notification is all it needs.
            adp.notifyDataSetChanged()
            bilgi.text = if (l.length() == 0) "Sonuç yok." else "${l.length()} sonuç"
        } catch (e: CancellationException) { throw e } catch (e: Exception) { bilgi.text = hataMetni(e) }
    }) { i -> sec(kayitlar[i]) }
}

/** Arama kutulu liste penceresi: yazdıkça ara listeyi doldurur, dokunulan satırın sırası sec'e gider. */
private fun AppCompatActivity.aramaPenceresi(
    baslik: String, adlar: MutableList<String>,
    ara: suspend (String, ArrayAdapter<String>, TextView) -> Unit, sec: (Int) -> Unit,
) {
    // The adapter wraps the caller's adlar list directly; this is how the ara callback's changes
    // become visible.
    val adp = ArrayAdapter(this, android.R.layout.simple_list_item_1, adlar)
    val (k, e) = girisAlani("Ara")
    val bilgi = yazi("Aramak için yazın.", 12f, GRI, ust = 4)
    // A fixed list height of 320 dp keeps the dialog's size steady as results come and go.
    val liste = ListView(this).apply { adapter = adp; layoutParams = LinearLayout.LayoutParams(DOLU, 320.dp) }
    val kutu = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(20.dp, 8.dp, 20.dp, 0)
        addView(k); addView(bilgi); addView(liste)
    }
    // show() returns the dialog, which the row-tap handler dismisses.
    val d = MaterialAlertDialogBuilder(this).setTitle(baslik).setView(kutu).setNegativeButton("Vazgeç", null).show()
    // Holds the running search so that the next keystroke can cancel it.
    var is_: Job? = null
    // Searches run in the activity's lifecycleScope, so they are tied to the activity's lifetime,
    // not the dialog's. The text is trimmed and searched even when it is empty.
    e.doAfterTextChanged { t -> is_?.cancel(); is_ = lifecycleScope.launch { ara(t.toString().trim(), adp, bilgi) } }
    // The dialog closes first, then sec gets the row index, which the caller's parallel lists map
    // to an id or a record.
    liste.setOnItemClickListener { _, _, i, _ -> d.dismiss(); sec(i) }
}

// Bağlam başta biçimleri (aynı JVM imzası olmasın diye ayrı adla derlenir).
@JvmName("yaziC") fun yazi(c: Context, metin: String, boyut: Float, renk: Int = LACIVERT, kalin: Boolean = false, ust: Int = 0) = c.yazi(metin, boyut, renk, kalin, ust)
/**
 * The default arguments here repeat the extensions' defaults; changing one does not change the
 * other.
 */
@JvmName("beyazKartC") fun beyazKart(c: Context, ust: Int = 8) = c.beyazKart(ust)
@JvmName("kucukDugmeC") fun kucukDugme(c: Context, metin: String, birincil: Boolean, tik: () -> Unit) = c.kucukDugme(metin, birincil, tik)
/**
 * The spread operator passes the vararg array straight through to the extension.
 */
@JvmName("dugmeSatiriC") fun dugmeSatiri(c: Context, vararg d: View) = c.dugmeSatiri(*d)
@JvmName("girisAlaniC") fun girisAlani(c: Context, etiket: String, deger: String? = null, sayisal: Boolean = false, satir: Int = 1) = c.girisAlani(etiket, deger, sayisal, satir)
@JvmName("bolumBaslikC") fun bolumBaslik(c: Context, metin: String, ust: Int = 16) = c.bolumBaslik(metin, ust)
@JvmName("bilgiSatiriC") fun bilgiSatiri(c: Context, etiket: String, deger: String) = c.bilgiSatiri(etiket, deger)
@JvmName("ekranKurC") fun ekranKur(a: AppCompatActivity, b: ActivityRotaBinding, baslik: String, yenile: (() -> Unit)? = null) = a.ekranKur(b, baslik, yenile)
@JvmName("secenekSecC") fun secenekSec(c: Context, baslik: String, secenekler: List<String>, sec: (Int) -> Unit) = c.secenekSec(baslik, secenekler, sec)
@JvmName("ayiriciC") fun ayirici(c: Context) = c.ayirici()
@JvmName("ilerlemeCubuguC") fun ilerlemeCubugu(c: Context, yuzde: Int, renk: Int) = c.ilerlemeCubugu(yuzde, renk)
@JvmName("tarihSaatSecC") fun tarihSaatSec(c: Context, onceki: String, sec: (String) -> Unit) = c.tarihSaatSec(onceki, sec)
@JvmName("paylasC") fun paylas(c: Context, metin: String) = c.paylas(metin)
