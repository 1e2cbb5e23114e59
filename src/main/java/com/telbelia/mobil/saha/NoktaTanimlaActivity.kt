/*
 * Runs a two-level screen for defining points. With no project selected it lists projects; after a
 * tap it lists that project's points. Both views are loaded by yukle, which reads the proje field
 * to choose the request. A new point starts from an NFC tag ID, a scanned or typed code, or an
 * empty code that asks the server to generate a QR code. adSor then collects a name, and ekle
 * waits for the current location before sending nokta_ekle. NFC reader mode is turned on in
 * onResume and off in onPause, and kartOkundu hands each read either to a callback armed by
 * nfcBekle or straight to the add flow. The islemde flag makes ekle, duzenle and guncelle refuse
 * to start while another write is running, and writes go through yaz, where a null reply means the
 * record was queued offline.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.Intent
import android.location.Location
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.paylas
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.tara
import com.telbelia.mobil.yazi
import com.telbelia.mobil.yolTarifiKonum
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

/**
 * Nokta tanımlama ekranı.
 *
 * Akış:
 *   1) Projeler listelenir (nokta_projeler). Projeye dokununca o projenin
 *      noktaları görünür (nokta_listesi).
 *   2) "Yeni nokta": NFC kartı okutulur, QR taranır ya da kod elle yazılır;
 *      izin varsa sunucuya yeni bir QR kodu da ürettirilebilir.
 *   3) Kayıtta telefonun o anki konumu (enlem/boylam/doğruluk) gönderilir.
 *   4) Listede her noktanın kartı, konum durumu ve düzenleme seçenekleri görünür.
 *
 * NFC okuması okuyucu modu (enableReaderMode) ile yapılır.
 */
class NoktaTanimlaActivity : AppCompatActivity() {
    /**
     * Layout binding inflated in onCreate and used by every render and refresh step, so nothing
     * may touch it before onCreate has run.
     */
    lateinit var b: ActivityRotaBinding
    /**
     * Busy flag set by ekle, duzenle and guncelle. ekle and guncelle clear it in their finally
     * blocks. While it is set, those writes return early, and a tag read with no waiting callback
     * does not start a new point.
     */
    var islemde = false

    /**
     * Read again from Prefs.tip on every access. It picks SahaApi and sahaOturumBitti for staff
     * users and Api and oturumBitti otherwise. It also shows queued-record errors in yukle and
     * hides the activate option in duzenleSor.
     */
    private val personel get() = Prefs.tip == "personel"
    /**
     * Null when the device has no NFC adapter, and every NFC step checks it first.
     */
    private var nfc: NfcAdapter? = null
    /**
     * Selected project, or null while the project list is shown. The toolbar arrow, system back
     * and yukle all branch on it.
     */
    private var proje: JSONObject? = null
    /**
     * Set only from the project-list reply, so it keeps its last value while a project's points
     * are shown. When true, yeniSor offers code generation.
     */
    private var qrUretilebilir = false
    /** NFC kartı okutulması beklenirken okunan kodu alacak geri çağrı. */
    private var kartBekleyen: ((String) -> Unit)? = null
    /**
     * The "scan the card" dialog, kept so kartOkundu can close it when a tag arrives.
     */
    private var kartDialog: AlertDialog? = null

