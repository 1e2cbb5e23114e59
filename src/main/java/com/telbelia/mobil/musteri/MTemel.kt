/*
 * Serves as a base activity for customer screens: it inflates a shared layout, sets the title and
 * reloads the first page every time the screen resumes. Subclasses fetch a page in getir. yukle
 * runs getir in lifecycleScope with the refresh indicator on, records the page only on success and
 * reports errors. Paging relies on devami and dahaFazla: a trailing button removes itself and
 * requests sayfa + 1, and a failed request puts the button back. The remaining helpers build chip
 * groups and cards, and open links in WebActivity.
 */
package com.telbelia.mobil.musteri

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telbelia.mobil.Kilit
import com.telbelia.mobil.basincaKucul
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/** Müşteri ekranlarının ortak iskeleti: yenileme, boş-durum metni,
 *  "daha fazla göster" sayfalama, uygulama-içi web ekranı ve
 *  kart/çip/düğme yardımcıları. */
abstract class MTemel : AppCompatActivity() {

    protected lateinit var b: ActivityRotaBinding
    /**
     * Read only by dahaFazla; while false, no "more" button is appended.
     */
    protected var devami = false
    protected val gri = Color.parseColor("#5B6B86")
    protected val koyu = Color.parseColor("#0B1B3F")
    /**
     * The last page that loaded successfully; paging continues from here.
     */
    protected var sayfa = 1
    private var ilk = true

    /** Intent'te başlık yoksa kullanılan başlık. */
    abstract val varsayilanBaslik: String

    /** [s]. sayfayı çeker; başarılıysa [sayfa] güncellenir. */
    @Throws(JSONException::class)
    abstract suspend fun getir(s: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        // A blank or missing "baslik" extra falls back to varsayilanBaslik, so "  " and null both
        // give the default title.
        ekranKur(this, b, intent.getStringExtra("baslik")
            ?.takeIf { it.isNotBlank() } ?: varsayilanBaslik) {
            yukle(1)
        }
        // Runs after the binding and ekranKur are ready, so subclasses can use b.
        kur()
    }

    /** Alt sınıfın ek görünüm kurulumu. */
    open fun kur() {}

    override fun onResume() {
        super.onResume()
        Kilit.kontrol(this)
        // Every resume, including the first one after onCreate, reloads page 1, which resets
        // paging.
        yukle(1)
        ilk = false
    }

    override fun onPause() {
        super.onPause()
        // The timestamp is refreshed only when it is already nonzero.
        if (Kilit.son != 0L) {
            Kilit.son = System.currentTimeMillis()
        }
    }

    protected fun yukle(s: Int) {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                getir(s)
                // This is set only after getir returns. If page 2 fails, sayfa stays 1, so the
                // restored button asks for page 2 again.
                sayfa = s
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not reported as an error.
                throw e
            } catch (e: Exception) {
                // The button was removed for this page: it comes back so the page can be asked
                // again.
                if (s > 1) dahaFazla()
                // The error text is shown only when oturumBitti returns false.
                if (!oturumBitti(this@MTemel, e))
                    mesaj(this@MTemel, hataMetni(e))
            } finally { b.yenile.isRefreshing = false }
        }
    }

    protected fun bosGoster(metin: String, bos: Boolean) {
        b.bos.text = metin
        b.bos.visibility = if (bos) View.VISIBLE else View.GONE
    }

    /** [devami] ise listenin sonuna "Daha fazla göster" düğmesi ekler. */
    protected fun dahaFazla() {
        if (!devami) return
        b.liste.addView(dugmeSatiri(this, kucukDugme(
            this, "Daha fazla göster", false) {
            // eski düğmeyi kaldır, sıradaki sayfayı al
            b.liste.removeViewAt(b.liste.childCount - 1)
            // The removed last child is this button's own row, appended at the end. After page 2
            // has loaded, the next click requests page 3.
            yukle(sayfa + 1)
        }))
    }

    /** Tek seçimli çip grubu; seçilen çipin kodu [degisti]'ye verilir. */
    protected fun cipler(
        secenekler: List<Pair<String, String>>,
        secili: String,
        degisti: (String) -> Unit
    ): ChipGroup {
        val g = ChipGroup(this).apply {
            isSingleSelection = true
            // Combined with single selection, exactly one chip stays checked after the user's
            // first choice.
            isSelectionRequired = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        secenekler.forEach { (kod, ad) ->
            Chip(g.context).apply {
                text = ad
                tag = kod
                isCheckable = true
                // If secili matches no code, the group starts with no chip checked.
                isChecked = kod == secili
                // The callback fires on every click, including a click on the chip that is already
                // checked.
                setOnClickListener { degisti(kod) }
                g.addView(this)
            }
        }
        return g
    }

    /** Adresi uygulama içi web ekranında açar. */
    protected fun webAc(url: String, baslik: String) {
        // A blank URL shows a message and never starts WebActivity.
        if (url.isBlank()) { mesaj(this, "Bağlantı yok."); return }
        startActivity(Intent(this, WebActivity::class.java)
            .putExtra("url", url).putExtra("baslik", baslik))
    }

    protected fun kart(x: JSONObject? = null, ust: Int = 10,
                       tik: (() -> Unit)? = null): LinearLayout = beyazKart(this, ust).apply {
        // The card becomes clickable, focusable and press-animated only when tik is given.
        tik?.let { t -> isClickable = true; isFocusable = true; setOnClickListener { t() }; basincaKucul(this) }
    }
}
