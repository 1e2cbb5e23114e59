/*
 * Shows one inspection form, chosen by the "id" intent extra, where the inspector answers
 * questions, adds photos, takes staff attendance, writes a general note and then finishes the
 * inspection. The whole form is one JSONObject held in form. Every handler changes it in place and
 * kaydet writes it to SahaPrefs, so the form can reopen offline. Each change also becomes a Kuyruk
 * action that arkadaGonder sends in the background. Typing goes through ertele, which keeps one
 * delayed Runnable per key, and hepsiniGonder runs those Runnables before pausing, closing, adding
 * photos or finishing, so queued actions keep the order in which they were made. yukle fetches the
 * form and merges in local edits while actions are still queued, then ciz picks one of four
 * screens: result, pending, read-only notice or editable cards.
 */
package com.telbelia.mobil.saha

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.ilerlemeCubugu
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saha denetim formu. Cevaplar, açıklamalar, fotoğraflar ve personel yoklaması telefonda
 * saklanır ve gönderim kuyruğuna eklenir; bağlantı gelince sırayla gönderilir.
 *
 * Eksikler "Denetimi bitir" denince gösterilir; goster=true olunca cevaplanmamış zorunlular,
 * gerekli açıklamalar ve fotoğraflar işaretlenir.
 */
class DenetimFormActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRotaBinding
    /**
     * Inspection id from the intent extra, 0 when the extra is absent; it keys the cached copy and
     * goes into every queued action as denetim_id.
     */
    private var id = 0
    /**
     * Changed in place by every handler and null until yukle finishes; while it is null, most
     * drawing and counting methods return early or treat it as empty.
     */
    private var form: JSONObject? = null      // denetim_form yanıtı
    /**
     * Only bitirSor sets this, and nothing resets it, so later redraws keep marking missing items.
     */
    private var goster = false                // "Denetimi bitir" basılınca
    /**
     * Kept because the kamera callback reads it, and the activity can be recreated while the
     * camera app is open.
     */
    private var fotoUri: Uri? = null          // kamera hedefi — döndürmede geri yüklenir
    /**
     * Stays -1 until a photo button is pressed; both result callbacks ignore a result while it is
     * negative.
     */
    private var fotoSoru = -1                 // 0 = genel fotograf, >0 = soru id
    /**
     * Question id to its card view, rebuilt by ciz; lets cevapla, fotoEkle and bitirSor redraw or
     * scroll to one card without rebuilding the list.
     */
    private val kartlar = LinkedHashMap<Int, LinearLayout>()
    /**
     * Filled in the same pass as kartlar, so numbering runs on across groups instead of restarting
     * in each group.
     */
    private val numara = LinkedHashMap<Int, Int>()       // soru id -> 1.,2.,...
    /**
     * Only read for "olumsuzsa" questions, and ciz never clears it, so a note field the user
     * opened stays open across redraws.
     */
    private val acikNot = LinkedHashSet<Int>()           // "Açıklama ekle" açılanlar
    private var ust: LinearLayout? = null                // üst ilerleme alanı
    private var personelKart: LinearLayout? = null
    private var genelKart: LinearLayout? = null
    /**
     * Main-thread handler that runs the delayed sends posted by ertele.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delayed sends by key ("c" plus question id, "yoklama", "genel"); there is at most one
     * Runnable per key.
     */
    private val ertelenen = LinkedHashMap<String, Runnable>()

    /** Yeni eklenen fotoğrafların önizlemesi — anahtar foto UUID'si. */
    private val onizleme = LinkedHashMap<String, Bitmap>()

    /**
     * On success, adds the one file behind fotoUri to the target chosen by fotoSoru; a cancelled
     * capture adds nothing.
     */
    private val kamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = fotoUri
        if (ok && u != null && fotoSoru >= 0) fotoEkle(fotoSoru, listOf(u))
    }
    /**
     * All picked items come as one list; an empty list, when the picker is closed without a
     * choice, is ignored.
     */
    private val galeri = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { l ->
        if (l.isNotEmpty() && fotoSoru >= 0) fotoEkle(fotoSoru, l)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three stores are set up before anything reads them, including the yukle call at the
        // end of onCreate.
        Prefs.init(this)
        Kuyruk.init(this)
        SahaPrefs.init(this)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        // The lambda first runs the pending delayed sends, so they are queued before yukle counts
        // the queue.
        ekranKur(binding, "Denetim") {
            hepsiniGonder()
            yukle()
        }
        id = intent.getIntExtra("id", 0)
        // Restores the camera target and its question after recreation, so the kamera callback can
        // still attach the photo.
        savedInstanceState?.getString("fotoUri")?.let { fotoUri = Uri.parse(it) }
        fotoSoru = savedInstanceState?.getInt("fotoSoru", -1) ?: -1
        // Toolbar navigation and the system back button both go through kapat, so pending edits
        // are queued and cached before the screen closes.
        binding.toolbar.setNavigationOnClickListener { kapat() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = kapat()
        })
        yukle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fotoUri?.let { outState.putString("fotoUri", it.toString()) }
        outState.putInt("fotoSoru", fotoSoru)
    }

    override fun onPause() {
        // Text typed inside the delay window is queued even when the user leaves the app; the
        // cache is written afterwards so it holds the latest values.
        hepsiniGonder()
        kaydet()
        super.onPause()
    }

    private fun kapat() {
        hepsiniGonder()
        kaydet()
        finish()
    }

    // ------------------------------------------------------------- form
    /** Çevrimdışı açılış için son form kopyası. */
    private fun yerel(): JSONObject? =
        SahaPrefs.onbellek("dn_form_$id")?.let {
            // A missing or unparsable copy gives null, which yukle treats as having no offline
            // fallback.
            try { JSONObject(it) } catch (e: Exception) { null }
        }

    /**
     * Writes the whole form under dn_form_ plus the id after every change, so a restart or an
     * offline open sees the latest answers; does nothing while form is null.
     */
    private fun kaydet() {
        form?.let { SahaPrefs.onbellekYaz("dn_form_$id", it.toString()) }
    }

    /** Üst bilgi kısmı — denetim nesnesi. */
    private fun denetim(): JSONObject = form?.nesne("denetim") ?: JSONObject()

    /**
     * Loads the form. Queued inspection actions are sent first on the IO dispatcher, then
     * denetim_form is fetched and merged with local edits by birlestir. On any other failure the
     * cached copy is used, and the error text is shown only when no copy exists. Cancellation is
     * rethrown so the coroutine ends instead of falling into the offline branch.
     */
    private fun yukle() {
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            val f = try {
                // Sending the queue first lets the fetched form already include those changes;
                // send errors are ignored so the fetch still runs.
                if (Kuyruk.adet("denetim_") > 0)
                    withContext(Dispatchers.IO) {
                        try { Kuyruk.isle() } catch (e: Exception) {}
                    }
                birlestir(Api.get("denetim_form", mapOf("id" to "$id")))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // When oturumBitti returns true, the coroutine stops here and draws nothing.
                if (oturumBitti(this@DenetimFormActivity, e)) return@launch
                val y = yerel()
                if (y == null) {
                    binding.liste.removeAllViews()
                    binding.bos.visibility = View.VISIBLE
                    binding.bos.text = hataMetni(e)
                    binding.yenile.isRefreshing = false
                    return@launch
                }
                // Çevrimdışı — telefondaki son kopya açılır.
                mesaj(this@DenetimFormActivity,
                      if (e is IOException)
                          "Çevrimdışı — telefondaki kopya açıldı; cevaplar sıraya alınır."
                      else hataMetni(e))
                y
            }
            binding.yenile.isRefreshing = false
            // The fetched or fallback form is cached again and drawn; ciz picks the screen from
            // the form's state.
            form = f
            kaydet()
            ciz()
        }
    }

    /**
     * Sunucudaki form, kuyrukta bekleyen kayıt varken ve denetim hâlâ taslakken telefondaki kopyayla
     * birleştirilir: yerel cevaplar, bekleyen fotoğraflar, personel, genel not ve muhatap korunur.
     */
    private fun birlestir(s: JSONObject): JSONObject {
        // Without a cached copy the server form is used unchanged. Example: a question answered
        // offline whose denetim_cevap action is still queued arrives empty from the server, and
        // the merge puts the local answer back.
        val y = yerel() ?: return s
        // The merge only runs while denetim_ actions are queued and the server still reports
        // taslak; otherwise the server form is used whole.
        if (Kuyruk.adet("denetim_") == 0 || s.nesne("denetim").s("durum") != "taslak")
            return s

        // Local questions are indexed by id across all groups, so server questions match even when
        // groups are ordered differently.
        val ys = LinkedHashMap<Int, JSONObject>()
        for (g in y.optJSONArray("gruplar")?.nesneler().orEmpty()) {
            for (q in g.optJSONArray("sorular")?.nesneler().orEmpty()) ys[q.optInt("id")] = q
        }
        for (g in s.optJSONArray("gruplar")?.nesneler().orEmpty())
            for (q in g.optJSONArray("sorular")?.nesneler().orEmpty()) {
                // Server questions that are not in the local copy keep their server values.
                val x = ys[q.optInt("id")] ?: continue
                // The local answer replaces the server answer whenever the local question has any
                // cevap object, even one cleared to an empty value.
                if (x.has("cevap")) q.put("cevap", x.opt("cevap"))
                // A missing fotolar array is created on the server question so pending local
                // photos have a place to go.
                val o = q.optJSONArray("fotolar") ?: JSONArray().also { q.put("fotolar", it) }
                fotoBirlestir(o, x.optJSONArray("fotolar"))
            }
        fotoBirlestir(s.optJSONArray("genel_fotolar") ?: JSONArray().also { s.put("genel_fotolar", it) },
                      y.optJSONArray("genel_fotolar"))
        // The local personel list replaces the server list completely, which keeps the attendance
        // choices made on the phone.
        y.optJSONArray("personel")?.let { s.put("personel", it) }
        // The general note and the contact person always come from the local copy.
        s.nesne("denetim").apply {
            put("genel_not", y.nesne("denetim").s("genel_not"))
            put("muhatap", y.nesne("denetim").s("muhatap"))
        }
        // Carries the finish flag over so ciz keeps showing the pending screen.
        if (y.optBoolean("bitir_bekliyor")) s.put("bitir_bekliyor", true)
        return s
    }

    private fun fotoBirlestir(hedef: JSONArray, yerelL: JSONArray?) {
        // Appends only local photos still marked bekliyor whose uuid is not already in hedef;
        // blank uuids are left out of the lookup set. Example: hedef holds A and B, the local list
        // holds A and C pending plus D not pending, so only C is added.
        val uidler = (0 until hedef.length()).mapNotNull { hedef.optJSONObject(it)?.s("uuid") }
            .filter { it.isNotBlank() }.toSet()
        val bekleyenler = yerelL?.nesneler().orEmpty()
            .filter { it.optBoolean("bekliyor") && !it.s("uuid").let(uidler::contains) }
        bekleyenler.forEach(hedef::put)
    }

    // ------------------------------------------------------------- kuyruk
    private fun kuyruk(a: String, p: Map<String, String>, aciklama: String, dosya: File? = null) {
        // Queues the action, with an optional file sent as field foto of type image/jpeg, and then
        // starts a background send.
        Kuyruk.ekle(a, p, aciklama, dosya?.absolutePath,
                    if (dosya != null) "foto" else null,
                    if (dosya != null) "image/jpeg" else null)
        arkadaGonder()
    }

    private fun arkadaGonder() {
        // Runs Kuyruk.isle on a plain thread and ignores its errors, then refreshes the summary on
        // the UI thread unless the activity is destroyed, so the waiting count stays current.
        Thread {
            try { Kuyruk.isle() } catch (e: Exception) {}
            runOnUiThread { if (!isDestroyed) ustGuncelle() }
        }.start()
    }

    /** Hızlı ardışık dokunuşları tek istekte toplar. */
    private fun ertele(k: String, ms: Long, f: () -> Unit) {
        // Debounce: a new call with the same key cancels the earlier Runnable, so only the last
        // call inside ms runs. Example: three keystrokes 300 ms apart under key c12 with 900 ms
        // give one send, 900 ms after the last keystroke.
        ertelenen.remove(k)?.let { handler.removeCallbacks(it) }
        // The Runnable removes its own entry before running, so a later hepsiniGonder will not run
        // it a second time.
        val r = Runnable { ertelenen.remove(k); f() }
        ertelenen[k] = r
        handler.postDelayed(r, ms)
    }

    private fun hepsiniGonder() {
        // Copies and clears the map first, then cancels each posted Runnable and runs it at once;
        // because the map is already cleared, the Runnables' own removals find nothing.
        val l = ertelenen.values.toList()
        ertelenen.clear()
        l.forEach { handler.removeCallbacks(it); it.run() }
    }

    // ------------------------------------------------------------- hesap
    /** Tüm grupların soruları, sırasıyla. */
    private fun sorular(): List<JSONObject> {
        // Flattens all groups into one list in display order; it is empty when form is null or has
        // no groups. The objects are the live ones inside form, so callers that change them change
        // the form.
        val l = mutableListOf<JSONObject>()
        for (g in form?.optJSONArray("gruplar")?.nesneler().orEmpty())
            for (q in g.optJSONArray("sorular")?.nesneler().orEmpty()) l.add(q)
        return l
    }

    /**
     * An empty string means no answer throughout this class; clearing an answer stores an empty
     * deger.
     */
    private fun deger(q: JSONObject) = q.optJSONObject("cevap")?.s("deger") ?: ""
    private fun aciklama(q: JSONObject) = q.optJSONObject("cevap")?.s("aciklama") ?: ""
    /**
     * The answer option whose deger equals d; null for an empty value or when no option matches,
     * for example free text.
     */
    private fun secim(q: JSONObject, d: String): JSONObject? =
        if (d.isEmpty()) null
        else q.optJSONArray("cevaplar")?.nesneler().orEmpty().firstOrNull { it.s("deger") == d }
    private fun olumsuz(q: JSONObject) = secim(q, deger(q))?.optBoolean("olumsuz") == true

    /**
     * puan and max are summed scores; yuzde is the percentage with one decimal, or null when no
     * scored option was chosen; cevaplanan and toplam count mandatory questions only.
     */
    private data class Hesap(
        val puan: Double, val max: Double, val yuzde: Double?,
        val olumsuz: Int, val kritik: Int, val cevaplanan: Int, val toplam: Int,
    )

    /** Denetim puanı yalnız puanlı cevaplar üzerinden hesaplanır (puanlanmayan atlanır). */
    private fun hesap(): Hesap {
        var p = 0.0; var m = 0.0; var o = 0; var k = 0; var c = 0; var t = 0
        /**
         * Mandatory questions add to toplam, and to cevaplanan once answered. Only a chosen option
         * with a non-null puan adds to the score and adds the question's max. Negative options are
         * counted, and counted again as critical when the question is kritik.
         */
        for (q in sorular()) {
            val d = deger(q)
            if (q.optBoolean("zorunlu")) { t++; if (d.isNotEmpty()) c++ }
            val s = secim(q, d) ?: continue
            if (!s.isNull("puan")) { p += s.optDouble("puan"); m += q.optDouble("max", 0.0) }
            if (s.optBoolean("olumsuz")) { o++; if (q.optBoolean("kritik")) k++ }
        }
        /**
         * Example: puan 7 out of max 9 gives round(7/9*1000) = 778, then 77.8; when m is 0, yuzde
         * is null instead of dividing by zero.
         */
        val y = if (m > 0) Math.round(p / m * 1000) / 10.0 else null
        return Hesap(p, m, y, o, k, c, t)
    }

    /** Eksik maddeler (soru id, tür, mesaj); genel fotoğraf eksiği soru id 0 ile. */
    private fun eksikler(): List<Triple<Int, String, String>> {
        val l = mutableListOf<Triple<Int, String, String>>()
        // Each question yields at most one of the cevap or aciklama items, because the note check
        // runs only when the mandatory-answer check did not fire; a photo item can be added on
        // top.
        for (q in sorular()) {
            val d = deger(q); val qid = q.optInt("id")
            val ac = q.s("aciklama")
            if (q.optBoolean("zorunlu") && d.isEmpty())
                l.add(Triple(qid, "cevap", "Cevaplanmadı: ${q.s("soru")}"))
            // Text questions have no note field (soruCiz): their answer stands for the note.
            else if (q.s("tip") != "metin" && (ac == "zorunlu" || (ac == "olumsuzsa" && olumsuz(q)))
                     && aciklama(q).isBlank())
                l.add(Triple(qid, "aciklama", "Açıklama gerekli: ${q.s("soru")}"))
            // A mandatory photo is not required when the answer is yd, the value stored by the
            // Uygulanamaz buttons.
            if (q.s("foto") == "zorunlu" && (q.optJSONArray("fotolar")?.length() ?: 0) == 0
                && d != "yd") l.add(Triple(qid, "foto", "Fotoğraf gerekli: ${q.s("soru")}"))
        }
        // The minimum comes from the denetim object. With foto_min 3 and one general photo, the
        // item is added under id 0, which bitirSor maps to genelKart.
        val fm = denetim().optInt("foto_min")
        val fg = form?.optJSONArray("genel_fotolar")?.length() ?: 0
        if (fm > fg) l.add(Triple(0, "genel_foto", "En az $fm genel fotoğraf ekleyin."))
        return l
    }

    // ------------------------------------------------------------- cizim
    private fun ciz() {
        // Rebuilds the whole list from form. The checks run in order: a completed inspection shows
        // its result, a pending finish shows the pending screen, and a form without duzenle shows
        // only a notice. The editable cards are built only after all three checks pass.
        val f = form ?: return
        val d = denetim()
        supportActionBar?.title = d.s("proje_ad").ifBlank { "Denetim" }
        binding.bos.visibility = View.GONE

        if (d.s("durum") == "tamamlandi") { sonucGoster(f.optJSONObject("sonuc")); return }
        if (f.optBoolean("bitir_bekliyor")) { bekliyorGoster(); return }
        if (!d.optBoolean("duzenle")) {
            binding.liste.removeAllViews()
            binding.bos.visibility = View.VISIBLE
            binding.bos.text = "Bu denetimi yalnız başlatan denetçi doldurabilir."
            return
        }

        binding.liste.removeAllViews()
        // Both maps are rebuilt so that no redraw targets a card from an earlier drawing.
        kartlar.clear(); numara.clear()
        ust = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        binding.liste.addView(ust)   // ilerleme — ustGuncelle ile yenilenir

        var no = 0
        for (g in f.optJSONArray("gruplar")?.nesneler().orEmpty()) {
            binding.liste.addView(bolumBaslik(
                g.s("ad").uppercase(Locale("tr")) +
                (if (g.optBoolean("proje_ozel")) "  · PROJEYE ÖZEL" else "")))
            for (q in g.optJSONArray("sorular")?.nesneler().orEmpty()) {
                val k = beyazKart(8)
                kartlar[q.optInt("id")] = k
                numara[q.optInt("id")] = ++no
                soruCiz(k, q)
                binding.liste.addView(k)
            }
        }

        // The attendance section appears only when yoklama is on and the personel list is not
        // empty; otherwise personelKart is set back to null.
        if (d.optBoolean("yoklama") && (f.optJSONArray("personel")?.length() ?: 0) > 0) {
            binding.liste.addView(bolumBaslik("SAHADAKİ PERSONEL"))
            personelKart = beyazKart(8); personelCiz(personelKart!!)
            binding.liste.addView(personelKart)
        } else personelKart = null

        binding.liste.addView(bolumBaslik("GENEL DEĞERLENDİRME"))
        genelKart = beyazKart(8); genelCiz(genelKart!!)
        binding.liste.addView(genelKart)

        binding.liste.addView(MaterialButton(this).apply {
            text = "Denetimi bitir"; textSize = 16f
            isAllCaps = false; cornerRadius = 16.dp
            backgroundTintList = ColorStateList.valueOf(SAHA_YESIL)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56.dp).apply { topMargin = 18.dp }
            setOnClickListener { bitirSor() }
        })
        binding.liste.addView(yazi(
            "Biten denetim değiştirilemez. Kritik olumsuz maddeler için uygunsuzluk kaydı açılır " +
            "ve ilgililere bildirim gider.", 12f, SAHA_GRI, ust = 8))
        // Needs ust, created above, to fill the top progress bar.
        ustGuncelle()
    }

    /** Üst özet: cevap sayısı, puan yüzdesi, olumsuzlar, bekleyen kayıtlar ve ilerleme çubuğu. */
    private fun ustGuncelle() {
        // Returns early until ciz has created ust, so a refresh from arkadaGonder before the first
        // drawing does nothing.
        val u = ust ?: return
        if (form == null) return
        val h = hesap()
        val bek = Kuyruk.adet("denetim_")
        // Empty parts are dropped before joining; with no negatives and nothing queued, only the
        // number, the answer count and the percentage remain.
        binding.ozet.text = listOf(
            denetim().s("no"),
            "${h.cevaplanan}/${h.toplam} cevap",
            if (h.yuzde != null) "%${yuzdeMetin(h.yuzde)}" else "",
            if (h.olumsuz > 0) "${h.olumsuz} olumsuz" else "",
            if (bek > 0) "$bek kayıt bekliyor" else "",
        ).filter { it.isNotBlank() }.joinToString("  ·  ")

        u.removeAllViews()
        // The bar shows mandatory progress: 3 of 8 gives 300/8 = 37 by integer division, and a
        // form with no mandatory questions shows 100; the colour comes from denetimPuanRenk with
        // the score percentage.
        u.addView(ilerlemeCubugu(if (h.toplam > 0) h.cevaplanan * 100 / h.toplam else 100,
                                 denetimPuanRenk(h.yuzde)))
    }

    private fun cerceve(k: LinearLayout, r: Int?) {
        (k.background as? GradientDrawable)?.setStroke((if (r != null) 2 else 1).dp,
                                                       r ?: 0xFFE3E8F0.toInt())
    }

    private fun secDugme(t: String, secili: Boolean, r: Int, tik: () -> Unit) =
        kucukDugme(t, secili, tik).also {
            if (secili) {
                it.backgroundTintList = ColorStateList.valueOf(r)
                it.setTextColor(Color.WHITE)
                it.strokeColor = ColorStateList.valueOf(r)
            }
        }

    private fun soruCiz(k: LinearLayout, q: JSONObject) {
        // Redraws one card in place. It is called by ciz, after each answer, and by the note link
        // and photo actions. An orange border for missing items, shown only after goster is set,
        // takes priority over a red border for a negative answer.
        k.removeAllViews()
        val qid = q.optInt("id")
        val d = deger(q); val sec = secim(q, d)
        val ols = sec?.optBoolean("olumsuz") == true
        // eksikler checks every question; only this question's items are kept.
        val ek = if (goster) eksikler().filter { it.first == qid } else emptyList()
        cerceve(k, when {
            ek.isNotEmpty() -> SAHA_TURUNCU
            ols -> SAHA_KIRMIZI
            else -> null
        })

        k.addView(yazi("${numara[qid] ?: ""}. ${q.s("soru")}", 15f,
                       if (ols) SAHA_KIRMIZI else SAHA_LACIVERT, kalin = true))
        if (q.optBoolean("kritik")) k.addView(TextView(this).apply {
            rozet(this, "Kritik — olumsuzsa uygunsuzluk açılır", 0xFFB42318.toInt())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 4.dp }
        })
        if (q.s("ipucu").isNotBlank())
            k.addView(yazi(q.s("ipucu"), 12.5f, SAHA_GRI, ust = 2))

        // Cevap düğmeleri — tıklayınca seçilir/kalkar; puanı cevaptan gelir
        val cl = q.optJSONArray("cevaplar")?.nesneler().orEmpty()
        // tip chooses the answer controls; any other value falls through to a text or number
        // field.
        when (q.s("tip")) {
            "puan" -> {
                // Puan questions always show buttons 0 to 5, whatever cevaplar holds, with 0 to 2
                // in red; the digit is stored as the answer and only scores when cevaplar has an
                // option with that deger.
                val b = (0..5).map { i ->
                    secDugme("$i", d == "$i", if (i <= 2) SAHA_KIRMIZI else SAHA_MAVI) {
                        cevapla(q, "$i")
                    }
                }
                k.addView(dugmeSatiri(*b.toTypedArray()))
                k.addView(dugmeSatiri(secDugme("Uygulanamaz", d == "yd", SAHA_GRI) {
                    cevapla(q, "yd")
                }))
                k.addView(yazi("0 = çok kötü · 5 = çok iyi", 11.5f, SAHA_GRI, ust = 2))
            }
            "secim" -> for (c in cl) {
                // An option with a puan shows it after its name, formatted by yuzdeMetin; an
                // option with a null puan shows only its name.
                val t = c.s("ad") +
                    if (c.isNull("puan")) "" else "  (${yuzdeMetin(c.optDouble("puan"))} p)"
                val b = secDugme(t, d == c.s("deger"),
                                 if (c.optBoolean("olumsuz")) SAHA_KIRMIZI else SAHA_MAVI) {
                    cevapla(q, c.s("deger"))
                }
                b.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 46.dp).apply { topMargin = 6.dp }
                k.addView(b)
            }
            "evet_hayir" -> {
                // The Evet and Hayır colours come from the matching options' olumsuz flags, so on
                // a reversed question Evet is drawn red.
                val ev = cl.firstOrNull { it.s("deger") == "evet" }
                val ha = cl.firstOrNull { it.s("deger") == "hayir" }
                k.addView(dugmeSatiri(
                    secDugme("Evet", d == "evet",
                             if (ev?.optBoolean("olumsuz") == true) SAHA_KIRMIZI else SAHA_YESIL) {
                        cevapla(q, "evet")
                    },
                    secDugme("Hayır", d == "hayir",
                             if (ha?.optBoolean("olumsuz") == true) SAHA_KIRMIZI else SAHA_YESIL) {
                        cevapla(q, "hayir")
                    },
                    secDugme("Uygulanamaz", d == "yd", SAHA_GRI) { cevapla(q, "yd") }))
                if (q.optBoolean("ters"))
                    k.addView(yazi("“Evet” cevabı olumsuz sayılır.", 12f, SAHA_GRI, ust = 4))
            }
            else -> {
                // metin / sayı — yazıldıkça kaydedilir, gönderim ertelenir
                val (l, e) = girisAlani(
                    if (q.s("tip") == "sayi") "Değer" else "Yazın",
                    d, q.s("tip") == "sayi",
                    if (q.s("tip") == "metin") 3 else 1)
                // Each change is stored and cached at once and refreshes the summary, while the
                // send waits 900 ms under the same key that the buttons and note field use, so one
                // send carries both answer and note.
                e.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        cevapYaz(q, s?.toString() ?: "", null)
                        ertele("c$qid", 900) { cevapGonder(q) }
                        ustGuncelle()
                    }
                    override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
                    override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
                })
                k.addView(l)
            }
        }

        // Açıklama alanı
        val mod = q.s("aciklama")
        // Text questions get no separate note field, and the mode "yok" turns the field off.
        if (q.s("tip") != "metin" && mod != "yok") {
            val gerekli = mod == "zorunlu" || (mod == "olumsuzsa" && ols)
            // For "olumsuzsa" with a non-negative answer and an empty note, only a link is drawn;
            // tapping it adds the id to acikNot and redraws the card with the field.
            if (mod == "olumsuzsa" && !ols && aciklama(q).isBlank()
                && !acikNot.contains(qid)) {
                k.addView(yazi("+ Açıklama ekle", 13f, SAHA_MAVI, true, 8).apply {
                    setOnClickListener { acikNot.add(qid); soruCiz(k, q) }
                })
            } else {
                val etiket = if (gerekli) "Açıklama (zorunlu)"
                    else if (mod == "olumsuzsa") "Açıklama (olumsuzsa zorunlu)"
                    else "Açıklama (isteğe bağlı)"
                val (l, e) = girisAlani(etiket, aciklama(q), satir = 2)
                e.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        cevapYaz(q, null, s?.toString() ?: "")
                        ertele("c$qid", 900) { cevapGonder(q) }
                    }
                    override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
                    override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
                })
                k.addView(l)
                // Focus is requested after layout, and only while a negative answer still lacks
                // its required note.
                if (ols && aciklama(q).isBlank() && gerekli) e.post { e.requestFocus() }
            }
        }

        // Fotoğraf
        if (q.s("foto") != "yok") {
            // fotolar is created on the question if missing, so fotoSatiri and fotoEkle work on
            // the same array that is stored in form.
            val fl = q.optJSONArray("fotolar") ?: JSONArray().also { q.put("fotolar", it) }
            if (fl.length() > 0) k.addView(fotoSatiri(fl) { soruCiz(k, q) })
            val zorunlu = q.s("foto") == "zorunlu"
            k.addView(dugmeSatiri(
                kucukDugme(if (zorunlu) "Fotoğraf çek (zorunlu)" else "Fotoğraf çek",
                           zorunlu && fl.length() == 0) {
                    // fotoSoru records the target before launch, so the result callback, or a
                    // recreated activity, knows where the photo goes.
                    fotoSoru = qid; kameraAc()
                },
                kucukDugme("Galeriden", false) {
                    fotoSoru = qid; galeri.launch("image/*")
                }))
        }

        // One warning line per missing item; any type other than cevap or aciklama shows the photo
        // hint.
        if (ek.isNotEmpty()) ek.forEach {
            k.addView(yazi("⚠ ${when (it.second) {
                "cevap" -> "Cevap seçin"; "aciklama" -> "Açıklama yazın"
                else -> "Fotoğraf ekleyin"
            }}", 12.5f, SAHA_TURUNCU, true, 6))
        }
    }

    // ------------------------------------------------------------- cevap
    private fun cevapYaz(q: JSONObject, d: String?, a: String?) {
        // A null argument leaves that field unchanged, so the buttons pass only the value and the
        // note field passes only the note; the olumsuz flag is recomputed from the stored value
        // each time.
        val c = q.optJSONObject("cevap") ?: JSONObject().also { q.put("cevap", it) }
        d?.let { c.put("deger", it) }
        a?.let { c.put("aciklama", it) }
        c.put("olumsuz", secim(q, c.s("deger"))?.optBoolean("olumsuz") == true)
        kaydet()
    }

    /** Tekrar basınca cevap silinir. */
    private fun cevapla(q: JSONObject, d: String) {
        // Pressing the selected value again stores an empty value and clears the answer; a 500 ms
        // delayed send, a card redraw and a summary refresh follow.
        cevapYaz(q, if (deger(q) == d) "" else d, null)
        ertele("c${q.optInt("id")}", 500) { cevapGonder(q) }
        kartlar[q.optInt("id")]?.let { soruCiz(it, q) }
        ustGuncelle()
    }

    /** Sorunun cevabını ve açıklamasını gönderim kuyruğuna ekler. */
    internal fun cevapGonder(q: JSONObject) {
        // Values are read when the send runs, so a delayed send carries the latest answer and
        // note.
        kuyruk("denetim_cevap", mapOf(
                  "denetim_id" to "$id",
                  "soru_id" to q.optInt("id").toString(),
                  "cevap" to deger(q),
                  "aciklama" to aciklama(q),
              ), "Denetim cevabı")
    }

    // ------------------------------------------------------------- fotograf
    /** Fotoğraf küçük resimleri; dokununca durum gösterilir ve fotoğraf kaldırılabilir. */
    private fun fotoSatiri(l: JSONArray, yenile: () -> Unit): View =
        ChipGroup(this).apply {
            chipSpacingHorizontal = 6.dp; chipSpacingVertical = 6.dp
            setPadding(0, 8.dp, 0, 0)
            // Entries that are not objects are skipped. Pending photos are drawn at 75% opacity.
            // Tapping a photo offers removal, which takes it out of l and calls yenile to redraw
            // the owning card.
            for (i in 0 until l.length()) {
                val f = l.optJSONObject(i) ?: continue
                addView(ImageView(this@DenetimFormActivity).apply {
                    layoutParams = ViewGroup.MarginLayoutParams(66.dp, 66.dp)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(0xFFE3E8F0.toInt())
                    alpha = if (f.optBoolean("bekliyor")) 0.75f else 1f
                    contentDescription = "Fotoğraf"
                    setOnClickListener {
                        MaterialAlertDialogBuilder(this@DenetimFormActivity)
                            .setTitle("Fotoğraf")
                            .setMessage(if (f.optBoolean("bekliyor"))
                                "Bu fotoğraf gönderilmeyi bekliyor." else "Fotoğraf denetime eklendi.")
                            .setNegativeButton("Kapat", null)
                            .setPositiveButton("Kaldır") { _, _ -> fotoSil(l, f); yenile() }
                            .show()
                    }
                    resimGoster(this, f)
                })
            }
        }

    /** Önce yerel önizleme, sonra bellekteki küçük resim; ikisi de yoksa sunucudan indirilir. */
    private fun resimGoster(iv: ImageView, f: JSONObject) {
        // Lookup order is the local preview by uuid, then the shared resimler cache by server id,
        // then a download; a photo with no positive id and no preview stays blank.
        onizleme[f.s("uuid")]?.let { iv.setImageBitmap(it); return }
        val fid = f.optInt("id")
        if (fid <= 0) return
        resimler.get(fid)?.let { iv.setImageBitmap(it); return }
        lifecycleScope.launch {
            // The download runs on IO; a null result leaves the view blank and caches nothing.
            val bmp = withContext(Dispatchers.IO) { fotoIndir(fid) } ?: return@launch
            resimler.put(fid, bmp)
            iv.setImageBitmap(bmp)
        }
    }

    internal fun fotoIndir(fid: Int): Bitmap? = try {
        // The URL is built from the configured server with trailing slashes removed; any
        // exception, and any non-200 response, gives null.
        val c = URL(Prefs.sunucu.trimEnd('/') + "/mobil_api.php?a=denetim_foto&id=" + fid)
            .openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        // When a key is stored, it is sent both as a Bearer Authorization header and as X-Api-Key.
        Prefs.anahtar?.let {
            c.setRequestProperty("Authorization", "Bearer $it")
            c.setRequestProperty("X-Api-Key", it)
        }
        val bayt = try {
            if (c.responseCode != 200) null else c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
        bayt?.let { kucukResim(it) }
    } catch (e: Exception) {
        null
    }

    /** Kenarları 200 pikselin altına inmeyecek şekilde küçültülmüş resim. */
    private fun kucukResim(bayt: ByteArray): Bitmap? {
        // The first pass reads only the dimensions. n doubles while both sides, halved once more,
        // stay at least 200. Example: 1600x1200 gives n = 4 and a 400x300 bitmap, while 800x300
        // stays at n = 1 because 150 is below 200. Null when decoding fails.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bayt, 0, bayt.size, o)
        var n = 1
        while (o.outWidth / (n * 2) >= 200 && o.outHeight / (n * 2) >= 200) n *= 2
        return BitmapFactory.decodeByteArray(bayt, 0, bayt.size,
                                             BitmapFactory.Options().apply { inSampleSize = n })
    }

    private fun kameraAc() {
        // Each capture goes to a new timestamped file in cacheDir/foto, handed to the camera
        // through the FileProvider authority made of the package name plus ".dosya".
        val klasor = File(cacheDir, "foto").apply { mkdirs() }
        val f = File(klasor, "denetim_${System.currentTimeMillis()}.jpg")
        val u = FileProvider.getUriForFile(this, "$packageName.dosya", f)
        fotoUri = u
        // When no camera app is installed, a message is shown instead.
        try { kamera.launch(u) } catch (e: ActivityNotFoundException) {
            mesaj(this, "Kamera uygulaması bulunamadı.")
        }
    }

    /** Seçilen fotoğraflar kopyalanır, listeye "bekliyor" olarak eklenir ve kuyruğa alınır. */
    private fun fotoEkle(soru: Int, uriler: List<Uri>) {
        hepsiniGonder()  // bekleyen metin cevabı önce kuyruğa insin, sıra korunsun
        lifecycleScope.launch {
            // soru 0 means the general photo list; otherwise the question is looked up by id
            // across all groups.
            val q = if (soru == 0) null else sorular().firstOrNull { it.optInt("id") == soru }
            val liste = if (soru == 0) form?.optJSONArray("genel_fotolar") else q?.optJSONArray("fotolar")
            for (u in uriler) {
                val uuid = SahaApi.uuid()
                // Reading and copying run on IO: the bytes go to filesDir/foto as denetim_ plus
                // the uuid, and a thumbnail is made; a failed or null read skips that URI.
                val (dosya, kucuk) = withContext(Dispatchers.IO) {
                    try {
                        val bayt = contentResolver.openInputStream(u)?.use { it.readBytes() }
                        if (bayt == null) null
                        else {
                            val f = File(File(filesDir, "foto").apply { mkdirs() }, "denetim_$uuid.jpg")
                            f.writeBytes(bayt)
                            f to kucukResim(bayt)
                        }
                    } catch (e: Exception) {
                        null
                    }
                } ?: continue
                // The thumbnail is kept by uuid because the photo has no server id yet; the
                // bekliyor mark keeps the entry through birlestir until the server lists that
                // uuid.
                kucuk?.let { onizleme[uuid] = it }
                liste?.put(JSONObject().put("uuid", uuid).put("bekliyor", true))
                // Each photo is queued with its copied file, its soru_id (0 for general photos)
                // and its uuid.
                kuyruk("denetim_foto", mapOf("denetim_id" to "$id", "soru_id" to "$soru", "uuid" to uuid),
                       "Denetim fotoğrafı", dosya)
            }
            // After all URIs are handled, the form is cached once and only the affected card is
            // redrawn.
            kaydet()
            if (soru == 0) genelKart?.let { genelCiz(it) }
            else if (q != null) kartlar[soru]?.let { soruCiz(it, q) }
            ustGuncelle()
        }
    }

    /** Fotoğrafı listeden kaldırır, silme isteğini kuyruğa ekler. */
    private fun fotoSil(l: JSONArray, f: JSONObject) {
        // Matches by identity, not by value, so only the tapped object is removed; the delete is
        // queued by server id when there is one, otherwise by uuid.
        for (i in 0 until l.length()) if (l.optJSONObject(i) === f) { l.remove(i); break }
        kaydet()
        kuyruk("denetim_foto_sil", mapOf("denetim_id" to "$id") +
               if (f.optInt("id") > 0) mapOf("id" to f.optInt("id").toString())
               else mapOf("uuid" to f.s("uuid")), "Denetim fotoğrafı silme")
    }

    // ------------------------------------------------------------- personel
    private fun personelCiz(k: LinearLayout) {
        // The whole attendance card is redrawn after every status choice.
        k.removeAllViews()
        k.addView(yazi(
            "Yerinde / yok / izinli seçin; görünümü uygun olmayanları işaretleyin " +
            "(uygunsuzluk kaydı açılır).", 12.5f, SAHA_GRI))
        val l = form?.optJSONArray("personel")?.nesneler().orEmpty()
        l.forEachIndexed { idx, p ->
            if (idx > 0) k.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.dp).apply { topMargin = 10.dp }
                setBackgroundColor(0xFFE3E8F0.toInt())
            })
            k.addView(yazi(p.s("ad"), 15f, kalin = true, ust = 8))
            val alt = listOf(p.s("gorev"), p.s("plan"),
                             if (p.optBoolean("izinli")) "onaylı izinli" else "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            if (alt.isNotBlank()) k.addView(yazi(alt, 12.5f, SAHA_GRI))
            val d = p.s("durum")
            // sec captures d, the status at drawing time, so pressing the current status clears
            // it. Choosing yerinde sets uygun to true only if it was never set. All changes share
            // the yoklama key, so quick taps lead to one send.
            val sec = { v: String ->
                p.put("durum", if (d == v) "" else v)
                if (p.s("durum") == "yerinde" && !p.has("uygun")) p.put("uygun", true)
                kaydet(); ertele("yoklama", 800) { yoklamaGonder() }
                personelCiz(k)
            }
            k.addView(dugmeSatiri(
                secDugme("Yerinde", d == "yerinde", SAHA_YESIL) { sec("yerinde") },
                secDugme("Yok", d == "yok", SAHA_KIRMIZI) { sec("yok") },
                secDugme("İzinli", d == "izinli", SAHA_MAVI) { sec("izinli") }))
            // The appearance checkbox appears only for yerinde, and its default is checked when
            // uygun is missing.
            if (d == "yerinde") k.addView(CheckBox(this).apply {
                text = "Görünüm / kıyafet uygun"; isChecked = p.optBoolean("uygun", true)
                setOnCheckedChangeListener { _, c ->
                    p.put("uygun", c); kaydet(); ertele("yoklama", 800) { yoklamaGonder() }
                }
            })
            // A note field is offered once any status is chosen.
            if (d.isNotEmpty()) {
                val (al, e) = girisAlani("Not (ör. kimlik kartı yok)", p.s("not"))
                e.doAfterTextChanged {
                    p.put("not", it?.toString() ?: "")
                    kaydet(); ertele("yoklama", 800) { yoklamaGonder() }
                }
                k.addView(al)
            }
        }
    }

    /** Durumu seçilmiş personeli durum, uygunluk ve notla birlikte kuyruğa ekler. */
    private fun yoklamaGonder() {
        // Sends the full attendance list, not just the changes: every person with a status, uygun
        // as 1 or 0 (1 when missing), and a new uuid for each send.
        val a = JSONArray()
        for (p in form?.optJSONArray("personel")?.nesneler().orEmpty()) {
            if (p.s("durum").isEmpty()) continue
            a.put(JSONObject().put("personel_id", p.optInt("id"))
                  .put("durum", p.s("durum"))
                  .put("uygun", if (p.optBoolean("uygun", true)) 1 else 0)
                  .put("not", p.s("not")))
        }
        kuyruk("denetim_yoklama", mapOf("denetim_id" to "$id", "personel" to a.toString(),
                                         "uuid" to SahaApi.uuid()), "Personel yoklaması")
    }

    // ------------------------------------------------------------- genel
    private fun genelCiz(k: LinearLayout) {
        // muhatap and genel_not are written straight into the denetim object inside form, then
        // sent after a delay under the genel key.
        k.removeAllViews()
        val d = denetim()
        val (ml, me) = girisAlani(
            "Görüşülen kişi (müşteri yetkilisi / vardiya amiri)",
            d.s("muhatap"))
        me.doAfterTextChanged {
            d.put("muhatap", it?.toString() ?: "")
            kaydet(); ertele("genel", 900) { genelGonder() }
        }
        k.addView(ml)
        val (nl, ne) = girisAlani("Genel değerlendirme / tespitler",
                                   d.s("genel_not"), satir = 3)
        ne.doAfterTextChanged {
            d.put("genel_not", it?.toString() ?: "")
            kaydet(); ertele("genel", 900) { genelGonder() }
        }
        k.addView(nl)

        // genel_fotolar is created in form if missing, so photos added later go into the same
        // array.
        val fm = d.optInt("foto_min"); val l = form?.optJSONArray("genel_fotolar")
            ?: JSONArray().also { form?.put("genel_fotolar", it) }
        k.addView(yazi("Genel fotoğraflar" +
                       (if (fm > 0) " (en az $fm)" else ""), 13f,
                       if (fm > 0) SAHA_TURUNCU else SAHA_GRI, true, 10))
        if (l.length() > 0) k.addView(fotoSatiri(l) { genelCiz(k) })
        k.addView(dugmeSatiri(
            kucukDugme("Fotoğraf çek", fm > l.length()) {
                fotoSoru = 0; kameraAc()
            },
            kucukDugme("Galeriden", false) {
                fotoSoru = 0; galeri.launch("image/*")
            }))
        // The warning appears only after goster is set and while the photo count is below the
        // minimum.
        if (goster && fm > l.length())
            k.addView(yazi("⚠ En az $fm genel fotoğraf ekleyin.", 12.5f,
                           SAHA_TURUNCU, true, 6))
    }

    private fun genelGonder() {
        // Both fields are always sent together, with a new uuid each time.
        val d = denetim()
        kuyruk("denetim_genel", mapOf("denetim_id" to "$id",
                                       "genel_not" to d.s("genel_not"),
                                       "muhatap" to d.s("muhatap"),
                                       "uuid" to SahaApi.uuid()), "Denetim genel notu")
    }

    // ------------------------------------------------------------- bitis
    private fun bitirSor() {
        // With missing items, goster is switched on, the list is redrawn so every card shows its
        // warnings, the count and first message are shown, and the view scrolls to the first
        // missing card, where id 0 means genelKart. The scroll is posted so it runs after the new
        // layout, and it does nothing if the list's grandparent is not a NestedScrollView.
        val ek = eksikler()
        if (ek.isNotEmpty()) {
            goster = true
            ciz()
            mesaj(this, "${ek.size} eksik madde var. ${ek[0].third}")
            (if (ek[0].first == 0) genelKart else kartlar[ek[0].first])?.let { kart ->
                binding.liste.post {
                    (binding.liste.parent?.parent as? NestedScrollView)
                        ?.smoothScrollTo(0, maxOf(0, kart.top - 12.dp))
                }
            }
            return
        }
        // Confirmation is asked only when nothing is missing.
        MaterialAlertDialogBuilder(this)
            .setTitle("Denetim bitirilsin mi?")
            .setMessage("Biten denetim değiştirilemez. Puan hesaplanır, kritik olumsuzlar için " +
                        "uygunsuzluk açılır ve ilgililere bildirim gider.")
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Bitir") { _, _ -> bitir() }
            .show()
    }

    /** Önce son yoklama + genel not, sonra bitir — sıra korunsun diye kuyruğa art arda. */
    private fun bitir() {
        val f = form ?: return
        // Delayed edits run first, so they are queued before the final actions.
        hepsiniGonder()
        if (denetim().optBoolean("yoklama") &&
            (f.optJSONArray("personel")?.length() ?: 0) > 0) yoklamaGonder()
        genelGonder()
        // The flag is cached before queuing, so reopening shows the pending screen even if sending
        // never finishes.
        f.put("bitir_bekliyor", true)
        kaydet()
        // Queued with Kuyruk.ekle directly rather than through kuyruk, so no background thread
        // starts; the coroutine below sends at once.
        Kuyruk.ekle("denetim_bitir", mapOf("denetim_id" to "$id", "uuid" to SahaApi.uuid()),
                    "Denetim bitirme")
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Waits for a background send (arkadaGonder) that holds the queue, then sends the rest.
                try { Kuyruk.isle(bekle = true) } catch (e: Exception) {}
            }
            try {
                // The result is only requested once no denetim_ action is left in the queue;
                // otherwise the pending screen is shown.
                if (Kuyruk.adet("denetim_") <= 0) {
                    val d = Api.get("denetim_sonuc", mapOf("id" to "$id"))
                    val s = d.nesne("sonuc")
                    // The pending flag is dropped in both branches, since the server has now
                    // answered.
                    f.remove("bitir_bekliyor")
                    if (s.s("durum") == "tamamlandi") {
                        denetim().put("durum", "tamamlandi")
                        f.put("sonuc", s)
                        kaydet()
                        sonucGoster(s)
                        mesaj(this@DenetimFormActivity, "Denetim tamamlandı.")
                    } else {
                        // When the server did not complete it, the message uses Prefs.sonOlay if
                        // not blank, and the form is then reloaded.
                        kaydet()
                        mesaj(this@DenetimFormActivity,
                            Prefs.sonOlay.ifBlank
                            { "Denetim bitirilemedi; eksikleri kontrol edin." })
                        yukle()   // form yeniden yüklenir
                    }
                } else bekliyorGoster()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors other than an ended session leave the pending screen showing.
                if (!oturumBitti(this@DenetimFormActivity, e)) bekliyorGoster()
            } finally {
                binding.yenile.isRefreshing = false
            }
        }
    }

    private fun bekliyorGoster() {
        // Replaces the list with a notice and the queued count; Şimdi gönder reruns yukle, which
        // sends queued actions before fetching. Without ust, a late ustGuncelle leaves it alone.
        ust = null
        binding.liste.removeAllViews()
        binding.liste.addView(beyazKart(10).apply {
            addView(yazi("Denetim gönderilmeyi bekliyor", 17f,
                         SAHA_TURUNCU, kalin = true))
            addView(yazi(
                "İnternet bağlantısı gelince cevaplar, fotoğraflar ve bitiş sırayla gönderilir; " +
                "puan sunucuda hesaplanır. Bekleyen kayıt: ${Kuyruk.adet("denetim_")}", 13.5f,
                SAHA_GRI, ust = 6))
            addView(dugmeSatiri(
                kucukDugme("Şimdi gönder", true) { yukle() },
                kucukDugme("Kapat", false) { kapat() }))
        })
        binding.ozet.text = denetim().s("no")
    }

    // ------------------------------------------------------------- sonuc
    private fun sonucGoster(s0: JSONObject?) {
        // A null result is treated as an empty object, which shows "—" for the percentage and zero
        // counts.
        val s = s0 ?: JSONObject()
        ust = null
        binding.liste.removeAllViews()
        // A null yuzde shows "—" and an empty bar.
        val y = if (s.isNull("yuzde")) null else s.optDouble("yuzde")
        val r = denetimPuanRenk(y)
        binding.ozet.text = listOf(s.s("no"), trTarih(s.s("bitis")))
            .filter { it.isNotBlank() }.joinToString("  ·  ")

        binding.liste.addView(beyazKart(6).apply {
            addView(yazi(if (y == null) "—" else "%${yuzdeMetin(y)}", 44f, r, kalin = true)
               .also { it.textAlignment = View.TEXT_ALIGNMENT_CENTER })
            addView(yazi(
                "${yuzdeMetin(s.optDouble("puan", 0.0))} / " +
                "${yuzdeMetin(s.optDouble("max_puan", 0.0))} puan", 13.5f, SAHA_GRI, kalin = true)
                .also { it.textAlignment = View.TEXT_ALIGNMENT_CENTER })
            // The bar uses the integer part, so 77.8 fills to 77.
            addView(ilerlemeCubugu((y ?: 0.0).toInt(), r))
            addView(yazi(
                "Olumsuz madde: ${s.optInt("olumsuz")}   ·   " +
                "Kritik: ${s.optInt("kritik")}   ·   " +
                "Açık uygunsuzluk: ${s.optInt("acik_aksiyon")}", 13.5f,
                if (s.optInt("kritik") > 0) SAHA_KIRMIZI else SAHA_LACIVERT, true, 10))
        })

        // The red critical card appears only when kritik is above zero.
        if (s.optInt("kritik") > 0) binding.liste.addView(beyazKart(10).apply {
            cerceve(this, SAHA_KIRMIZI)
            addView(yazi("Kritik uygunsuzluk tespit edildi", 15f,
                         SAHA_KIRMIZI, kalin = true))
            addView(yazi(
                "Sorumluya uygunsuzluk kaydı açıldı, yöneticilere bildirim gitti.",
                13f, SAHA_GRI, ust = 2))
        })

        // The group breakdown is shown only when the result holds groups; each group has its own
        // percentage and colour.
        val gl = s.optJSONArray("gruplar")?.nesneler().orEmpty()
        if (gl.isNotEmpty()) {
            binding.liste.addView(bolumBaslik("GRUPLARA GÖRE"))
            binding.liste.addView(beyazKart(6).apply {
                for (g in gl) {
                    val gy = if (g.isNull("yuzde")) null else g.optDouble("yuzde")
                    addView(yazi(
                        "${g.s("ad")}  —  " +
                        (if (gy == null) "—" else "%${yuzdeMetin(gy)}"), 13.5f,
                        SAHA_LACIVERT, true, 8))
                    addView(ilerlemeCubugu((gy ?: 0.0).toInt(), denetimPuanRenk(gy)))
                }
            })
        }

        // Open and share buttons appear only when rapor_url is not blank, while Kapat is always
        // added.
        val url = s.s("rapor_url")
        val d = mutableListOf<View>()
        if (url.isNotBlank()) {
            d.add(kucukDugme("Raporu aç", true) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (e: Exception) { mesaj(this, "Tarayıcı açılamadı.") }
            })
            d.add(kucukDugme("Paylaş", false) {
                // The share text has the project name, the inspection number, the percentage when
                // known, and the report URL.
                val m = "${denetim().s("proje_ad")} denetim raporu " +
                        "(${s.s("no")}${if (y == null) "" else ", %${yuzdeMetin(y)}"}): $url"
                try { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, m),
                    "Raporu paylaş")) } catch (e: Exception) {}
            })
        }
        d.add(kucukDugme("Kapat", false) { finish() })
        binding.liste.addView(dugmeSatiri(*d.toTypedArray()))
    }

    /**
     * resimler belongs to the class, not to one instance, so thumbnails survive reopening within
     * the same process; LruCache's default size counts entries, so it holds at most 60 bitmaps.
     */
    companion object {
        /** Sunucudan indirilen fotoğrafların küçük resimleri — anahtar foto id'si. */
        internal val resimler = LruCache<Int, Bitmap>(60)

        /** Sunucudaki fotoğrafı indirip küçük resmini verir (bulunamazsa null). */
        internal fun kucukResimIndir(activity: DenetimFormActivity, fid: Int): Bitmap? = activity.fotoIndir(fid)
    }
}