    /** Konum izni isteği; sonucu beklenmez. */
    private val izinler = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preference store and the two saha stores are initialised before yukle or personel
        // can read them.
        Prefs.init(this)
        SahaPrefs.init(this)
        SahaKuyruk.init(this)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(this, b, intent.getStringExtra("baslik") ?: "Nokta tanımla") { yukle() }
        nfc = NfcAdapter.getDefaultAdapter(this)
        // Permission is only requested here and the result is not awaited. konumBekle checks it
        // again at save time, so a denial only means points are saved without coordinates.
        if (!Konum.izinVar(this)) {
            izinler.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // Toolbar geri oku: proje → liste, liste → ekrandan çık.
        b.toolbar.setNavigationOnClickListener {
            if (proje != null) { proje = null; yukle() } else finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Same rule as the toolbar arrow: inside a project, back returns to the project list
        // instead of closing the screen.
        if (proje != null) { proje = null; yukle() } else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is switched on and the list reloaded on every resume, so changes made
        // elsewhere show up when the user returns.
        nfcAc()
        yukle()
    }

    override fun onPause() {
        // Reader mode belongs to the foreground activity, so it is released here. Any exception is
        // ignored so pausing never fails on it.
        try { nfc?.disableReaderMode(this) } catch (_: Exception) {}
        super.onPause()
    }

    // ===== NFC =====

    @Suppress("DEPRECATION")
    private fun nfcAc() {
        // Returns silently with no adapter or with NFC off; nfcBekle is the place that tells the
        // user.
        val a = nfc ?: return
        if (!a.isEnabled) return
        try {
            // All four tag technologies are polled and the NDEF check is skipped, because only the
            // tag ID is read.
            val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
            // Presence check interval of 250 ms while a tag stays in range.
            val extras = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250) }
            // The reader callback does not run on the main thread, which is why kartOkundu moves
            // its work onto the UI thread.
            a.enableReaderMode(this, { t -> kartOkundu(t) }, flags, extras)
        } catch (_: Exception) {}
    }

    /**
     * Builds the ID as upper-case hex, two digits per byte. For example, bytes 0x04, 0xA1, 0x3F
     * become "04A13F". A missing or empty ID gives "" and the read is dropped.
     */
    private fun kartOkundu(t: Tag) {
        // Kartın ham UID'si onaltılık metin olarak kullanılır.
        val uid = t.id?.joinToString("") { b -> "%02X".format(b) } ?: ""
        if (uid.isEmpty()) return
        // A waiting callback takes priority. Without one, a read starts the add flow as type nfc
        // only inside a project and only while no write is running.
        runOnUiThread {
            val bekleyen = kartBekleyen
            if (bekleyen != null) {
                // Kart bekleyen bir işlem varsa kart ona verilir.
                kartBekleyen = null
                try { kartDialog?.dismiss() } catch (_: Exception) {}
                kartDialog = null
                bekleyen(uid)
            } else if (proje != null && !islemde) {
                yeniNokta("nfc", uid)
            }
        }
    }

    /**
     * Arms kartBekleyen only when an enabled adapter exists. With no adapter or with NFC off, it
     * shows a message or a settings prompt and stores no callback.
     */
    private fun nfcBekle(sonuc: (String) -> Unit) {
        val a = nfc
        if (a == null) {
            mesaj(this, "Bu telefonda NFC yok. QR okutun ya da kodu elle yazın.")
            return
        }
        if (!a.isEnabled) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("NFC kapalı")
                .setMessage("Kart okutmak için NFC'yi açın.")
                .setPositiveButton("Ayarları aç") { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) } catch (_: Exception) {}
                }
                .setNegativeButton("Vazgeç", null)
                .show()
            return
        }
        // The callback is stored before the dialog is shown. A read clears both, while Vazgeç or
        // cancel clears only the callback because the dialog is already closing.
        kartBekleyen = sonuc
        kartDialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("NFC kartı okutun")
            .setMessage("Kartı telefonun arka yüzüne yaklaştırın.")
            // Vazgeç ya da iptal bekleyen geri çağrıyı temizler.
            .setNegativeButton("Vazgeç") { _, _ -> kartBekleyen = null }
            .setOnCancelListener { kartBekleyen = null }
            .show()
    }

    // ===== Veri =====

    fun yukle() {
        b.yenile.isRefreshing = true
        // For staff users the last offline-queue error is shown once and then cleared, so it does
        // not repeat on the next reload.
        if (personel && SahaKuyruk.sonHata.isNotBlank()) {
            mesaj(this, "Bekleyen kayıt: ${SahaKuyruk.sonHata}")
            SahaKuyruk.sonHataTemizle()
        }
        lifecycleScope.launch {
            try {
                // Snapshot of proje that picks the branch. The project id is sent as text, so id
                // 12 becomes proje_id "12", and a missing id becomes "0".
                val p = proje
                if (p == null) {
                    val r = Api.get("nokta_projeler")
                    qrUretilebilir = r.optBoolean("qr_uretilebilir")
                    projeler(r.optJSONArray("projeler")?.nesneler() ?: emptyList())
                } else {
                    val r = Api.get("nokta_listesi", mapOf("proje_id" to "${p.optInt("id")}"))
                    noktalar(p, r.optJSONArray("noktalar")?.nesneler() ?: emptyList())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Expired sessions are handled by hataOturum. The modul_kapali and yetki_yok codes
                // close the screen after the message, and any other error only shows the message.
                if (!hataOturum(e)) {
                    if (SahaApi.kod(e) in setOf("modul_kapali", "yetki_yok")) {
                        mesaj(this@NoktaTanimlaActivity, hataMetni(e)); finish()
                    } else {
                        mesaj(this@NoktaTanimlaActivity, hataMetni(e))
                    }
                }
            } finally {
                // The spinner is cleared here whatever the outcome, including cancellation.
                b.yenile.isRefreshing = false
            }
        }
    }

    /** Oturum bittiyse true */
    fun hataOturum(e: Throwable): Boolean =
        if (personel) sahaOturumBitti(this, e) else oturumBitti(this, e)

    /**
     * Rebuilds the list from scratch. Each subtitle joins the code and the count, like "P1  ·  5
     * nokta", and a blank code leaves just "5 nokta". Tapping a card sets proje and reloads, which
     * takes yukle's point-list branch.
     */
    private fun projeler(liste: List<JSONObject>) {
        supportActionBar?.title = intent.getStringExtra("baslik") ?: "Nokta tanımla"
        b.liste.removeAllViews()
        b.ozet.text = "Nokta tanımlayacağınız projeyi seçin."
        b.bos.text = "Nokta tanımlayabileceğiniz proje yok."
        b.bos.visibility = if (liste.isEmpty()) View.VISIBLE else View.GONE
        for (p in liste) {
            val kart = beyazKart(this, 8)
            kart.addView(yazi(p.s("ad"), 16f, SAHA_LACIVERT, true))
            val alt = listOf(p.s("kod"), "${p.optInt("nokta")} nokta")
                .filter { it.isNotBlank() }.joinToString("  ·  ")
            kart.addView(yazi(alt, 13f, SAHA_GRI, false, 2))
            kart.setOnClickListener {
                proje = p
                yukle()
            }
            b.liste.addView(kart)
        }
    }

    /**
     * The summary counts the points and adds the NFC hint only when the adapter is on. The Yeni
     * nokta button is added even when the list is empty.
     */
    private fun noktalar(p: JSONObject, liste: List<JSONObject>) {
        supportActionBar?.title = p.s("ad")
        b.liste.removeAllViews()
        // NFC açıksa kartla ekleme ipucu da gösterilir.
        val nfcHazir = nfc?.isEnabled == true
        b.ozet.text = "${liste.size} nokta" + if (nfcHazir) "  ·  NFC kartı okutarak da yeni nokta ekleyebilirsiniz" else ""
        b.liste.addView(dugmeSatiri(this,
            kucukDugme(this, "Yeni nokta", true) { yeniSor() }))
        b.bos.text = "Bu projede nokta yok."
        b.bos.visibility = if (liste.isEmpty()) View.VISIBLE else View.GONE
        for (n in liste) b.liste.addView(noktaKarti(n))
    }

    private fun noktaKarti(n: JSONObject): View {
        val kart = beyazKart(this, 6)
        val aktif = n.optBoolean("aktif", true)
        // A sira of 0 or a missing sira adds no prefix, while sira 3 gives "3. " before the name.
        // Inactive points are greyed.
        val sira = if (n.optInt("sira") > 0) "${n.optInt("sira")}. " else ""
        kart.addView(yazi(sira + n.s("ad"), 15f,
            if (aktif) SAHA_LACIVERT else SAHA_GRI, true))
        val altlar = mutableListOf<String>()
        // Card type in upper case plus the code tail from kart_son, as in "NFC …A13F". With no
        // kart_son only the type remains.
        altlar.add(("${n.s("kart_tipi").uppercase()}" +
            if (n.s("kart_son").isNotBlank()) " …${n.s("kart_son")}" else ""))
        // Whether a point counts as located depends only on enlem being JSON null or absent.
        altlar.add(if (n.isNull("enlem")) "konumsuz" else "konumlu")
        if (!aktif) altlar.add("pasif")
        if (n.s("kaynak") == "mobil") altlar.add("telefondan")
        kart.addView(yazi(altlar.joinToString("  ·  "), 12.5f, SAHA_GRI, false, 2))
        if (n.s("aciklama").isNotBlank())
            kart.addView(yazi(n.s("aciklama"), 12.5f, SAHA_GRI, false, 2))
        val dugmeler = mutableListOf<View>()
        // Düzenle appears only where the server marks the point editable, and Haritada only when
        // coordinates exist. If neither applies, the button row is left out.
        if (n.optBoolean("duzenlenebilir"))
            dugmeler.add(kucukDugme(this, "Düzenle", false) { duzenleSor(n) })
        if (!n.isNull("enlem"))
            dugmeler.add(kucukDugme(this, "Haritada", false) {
                yolTarifiKonum(this, "${n.optDouble("enlem")}",
                    "${n.optDouble("boylam")}", n.s("ad"))
            })
        if (dugmeler.isNotEmpty())
            kart.addView(dugmeSatiri(this, *dugmeler.toTypedArray()))
        return kart
    }

    // ===== Nokta ekleme akışı: kart al → ad sor → kaydet =====

    private fun yeniSor() {
        // Options are matched by their text rather than their index, because the generate option
        // is inserted at position 2 when allowed, which shifts the typed-code option. A typed code
        // is sent as nfc when the device has an adapter, otherwise as qr.
        val secenekler = mutableListOf("NFC kart okut", "QR kod okut", "Kodu elle yaz")
        if (qrUretilebilir) secenekler.add(2, "Yeni QR kodu üret")
        secenekSec(this, "Noktanın kartı", secenekler) { i ->
            when (secenekler[i]) {
                "NFC kart okut" -> nfcBekle { k -> yeniNokta("nfc", k) }
                "QR kod okut" -> tara(this) { k -> yeniNokta("qr", k) }
                "Yeni QR kodu üret" -> yeniNokta("qr", "")
                else -> elleYaz("Kart / QR kodu", "") { k ->
                    yeniNokta(if (nfc != null) "nfc" else "qr", k)
                }
            }
        }
    }

    /**
     * Only a non-empty trimmed value reaches sonuc; blank input or Vazgeç does nothing.
     */
    private fun elleYaz(baslik: String, deger: String, sonuc: (String) -> Unit) {
        val (kutu, alan) = girisAlani(baslik, deger)
        val kapsa = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp, 0, 22.dp, 0)
            addView(kutu)
        }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(baslik)
            .setView(kapsa)
            .setPositiveButton("Tamam") { _, _ ->
                val v = alan.text?.toString()?.trim().orEmpty()
                if (v.isNotEmpty()) sonuc(v)
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    private fun yeniNokta(tip: String, kart: String) {
        // Does nothing without a selected project. An empty code means "generate a QR code" and
        // goes straight to the name dialog; any other code is passed to yeniNoktaKontrol in a
        // coroutine.
        val p = proje ?: return
        if (kart.isEmpty()) { adSor(p, tip, kart); return }
        lifecycleScope.launch {
            yeniNoktaKontrol(p, kart, tip)
        }
    }

    fun adSor(p: JSONObject, tip: String, kart: String) {
        val (adKutu, ad) = girisAlani("Nokta adı (ör. Ana Kapı)")
        val (acKutu, aciklama) = girisAlani("Açıklama (isteğe bağlı)")
        val kapsa = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp, 0, 22.dp, 0)
            // Shows the last six characters of the normalised code, or a note that a new code will
            // be generated.
            val bilgi = if (kart.isEmpty()) "Yeni QR kodu üretilecek"
                        else "${tip.uppercase()} kart: …${kart.kartNorm().takeLast(6)}"
            addView(this@NoktaTanimlaActivity.yazi(bilgi, 13f, SAHA_GRI, false, 4))
            addView(this@NoktaTanimlaActivity.yazi(
                "Konum: telefonun şu anki konumu kaydedilir — noktanın yanında durun.",
                12.5f, SAHA_GRI, false, 4))
            addView(adKutu)
            addView(acKutu)
        }
        val dlg = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Yeni nokta — ${p.s("ad")}")
            .setView(kapsa)
            .setPositiveButton("Kaydet", null)
            .setNegativeButton("Vazgeç", null)
            .show()
        // The positive listener is replaced after show(). A blank name therefore keeps the dialog
        // open with a field error, while a valid one dismisses it and calls ekle.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val n = ad.text?.toString()?.trim().orEmpty()
            if (n.isEmpty()) { ad.error = "Ad yazın"; return@setOnClickListener }
            dlg.dismiss()
            ekle(p, tip, kart, n, aciklama.text?.toString()?.trim().orEmpty())
        }
    }

    /** Anlık konumu bekler (izin yoksa null — nokta yine de konumsuz kaydolur). */
    suspend fun konumBekle(): Location? {
        // With no permission it returns null at once. Otherwise it suspends until Konum.al
        // answers, and the isActive check stops a late answer from resuming a cancelled
        // continuation.
        if (!Konum.izinVar(this)) return null
        return suspendCancellableCoroutine { cont ->
            Konum.al(this) { loc -> if (cont.isActive) cont.resume(loc) }
        }
    }

    private fun ekle(p: JSONObject, tip: String, kart: String, ad: String, aciklama: String) {
        // Refuses while another write runs. islemde and the spinner are reset in finally on every
        // path, including the early return@launch below.
        if (islemde) return
        islemde = true
        b.yenile.isRefreshing = true
        b.ozet.text = "Konum alınıyor…"
        lifecycleScope.launch {
            try {
                val loc = konumBekle()
                // Location fields from konumAlanlari come first, then dogruluk in whole metres,
                // truncated so that 7.8 becomes "7". A fresh uuid is added on each attempt.
                val alanlar = HashMap(SahaApi.konumAlanlari(loc)).apply {
                    if (loc != null && loc.hasAccuracy()) this["dogruluk"] = "${loc.accuracy.toInt()}"
                    put("proje_id", "${p.optInt("id")}")
                    put("ad", ad)
                    put("kart_tipi", tip)
                    // An empty code sends qr_uret=1 instead of kart_no.
                    if (kart.isNotEmpty()) put("kart_no", kart) else put("qr_uret", "1")
                    if (aciklama.isNotEmpty()) put("aciklama", aciklama)
                    put("uuid", SahaApi.uuid())
                }
                // Okutulan kart yazma kapısından gider (çevrimdışıysa null döner);
                // yeni QR kodu üretmek ise yalnız bağlantı varken olur.
                val kaydolduQR: JSONObject? = if (kart.isNotEmpty()) {
                    yaz("nokta_ekle", alanlar)
                } else {
                    try {
                        Api.post("nokta_ekle", alanlar)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Server errors (ApiHata) go to the outer handler. Any other failure is
                        // reported as no connection, since a generated code needs the server's
                        // reply.
                        if (e is ApiHata) throw e
                        mesaj(this@NoktaTanimlaActivity,
                            "Yeni QR kodu üretmek için internet gerekli. Bağlantı gelince tekrar deneyin.")
                        b.ozet.text = ""; return@launch
                    }
                }
                // Null can only come from yaz and means the point was queued offline. In that case
                // there is no result dialog and no reload.
                if (kaydolduQR == null) {
                    mesaj(this@NoktaTanimlaActivity,
                        "İnternet yok: nokta kaydedildi, bağlantı gelince gönderilecek. " +
                        "Kart başka noktada kayıtlıysa bu ekranda bildirilir.")
                    b.ozet.text = ""
                } else {
                    sonucGoster(kaydolduQR, loc)
                    yukle()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!hataOturum(e)) {
                    val veri = (e as? ApiHata)?.veri
                    // For kart_kayitli, the name of the point already holding the tag is read from
                    // the error data; a missing name leaves empty quotes.
                    if (SahaApi.kod(e) == "kart_kayitli")
                        mesaj(this@NoktaTanimlaActivity, "Bu kart “${veri?.s("nokta_ad") ?: ""}” noktasında zaten kayıtlı.")
                    else
                        mesaj(this@NoktaTanimlaActivity, hataMetni(e))
                }
                b.ozet.text = ""
            } finally {
                islemde = false
                b.yenile.isRefreshing = false
            }
        }
    }

    /** Yazma çağrıları: personelde SahaApi'ye, değilse Api'ye gider.
     *  Cevap null → kayıt çevrimdışı kuyruğa alındı. */
    suspend fun yaz(action: String, alanlar: Map<String, String>): JSONObject? =
        if (personel) SahaApi.yaz(this, action, alanlar) else Api.post(action, alanlar)

    /**
     * Collects the generated code, the accuracy (for example "±7 m") and each server warning. When
     * none of these exist, a plain message replaces the dialog.
     */
    fun sonucGoster(r: JSONObject, loc: Location?) {
        val satirlar = mutableListOf<String>()
        val kod = r.s("kart_no")
        if (kod.isNotBlank())
            satirlar.add("QR kodu: $kod\nBu kodu etikete basın (web panelde Devriye › Noktalar › Etiket yazdır).")
        if (loc != null && loc.hasAccuracy())
            satirlar.add("Konum doğruluğu: ±${loc.accuracy.toInt()} m")
        r.optJSONArray("uyari")?.let { ia ->
            for (i in 0 until ia.length()) satirlar.add("⚠ ${ia.optString(i)}")
        }
        if (satirlar.isEmpty()) { mesaj(this, "Nokta kaydedildi."); return }
        // Kod varsa paylaşma düğmesi de eklenir.
        val d = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Nokta kaydedildi")
            .setMessage(satirlar.joinToString("\n\n"))
            .setPositiveButton("Tamam", null)
        // The share button is added only when a code came back.
        if (kod.isNotBlank())
            d.setNeutralButton("Kodu paylaş") { _, _ -> paylas(this, kod) }
        d.show()
    }

    // ===== Düzenleme / pasife alma =====

    private fun duzenleSor(n: JSONObject) {
        val secenekler = mutableListOf(
            "Konumu güncelle (şu anki konum)",
            "Adı değiştir",
            "Kartı değiştir"
        )
        // Konumu sil appears only when coordinates exist. Activate or deactivate appears only for
        // non-staff users, labelled by the current state, where a missing aktif counts as active.
        if (!n.isNull("enlem")) secenekler.add("Konumu sil")
        if (!personel)
            secenekler.add(if (n.optBoolean("aktif", true)) "Pasif yap" else "Aktif yap")
        secenekSec(this, n.s("ad"), secenekler) { i ->
            when (secenekler[i]) {
                "Konumu güncelle (şu anki konum)" -> duzenle(n, emptyMap(), konum = true)
                "Adı değiştir" -> elleYaz("Nokta adı", n.s("ad")) { yeni ->
                    duzenle(n, mapOf("ad" to yeni))
                }
                "Kartı değiştir" -> {
                    val kartSecenekler = mutableListOf("NFC kart okut", "QR kod okut", "Kodu elle yaz")
                    secenekSec(this, "Yeni kart", kartSecenekler) { j ->
                        when (j) {
                            0 -> nfcBekle { k -> duzenle(n, mapOf("kart_no" to k, "kart_tipi" to "nfc")) }
                            1 -> tara(this) { k -> duzenle(n, mapOf("kart_no" to k, "kart_tipi" to "qr")) }
                            else -> elleYaz("Kart / QR kodu", "") { k ->
                                duzenle(n, mapOf("kart_no" to k,
                                    "kart_tipi" to n.s("kart_tipi").ifBlank { "nfc" }))
                            }
                        }
                    }
                }
                "Konumu sil" -> duzenle(n, mapOf("konum_sil" to "1"))
                "Aktif yap" -> duzenle(n, mapOf("aktif" to "1"))
                "Pasif yap" -> duzenle(n, mapOf("aktif" to "0"))
            }
        }
    }

    /** Düzenleme, çevrimdışı kuyruğu ve uyarıları bildiren guncelleIslemi ile yapılır. */
    private fun duzenle(n: JSONObject, alanlar: Map<String, String>, konum: Boolean = false) {
        // Sets the busy flag and spinner before launching guncelleIslemi, so other writes are
        // refused while the flag stays set.
        if (islemde) return
        islemde = true
        b.yenile.isRefreshing = true
        lifecycleScope.launch { guncelleIslemi(alanlar, konum, n) }
    }

    /**
     * Runs the update inline: the given fields plus the point id, with a fresh location when konum
     * is true. It reports success after yaz whether the write was sent or queued offline.
     */
    private fun guncelle(n: JSONObject, alanlar: Map<String, String>, konum: Boolean = false) {
        if (islemde) return
        islemde = true
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val loc = if (konum) konumBekle() else null
                val gidecek = HashMap(alanlar).apply {
                    put("id", "${n.optInt("id")}")
                    // Location fields are added only when a fix was obtained; with a null location
                    // only the given fields and the id are sent.
                    if (loc != null) {
                        putAll(SahaApi.konumAlanlari(loc))
                        if (loc.hasAccuracy()) put("dogruluk", "${loc.accuracy.toInt()}")
                    }
                }
                yaz("nokta_guncelle", gidecek)
                mesaj(this@NoktaTanimlaActivity, if (konum) "Konum güncellendi." else "Güncellendi.")
                yukle()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!hataOturum(e)) mesaj(this@NoktaTanimlaActivity, hataMetni(e))
            } finally {
                islemde = false
                b.yenile.isRefreshing = false
            }
        }
    }

}
