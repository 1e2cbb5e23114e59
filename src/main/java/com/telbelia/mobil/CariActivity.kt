/*
 * Shows customer records in two modes chosen by the "id" intent extra. With no positive id it
 * builds a debounced search box and a card of reminders assigned to the user. With an id it
 * fetches one customer and rebuilds a card with balance, CRM details, contact buttons,
 * permission-gated actions, notes and related record sections. Every network call runs in
 * lifecycleScope, rethrows cancellation, and otherwise passes errors to oturumBitti, mostly
 * followed by an error message when that returns false. Note actions, new notes and payments
 * redraw the screen through callbacks that rerun yukle or aramaKur, and the top-level
 * tahsilatPenceresi builds the payment dialog for any hosting activity.
 */
package com.telbelia.mobil

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** Müşteri ekranı.
 *  İki mod: arama (id yok) ya da müşteri kartı (id verilmiş). */
class CariActivity : AppCompatActivity() {
    /**
     * View binding inflated in onCreate; the methods below write into its ozet, liste and yenile
     * views, so it must be set before any of them runs.
     */
    private lateinit var b: ActivityRotaBinding
    /**
     * Customer id from the intent; 0, which is also the default when the extra is missing, selects
     * search mode. A positive value is sent as the "id" of the cari request and as cari_id for new
     * notes and started screens.
     */
    private var id = 0
    /**
     * Holds the last successful cari response stored by yukle.
     */
    private var veri: JSONObject? = null
    /**
     * Pending debounced search; each text change cancels it before starting a new one, so only the
     * latest query reaches the server.
     */
    private var araIs: Job? = null
    /**
     * Result container created in aramaKur; only the search listener uses it, and that listener is
     * attached after the container is assigned.
     */
    private lateinit var sonucKutu: LinearLayout
    /**
     * Cached user list for the reminder assignee picker; filled by takiplerimYukle, and fetched
     * again in notEkle if it is still empty when the picker opens.
     */
    private var kullanicilar = JSONArray()   // hatırlatma "kime" listesi sunucudan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        id = intent.getIntExtra("id", 0)
        // Only card mode gets a refresh callback (yukle); search mode passes null. The title also
        // follows the mode.
        ekranKur(this, b, if (id > 0) "Müşteri kartı" else "Müşteriler",
            if (id > 0) ({ yukle() }) else null)
        // Exactly one of the two screens is built; the card is filled asynchronously once yukle's
        // request returns.
        if (id > 0) yukle() else aramaKur()
    }

    /**
     * Builds the search card and starts the reminder fetch. It is also called after a reminder
     * action, so that caller clears b.liste first to avoid duplicate cards.
     */
    private fun aramaKur() {
        b.ozet.text = "Ad, telefon veya kod ile arayın."
        val kt = beyazKart(this, 6)
        val (al, ara) = girisAlani("Müşteri ara")
        kt.addView(al)
        sonucKutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        kt.addView(sonucKutu)
        b.liste.addView(kt)
        // The reminder card is appended only after its request returns, so it lands below the
        // search card.
        takiplerimYukle()
        ara.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Input is trimmed, so a query of only spaces counts as empty.
                val q = s?.toString()?.trim().orEmpty()
                araIs?.cancel()
                // The previous job is cancelled first in every case; queries under two characters,
                // for example a single letter, only clear the results and send nothing.
                if (q.length < 2) { sonucKutu.removeAllViews(); return }
                araIs = lifecycleScope.launch {
                    try {
                        delay(350)   // her tuşta istek atma — kullanıcı yazmayı bitirsin
                        // Any failure here, including a response without a kayitlar array, falls
                        // to the generic handler below.
                        val k = Api.get("cari_ara", mapOf("q" to q)).getJSONArray("kayitlar")
                        // Old results are cleared only when the new response arrives, so the list
                        // does not go blank while typing.
                        sonucKutu.removeAllViews()
                        if (k.length() == 0) sonucKutu.addView(yazi("Sonuç yok.", 13f,
                            Color.parseColor("#5B6B86"), ust = 8))
                        for (i in 0 until k.length()) {
                            val x = k.getJSONObject(i)
                            sonucKutu.addView(ayirici(this@CariActivity))
                            val satir = LinearLayout(this@CariActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(0, 4.dp, 0, 4.dp)
                                addView(yazi(x.s("ad"), 15f, Color.parseColor("#0B1B3F"), true))
                                if (x.s("alt").isNotBlank())
                                    addView(yazi(x.s("alt"), 12f, Color.parseColor("#5B6B86")))
                                setOnClickListener {
                                    // Each result opens a new instance of this same activity in
                                    // card mode with the row's id.
                                    startActivity(Intent(this@CariActivity, CariActivity::class.java)
                                        .putExtra("id", x.optInt("id")))
                                }
                            }
                            sonucKutu.addView(satir)
                        }
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { if (!oturumBitti(this@CariActivity, e)) mesaj(this@CariActivity, hataMetni(e)) }
                }
            }
            // Only afterTextChanged does work; these two are required by the TextWatcher
            // interface.
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })
        ara.requestFocus()
    }

    /** "Takiplerim" — sana atanan müşteri hatırlatmaları; dokun=müşteri, uzun bas=işlem. */
    private fun takiplerimYukle() {
        // Failures here go only to oturumBitti and never to mesaj, so a failed reminder fetch
        // shows no message and leaves the search usable.
        lifecycleScope.launch {
            try {
                val d = Api.get("takiplerim")
                // The user list is stored before the early returns, so the assignee picker can use
                // it even when there are no reminders.
                kullanicilar = d.optJSONArray("kullanicilar") ?: JSONArray()
                // A missing or empty kayitlar array adds no reminder card at all.
                val k = d.optJSONArray("kayitlar") ?: return@launch
                if (k.length() == 0) return@launch
                val kt = beyazKart(this@CariActivity, 10)
                kt.addView(yazi("Takiplerim (${k.length()})", 15f, Color.parseColor("#0B1B3F"), true))
                kt.addView(yazi(
                    "Size atanmış müşteri hatırlatmaları. Dokunun: müşteri kartı · basılı tutun: işlem.",
                    12f, Color.parseColor("#5B6B86")))
                for (i in 0 until k.length()) {
                    val x = k.getJSONObject(i)
                    kt.addView(ayirici(this@CariActivity))
                    // Passing the customer name makes notSatiri print it as the row's first line.
                    val sat = notSatiri(x, x.s("cari"))
                    sat.setOnClickListener {
                        // Tapping opens the linked customer by cari_id, not by the note's own id.
                        startActivity(Intent(this@CariActivity, CariActivity::class.java)
                            .putExtra("id", x.optInt("cari_id")))
                    }
                    sat.setOnLongClickListener {
                        // After an action the whole search screen is rebuilt: clearing b.liste and
                        // calling aramaKur recreates the search box and refetches reminders.
                        // Returning true consumes the long press.
                        notIslem(x) { b.liste.removeAllViews(); aramaKur() } ; true
                    }
                    kt.addView(sat)
                }
                b.liste.addView(kt)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { oturumBitti(this@CariActivity, e) }
        }
    }

    fun yukle() {
        // The spinner is started here and stopped in finally, so it also stops on error or
        // cancellation.
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val d = Api.get("cari", mapOf("id" to "$id"))
                // goster runs only on success, so a failed reload keeps the previous card on
                // screen.
                veri = d; goster(d)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (!oturumBitti(this@CariActivity, e)) mesaj(this@CariActivity, hataMetni(e)) }
            finally { b.yenile.isRefreshing = false }
        }
    }

    /**
     * Rebuilds the whole card list from one response, clearing b.liste first so repeated yukle
     * calls do not stack cards.
     */
    private fun goster(d: JSONObject) {
        val c = d.getJSONObject("cari")
        // A missing yetki object makes every optBoolean below false, so no gated action and no
        // notes card appear.
        val y = d.optJSONObject("yetki") ?: JSONObject()
        supportActionBar?.title = c.s("ad")
        // The subtitle joins only the non-blank code and phone; with the phone missing it shows
        // just the code, with no separator.
        b.ozet.text = listOf(c.s("kod"), c.s("gsm")).filter { it.isNotBlank() }.joinToString("  ·  ")
        b.liste.removeAllViews()

        // Kartın üst özeti: bakiye (kırmızı=borçlu) + ödeme notu rozeti.
        val ust = beyazKart(this, 6)
        ust.addView(yazi(c.s("ad"), 17f, Color.parseColor("#0B1B3F"), true))
        if (c.s("bakiye").isNotBlank()) {
            // The colour uses the numeric bakiye_sayi, not the text: above 0.005 is red, so 0.004
            // or a missing value (default 0.0) shows green.
            val bakiye = c.optDouble("bakiye_sayi", 0.0)
            ust.addView(yazi("Bakiye: ${c.s("bakiye")}", 15f,
                Color.parseColor(if (bakiye > 0.005) "#DC2626" else "#12A150"), true, ust = 6))
            // The risk limit is shown only inside the balance block, so it is hidden whenever the
            // balance text is blank.
            if (c.s("risk").isNotBlank())
                ust.addView(yazi("Risk limiti: ${c.s("risk")}", 12f, Color.parseColor("#5B6B86")))
        }
        // CRM paneli: rozet, trend özeti, etiket çipleri, geçmiş ödeme.
        val crm = d.optJSONObject("crm") ?: JSONObject()
        if (crm.s("not").isNotBlank())
            TextView(this).also {
                rozet(it, "Ödeme notu ${crm.s("not")} · ${crm.s("not_ad")}", renk(crm.s("not_renk")))
                it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 6.dp }
                ust.addView(it)
            }
        if (crm.s("gecmis").isNotBlank())
            ust.addView(yazi("⚠ ${crm.s("gecmis")}", 13f, Color.parseColor("#DC2626"), true, ust = 4))
        if (crm.s("ort_gun").isNotBlank())
            ust.addView(yazi(crm.s("ort_gun"), 12f, Color.parseColor("#5B6B86")))
        val etk = crm.optJSONArray("etiketler")
        if (etk != null && etk.length() > 0)
            // Tags become hashtags separated by two spaces; for example, tags a and b give "#a
            // #b".
            ust.addView(yazi((0 until etk.length()).joinToString("  ") { "#${etk.optString(it)}" },
                12f, Color.parseColor("#7C3AED"), true, ust = 4))
        if (crm.s("temsilci").isNotBlank())
            ust.addView(bilgiSatiri(this, "Temsilci", crm.s("temsilci")))
        // Each listed field adds a label row only when its value on the cari object is non-blank.
        for ((et, anah) in listOf("Telefon" to "gsm", "E-posta" to "eposta", "Adres" to "adres", "Vergi" to "vergi", "Not" to "not"))
            if (c.s(anah).isNotBlank()) ust.addView(bilgiSatiri(this, et, c.s(anah)))
        // Hızlı iletişim: gsm varsa ara + WhatsApp, adres varsa yol tarifi.
        val iletim = mutableListOf<View>()
        if (c.s("gsm").isNotBlank()) {
            iletim += kucukDugme(this, "Ara", true) { telefonAc(this, c.s("gsm")) }
            iletim += kucukDugme(this, "WhatsApp", false) { whatsappAc(this, c.s("gsm"), "") }
        }
        if (c.s("adres").isNotBlank())
            iletim += kucukDugme(this, "Yol tarifi", false) { yolTarifi(this, c.s("adres")) }
        // A button row is added only when at least one button exists, so a customer with neither
        // phone nor address shows none.
        if (iletim.isNotEmpty()) ust.addView(dugmeSatiri(this, *iletim.toTypedArray()))
        // Yetki filtreli hızlı eylemler.
        val eylem = mutableListOf<View>()
        // Each action needs its own yetki flag; the service, sale and quote screens receive the
        // customer id and name as extras.
        if (y.optBoolean("servis")) eylem += kucukDugme(this, "Yeni servis", true) {
            startActivity(Intent(this, YeniServisActivity::class.java)
                .putExtra("cari_id", id).putExtra("cari_ad", c.s("ad")))
        }
        if (y.optBoolean("satis")) eylem += kucukDugme(this, "Satış yap", false) {
            startActivity(Intent(this, SatisActivity::class.java)
                .putExtra("cari_id", id).putExtra("cari_ad", c.s("ad")))
        }
        if (y.optBoolean("tahsilat")) eylem += kucukDugme(this, "Tahsilat al", false) {
            // Zero is passed as servisId, so a payment taken here is not linked to a service
            // record.
            tahsilatDialog(c, 0)
        }
        if (y.optBoolean("teklif")) eylem += kucukDugme(this, "Teklif hazırla", false) {
            startActivity(Intent(this, TeklifActivity::class.java)
                .putExtra("cari_id", id).putExtra("cari_ad", c.s("ad")))
        }
        if (eylem.isNotEmpty()) ust.addView(dugmeSatiri(this, *eylem.toTypedArray()))
        b.liste.addView(ust)

        // Notlar ve takip (tür + hatırlatma). Yetki veriyorsa gösterilir.
        if (y.optBoolean("not")) {
            // Shown only with the "not" permission; the count appears in the title only when above
            // zero, for example three notes give "Notlar ve takip (3)".
            val kt = beyazKart(this, 10)
            val notlar = crm.optJSONArray("notlar") ?: JSONArray()
            kt.addView(yazi("Notlar ve takip" +
                if (notlar.length() > 0) " (${notlar.length()})" else "", 15f, Color.parseColor("#0B1B3F"), true))
            kt.addView(dugmeSatiri(this, kucukDugme(this, "Not / hatırlatma ekle", true) { notEkle(c, crm) }))
            if (notlar.length() == 0)
                kt.addView(yazi("Görüşme, ziyaret ve verilen sözleri buraya yazın; ekipteki herkes görür.",
                    12f, Color.parseColor("#5B6B86"), ust = 6))
            for (i in 0 until notlar.length()) {
                val x = notlar.getJSONObject(i)
                kt.addView(ayirici(this))
                val sat = notSatiri(x, "")
                // Here a finished note action reloads the card through yukle, unlike the reminder
                // list, which rebuilds the search screen.
                sat.setOnClickListener { notIslem(x) { yukle() } }
                kt.addView(sat)
            }
            b.liste.addView(kt)
        }

        // bolum skips any section whose array is missing or empty; only service rows get a click
        // handler, and the other sections pass null.
        bolum("Servis kayıtları", d.optJSONArray("servisler")) { x ->
            val ekstra = (if (x.optBoolean("kapali")) " · kapalı" else "")
            satirKutu(x.s("fis_no") + " · " + x.s("cihaz"),
                x.s("tarih") + ekstra, x.s("durum"), x.s("renk")) {
                startActivity(Intent(this, ServisActivity::class.java)
                    .putExtra("id", x.optInt("id")))
            }
        }
        bolum("Aktif sözleşmeler", d.optJSONArray("sozlesmeler")) { x ->
            satirKutu(x.s("no") + " · " + x.s("baslik"),
                "Bitiş: ${x.s("bitis")}" + (if (x.s("bakim").isNotBlank()) " · sonraki bakım " + x.s("bakim") else ""),
                "", "", null)
        }
        // An overdue device gets a red "Gecikti" badge; otherwise it gets a blue "Müşteride"
        // badge. A blank return date shows a dash.
        bolum("Müşterideki emanet cihazlar", d.optJSONArray("emanetler")) { x ->
            satirKutu(x.s("cihaz") + (if (x.s("seri").isNotBlank()) " · SN ${x.s("seri")}" else ""),
                "İade: ${x.s("iade").ifBlank { "—" }}",
                if (x.optBoolean("gecikti")) "Gecikti" else "Müşteride",
                if (x.optBoolean("gecikti")) "#DC2626" else "#2563EB", null)
        }
        bolum("Son teklifler", d.optJSONArray("teklifler")) { x ->
            satirKutu(x.s("no") + " · " + x.s("konu"),
                "${x.s("tarih")} · ${x.s("tutar")}", x.s("durum"), "#6366F1", null)
        }
    }

    /** Notun tek satırı: tür rozeti + metin + yazan/tarih + hatırlatma.
     *  cari adı verilirse başa basılır (Takiplerim listesinde müşteri etiketi olarak). */
    private fun notSatiri(x: JSONObject, cari: String): View {
        val satir = LinearLayout(this)
        satir.orientation = LinearLayout.VERTICAL
        satir.setPadding(0, 4.dp, 0, 4.dp)
        // Completed notes (tamam) are dimmed to 55% opacity.
        satir.alpha = if (x.optBoolean("tamam")) 0.55f else 1f
        if (cari.isNotBlank())
            satir.addView(yazi(cari, 14f, Color.parseColor("#0B1B3F"), true))
        TextView(this).also {
            rozet(it, x.s("tur"), renk(x.s("renk")))
            it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 2.dp }
            satir.addView(it)
        }
        satir.addView(yazi(x.s("metin"), 14f, Color.parseColor("#0B1B3F"), ust = 3))
        // Blank author or date is dropped before joining, so a note with only an author shows just
        // the author.
        val alt = listOf(x.s("yazan"), x.s("tarih")).filter { it.isNotBlank() }.joinToString(" · ")
        if (alt.isNotBlank())
            satir.addView(yazi(alt, 11f, Color.parseColor("#5B6B86")))
        if (x.s("hatirlat").isNotBlank()) {
            // Done takes precedence over overdue: a done reminder is green with a check even if
            // gecikti is set; otherwise overdue is red and pending is amber.
            val semb = if (x.optBoolean("tamam")) "✓ " else "⏰ "
            satir.addView(yazi(semb + x.s("hatirlat") +
                (if (x.s("atanan").isNotBlank()) " · ${x.s("atanan")}" else "") +
                (if (x.optBoolean("gecikti")) " · gecikti" else ""),
                12f, Color.parseColor(
                    if (x.optBoolean("tamam")) "#12A150"
                    else if (x.optBoolean("gecikti")) "#DC2626" else "#B45309"
                ), true, ust = 2))
        }
        return satir
    }

    /** Not işlemleri: tamamlandı / 1 gün / 1 hafta ertele / yeniden aç / sil. */
    private fun notIslem(x: JSONObject, bitti: () -> Unit) {
        // Choices follow the note's state. A reminder offers reopen when done, and otherwise
        // complete plus two postpone options. Delete appears only for the user's own notes
        // (benim).
        val secim = mutableListOf<Pair<String, String>>()
        if (x.s("hatirlat").isNotBlank()) {
            if (x.optBoolean("tamam")) secim += "Yeniden aç" to "ac"
            else {
                secim += "Tamamlandı" to "tamam"
                secim += "1 gün ertele" to "ertele1"
                secim += "1 hafta ertele" to "ertele7"
            }
        }
        if (x.optBoolean("benim")) secim += "Sil" to "sil"
        // A note without a reminder that is not the user's own yields no choices, so no dialog
        // opens.
        if (secim.isEmpty()) return
        secenekSec(this, x.s("tur"), secim.map { it.first }) { i ->
            val kod = secim[i].second
            // Postpone codes become islem=ertele plus a gun value taken from the code suffix; for
            // example, ertele7 sends islem=ertele and gun=7. Other codes are sent unchanged as
            // islem.
            val prm = mutableMapOf("id" to "${x.optInt("id")}",
                "islem" to (if (kod.startsWith("ertele")) "ertele" else kod))
            if (kod.startsWith("ertele")) prm["gun"] = kod.removePrefix("ertele")
            lifecycleScope.launch {
                try {
                    val d = Api.post("cari_not_islem", prm)
                    // bitti runs only after a successful post.
                    mesaj(this@CariActivity, d.s("mesaj")); bitti()
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    if (!oturumBitti(this@CariActivity, e))
                        mesaj(this@CariActivity, hataMetni(e))
                }
            }
        }
    }

    /** Yeni not ve isteğe bağlı hatırlatma kurma penceresi. */
    private fun notEkle(c: JSONObject, crm: JSONObject) {
        val turler = crm.optJSONArray("turler") ?: JSONArray()
        val tk = (0 until turler.length()).map { turler.getJSONObject(it) }
        // The type defaults to the first server-provided type, or the code "not" when the list is
        // empty. hat and atanan stay blank and 0 until the user picks them.
        var tur = tk.firstOrNull()?.s("kod") ?: "not"
        var hat = ""          // yyyy-MM-dd HH:mm
        var atanan = 0
        val kap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(22.dp, 4.dp, 22.dp, 0)
        }
        val turYazi = yazi("Tür: " + (tk.firstOrNull()?.s("ad") ?: "Not"),
            14f, Color.parseColor("#0B1B3F"), true, ust = 4)
        kap.addView(turYazi)
        kap.addView(kucukDugme(this, "Türü değiştir", false) {
            // The picker lists the same tk objects by index, so the chosen position maps directly
            // to its code and name.
            secenekSec(this, "Not türü", tk.map { it.s("ad") }) { i ->
                tur = tk[i].s("kod"); turYazi.text = "Tür: " + tk[i].s("ad")
            }
        })
        val (mK, mE) = girisAlani("Ne konuşuldu, sonraki adım ne?", null, false, 4)
        kap.addView(mK)
        val takYazi = yazi("Hatırlatma: yok", 14f, Color.parseColor("#0B1B3F"), true, ust = 8)
        kap.addView(takYazi)
        val kimYazi = yazi("", 13f, Color.parseColor("#5B6B86"))
        // The chosen position indexes liste directly, because the name list is built in the same
        // order.
        fun kimSec(liste: JSONArray) {
            if (liste.length() == 0) { mesaj(this, "Kullanıcı listesi alınamadı."); return }
            val ad = (0 until liste.length()).map { liste.getJSONObject(it).s("ad") }
            secenekSec(this, "Hatırlatma kime", ad) { i ->
                atanan = liste.getJSONObject(i).optInt("id")
                kimYazi.text = "Kime: " + ad[i]
            }
        }
        kap.addView(dugmeSatiri(this,
            kucukDugme(this, "Hatırlatma kur", false) {
                tarihSaatSec(this, "") { dt ->
                    hat = dt
                    // Rearranges the yyyy-MM-dd HH:mm value into day.month.year followed by the
                    // time, using characters 8–10, 5–7, 0–4 and 11 onward.
                    takYazi.text = "Hatırlatma: " + dt.substring(8, 10) + "." + dt.substring(5, 7) +
                            "." + dt.substring(0, 4) + " " + dt.substring(11)
                }
            },
            kucukDugme(this, "Kime", false) {
                // Uses the cached list when it has entries; otherwise it refetches takiplerim,
                // stores the result and opens the picker. Failures here skip oturumBitti.
                if (kullanicilar.length() > 0) kimSec(kullanicilar)
                else lifecycleScope.launch {
                    try { kullanicilar = Api.get("takiplerim").optJSONArray("kullanicilar") ?: JSONArray(); kimSec(kullanicilar) }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { mesaj(this@CariActivity, hataMetni(e)) }
                }
            }
        ))
        // With no user chosen, no atanan_id is sent, which this label presents as assigning to the
        // user.
        kimYazi.text = "Kime: ben (hatırlatma kurulursa)"
        kap.addView(kimYazi)
        MaterialAlertDialogBuilder(this)
            .setTitle(c.s("ad")).setView(kap)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Kaydet") { _, _ ->
                val m = mE.text.toString().trim()
                // A blank note shows a message and sends nothing; the dialog still closes.
                if (m.isBlank()) { mesaj(this, "Not yazın."); return@setPositiveButton }
                val prm = mutableMapOf("cari_id" to "$id", "tur" to tur, "metin" to m)
                // Reminder fields are sent only when a full date and time (at least 16 characters)
                // was picked. atanan_id is sent only together with a reminder, so a chosen user
                // without a time sends neither.
                if (hat.length >= 16) {
                    prm["h_tarih"] = hat.substring(0, 10); prm["h_saat"] = hat.substring(11, 16)
                    if (atanan > 0) prm["atanan_id"] = "$atanan"
                }
                lifecycleScope.launch {
                    try {
                        val d = Api.post("cari_not_ekle", prm)
                        // On success the message is shown and the card reloads, which redraws the
                        // notes list with the new entry.
                        mesaj(this@CariActivity, d.s("mesaj")); yukle()
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) {
                        if (!oturumBitti(this@CariActivity, e)) mesaj(this@CariActivity, hataMetni(e))
                    }
                }
            }.show()
    }

    /**
     * Adds a titled card with a count, for example two service records give "Servis kayıtları
     * (2)", and puts a divider before each row.
     */
    private fun bolum(baslik: String, liste: JSONArray?, satir: (JSONObject) -> View) {
        if (liste == null || liste.length() == 0) return
        val kt = beyazKart(this, 10)
        kt.addView(yazi("$baslik (${liste.length()})", 15f, Color.parseColor("#0B1B3F"), true))
        for (i in 0 until liste.length()) { kt.addView(ayirici(this)); kt.addView(satir(liste.getJSONObject(i))) }
        b.liste.addView(kt)
    }

    /**
     * Builds a row of a bold first line, an optional second line and an optional badge; blank
     * parts are left out. The row is clickable only when tik is non-null.
     */
    private fun satirKutu(ust: String, alt: String, rozetMetin: String, rozetRenk: String,
                          tik: (() -> Unit)?): View {
        val satir = LinearLayout(this)
        satir.orientation = LinearLayout.VERTICAL
        satir.setPadding(0, 2.dp, 0, 2.dp)
        satir.addView(yazi(ust, 14f, Color.parseColor("#0B1B3F"), true))
        if (alt.isNotBlank()) satir.addView(yazi(alt, 12f, Color.parseColor("#5B6B86")))
        if (rozetMetin.isNotBlank()) TextView(this).also {
            rozet(it, rozetMetin, renk(rozetRenk))
            it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 3.dp }
            satir.addView(it)
        }
        if (tik != null) satir.setOnClickListener { tik() }
        return satir
    }

    /** Cari için tahsilat: kasa/hesap listesi çekilir, ortak tahsilat penceresi açılır. */
    private fun tahsilatDialog(c: JSONObject, servisId: Int) {
        // Fetches the accounts before opening the dialog. tahsilatPenceresi reads the first
        // account name at once, so the empty-list check below must come first.
        lifecycleScope.launch {
            try {
                val h = Api.get("hesaplar").getJSONArray("kayitlar")
                if (h.length() == 0) { mesaj(this@CariActivity, "Tanımlı kasa / hesap yok."); return@launch }
                // The customer id comes from the cari object itself, and a successful payment
                // reloads the card.
                tahsilatPenceresi(this@CariActivity, c.optInt("id"), c.s("ad"), c.s("bakiye"), h, servisId) { yukle() }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                if (!oturumBitti(this@CariActivity, e)) mesaj(this@CariActivity, hataMetni(e))
            }
        }
    }
}

// Cariden tahsilat alma penceresi; kayıt başarılı olunca bitti() çağrılır.
fun tahsilatPenceresi(
    activity: AppCompatActivity, cariId: Int, cariAd: String, bakiye: String,
    hesaplar: JSONArray, servisId: Int, bitti: () -> Unit,
) {
    // Expects a non-empty hesaplar, since the account label below reads the first name
    // immediately.
    val kutu = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(22.dp, 4.dp, 22.dp, 0) }
    kutu.addView(activity.yazi("$cariAd${if (bakiye.isNotBlank()) "\nBakiye: $bakiye" else ""}", 13f, Color.parseColor("#5B6B86")))
    val (tutarKutu, tutar) = activity.girisAlani("Tutar (TL)", null, true)
    val (aciklamaKutu, acik) = activity.girisAlani("Açıklama (isteğe bağlı)")
    kutu.addView(tutarKutu); kutu.addView(aciklamaKutu)
    // Hesap adları: ad (tur)
    val adlar = Array<CharSequence>(hesaplar.length()) { "${hesaplar.getJSONObject(it).s("ad")} (${hesaplar.getJSONObject(it).s("tur")})" }
    // Index into hesaplar of the chosen account; it starts at the first and is updated by the
    // single-choice picker, which also closes itself.
    var secili = 0
    val hesapYazi = activity.yazi("Kasa / hesap: ${adlar[0]}", 14f, Color.parseColor("#0B1B3F"), true, 10)
    kutu.addView(hesapYazi)
    kutu.addView(activity.kucukDugme("Hesabı değiştir", false) {
        MaterialAlertDialogBuilder(activity).setTitle("Kasa / hesap").setSingleChoiceItems(adlar, secili) { d, idx -> secili = idx; hesapYazi.text = "Kasa / hesap: ${adlar[idx]}"; d.dismiss() }.show()
    })
    // Makbuz bildirim kanalları
    val sms = MaterialCheckBox(activity).apply { text = "Makbuzu SMS ile gönder"; isChecked = true }
    // The SMS receipt starts checked and the WhatsApp one unchecked.
    val wa = MaterialCheckBox(activity).apply { text = "Makbuzu WhatsApp ile gönder" }
    kutu.addView(sms); kutu.addView(wa)

    val builder = MaterialAlertDialogBuilder(activity).setTitle("Tahsilat al").setView(kutu)
        .setNegativeButton("Vazgeç", null)
    // A blank amount shows a message and sends nothing; otherwise the trimmed text is sent as
    // typed.
    builder.setPositiveButton("Kaydet") { _, _ ->
        val t = tutar.text.toString().trim()
        if (t.isBlank()) { mesaj(activity, "Tutar girin."); return@setPositiveButton }
        // Checked channels are joined with commas: both give "sms,whatsapp", only WhatsApp gives
        // "whatsapp", and none gives an empty string.
        val kanal = listOfNotNull(if (sms.isChecked) "sms" else null, if (wa.isChecked) "whatsapp" else null).joinToString(",")
        activity.lifecycleScope.launch {
            try {
                // servis_id is always sent, as 0 when the dialog is opened from the customer card.
                // hesap_id is read from the chosen account at save time.
                val r = Api.post("tahsilat", mapOf(
                    "cari_id" to cariId.toString(), "tutar" to t,
                    "hesap_id" to hesaplar.getJSONObject(secili).optInt("id").toString(),
                    "aciklama" to acik.text.toString().trim(),
                    "bildir" to kanal,
                    "servis_id" to servisId.toString(),
                ))
                // The updated balance line is appended only when the response carries one; bitti
                // runs only after this success path.
                mesaj(activity, r.s("mesaj") + (if (r.s("bakiye").isNotBlank()) "\nGüncel bakiye: ${r.s("bakiye")}" else ""))
                bitti()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of showing an
                // error message.
                throw e
            } catch (e: Exception) {
                if (!oturumBitti(activity, e)) mesaj(activity, hataMetni(e))
            }
        }
    }.show()
}
