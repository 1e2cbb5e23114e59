/*
 * Runs a patrol round. With no open patrol it lists projects, and tapping one runs face
 * verification before basla opens it; with a patrol open it shows one card per checkpoint, with
 * progress and actions. Writes go through SahaApi.yaz, and a null reply is handled as offline: the
 * change is applied to dv locally and keyed by a client-made uuid. Each change to dv is followed
 * by kaydet, which stores it in SahaPrefs, and ciz, which redraws. islemde lets only one of start,
 * scan or finish run at a time, and photos requested after a scan wait in fotoSira.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.location.Location
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.databinding.SahaDevriyeBinding
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.s
import com.telbelia.mobil.tara
import com.telbelia.mobil.yazi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Devriye: proje seçip başlat (yüz doğrulama "devriye"), noktaları NFC / QR / elle okut, noktanın
 * sorularını cevapla, istenen fotoğrafları sırayla çek, okutmaya not ekle, nokta atla, bitir.
 * Tüm yazmalar SahaApi.yaz ile gider (çevrimdışıyken SahaKuyruk'ta bekler, kayıtlar uuid ile
 * bağlanır); açık devriye SahaPrefs.devriye'de saklanır.
 */
class DevriyeActivity : AppCompatActivity() {

    lateinit var b: SahaDevriyeBinding
    /**
     * Face check run before basla; its callback passes the verification id on to basla.
     */
    private val yuz = YuzDogrulayici(this)
    /** Açık devriye (noktalar[]: okutma, cevap, not ve medya bilgileriyle); yoksa null. */
    var dv: JSONObject? = null
    /**
     * Projects from the last successful load, or from the devriye_projeler cache when offline;
     * each one carries its noktalar.
     */
    private var projeler: List<JSONObject> = emptyList()
    private var nfc: NfcAdapter? = null
    /**
     * Guards basla, okut and bitir against overlapping runs; each of them resets it in its finally
     * block.
     */
    private var islemde = false

    /** Sırayla istenecek fotoğraflar: (istek metni, çekim). */
    val fotoSira = ArrayDeque<Pair<String, () -> Unit>>()
    /** Kameranın yazdığı dosya; yüklemeden sonra silinir. */
    var fotoDosya: File? = null
    /**
     * Upload parameters for the pending capture, set by fotoCek and read when the camera returns.
     */
    private var fotoIstek: JSONObject? = null

    /**
     * The result is ignored; without permission konumBekle simply returns null later.
     */
    private val izinler = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    private val kamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = fotoDosya
        val h = fotoIstek
        // Uploads only when the capture succeeded, the file is non-empty and a request is pending;
        // otherwise the queue moves on, so one failed shot does not stop the remaining requests.
        if (ok && f != null && f.length() > 0 && h != null) lifecycleScope.launch { fotoYukle(h, Uri.fromFile(f)) }
        else { mesaj("Fotoğraf çekilmedi."); fotoSiraDevam() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These stores are initialised before SahaPrefs.devriye is read below.
        Prefs.init(this); SahaPrefs.init(this); SahaKuyruk.init(this)
        b = SahaDevriyeBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.title = intent.getStringExtra("baslik") ?: "Devriye"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }
        b.yenile.setOnRefreshListener { yukle() }
        b.qr.setOnClickListener { tara { k -> okut(k, "qr") } }
        b.elle.setOnClickListener { elleYaz("Kart / QR kodu", "") { k -> okut(k, "manuel") } }
        b.bitir.setOnClickListener { bitirSor() }
        nfc = NfcAdapter.getDefaultAdapter(this)
        if (!Konum.izinVar(this)) izinler.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
        // Ağ gelene kadar saklı devriye gösterilir.
        SahaPrefs.devriye?.let { try { dv = JSONObject(it) } catch (_: Exception) {} }
        // onResume follows with yukle, which may replace this drawing.
        ciz()
    }

    /**
     * Reader mode is turned on at each resume when NFC is available and turned off in onPause, so
     * tags are read only while this screen is in front.
     */
    override fun onResume() { super.onResume(); nfcAc(); yukle() }

    override fun onPause() {
        try { nfc?.disableReaderMode(this) } catch (_: Exception) {}
        super.onPause()
    }

    /**
     * Stores the current dv, or null when no patrol is open, so the patrol outlasts restarts and
     * offline periods.
     */
    fun kaydet() { SahaPrefs.devriye = dv?.toString() }

    private fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                // yukleKuyruk runs on the IO dispatcher before the status request, ahead of the
                // SahaKuyruk.adet check below.
                withContext(Dispatchers.IO) { yukleKuyruk() }
                val r = Api.get("devriye_durum")
                projeler = r.optJSONArray("projeler")?.nesneler().orEmpty()
                // The project list is cached as JSON so the offline branch below can rebuild it.
                SahaPrefs.onbellekYaz("devriye_projeler", (r.optJSONArray("projeler") ?: JSONArray()).toString())
                // Gönderilmemiş işlem varken yerel devriye korunur; yoksa sunucununki geçerlidir.
                if (SahaKuyruk.adet() == 0) { dv = r.optJSONObject("devriye"); kaydet() }
                ciz()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                if (sahaOturumBitti(e)) return@launch
                // A disabled module closes the screen, a non-temporary error only shows a message,
                // and a temporary one falls back to the cached projects with dv left as it was.
                if (SahaApi.kod(e) == "modul_kapali") { mesaj(hataMetni(e)); finish(); return@launch }
                if (!SahaApi.gecici(e)) { mesaj(hataMetni(e)); return@launch }
                projeler = SahaPrefs.onbellek("devriye_projeler")?.let { JSONArray(it).nesneler() }.orEmpty()
                ciz()
                b.ozet.text = "Çevrimdışı — son alınan bilgiler gösteriliyor."
            } finally { b.yenile.isRefreshing = false }
        }
    }

    /**
     * Rebuilds the whole list from dv. With no patrol, the scan buttons are disabled and project
     * cards are shown. Otherwise progress counts both read and skipped points: for example, 5
     * points with 2 read and 1 skipped give progress 3 of 5 and the text "2 / 5 nokta okundu · 1
     * atlandı".
     */
    fun ciz() {
        val d = dv
        b.liste.removeAllViews()
        b.bitir.visibility = if (d != null) View.VISIBLE else View.GONE
        b.qr.isEnabled = d != null
        b.elle.isEnabled = d != null
        b.nfcDurum.text = when {
            nfc == null -> "Bu telefonda NFC yok: QR okutun ya da kodu elle yazın."
            nfc?.isEnabled != true -> "NFC kapalı: kart okutmak için NFC'yi açın."
            else -> "NFC hazır: kartı telefonun arkasına yaklaştırın."
        }
        if (d == null) {
            b.projeAd.text = "Devriye başlat"
            b.ozet.text = "Devriye yapacağınız projeyi seçin."
            b.ilerleme.progress = 0
            b.ilerlemeYazi.text = ""
            if (projeler.isEmpty()) b.liste.addView(yazi("Devriye yapabileceğiniz proje yok.", 14f, SAHA_GRI))
            for (p in projeler) b.liste.addView(beyazKart(8).apply {
                addView(yazi(p.s("ad"), 16f, SAHA_LACIVERT, kalin = true))
                addView(yazi("${p.optJSONArray("noktalar")?.length() ?: 0} nokta", 13f, SAHA_GRI, ust = 2))
                setOnClickListener { yuz.dogrula("devriye") { yuzId -> basla(p, yuzId) } }
            })
            return
        }
        val noktalar = d.optJSONArray("noktalar")?.nesneler().orEmpty()
        val okunan = noktalar.count { it.optBoolean("okundu") }
        val atlanan = noktalar.count { it.optBoolean("atlandi") }
        b.projeAd.text = d.s("proje_ad")
        // An id above 0 means the server has the patrol; otherwise it was started offline, and the
        // summary says it is still waiting to be sent.
        b.ozet.text = "Başlangıç: ${trTarih(d.s("baslangic"))}" +
            if (d.optInt("id") > 0) "" else "  ·  gönderilmeyi bekliyor"
        // max is at least 1, so an empty point list does not leave the bar with a max of 0.
        b.ilerleme.max = maxOf(1, noktalar.size)
        b.ilerleme.progress = okunan + atlanan
        b.ilerlemeYazi.text = "$okunan / ${noktalar.size} nokta okundu" +
            if (atlanan > 0) "  ·  $atlanan atlandı" else ""
        for (n in noktalar) b.liste.addView(noktaKarti(n))
    }

    /**
     * Builds one checkpoint card: a title, a status line that joins read time, photo count and
     * missing answers with dots, an optional note, and buttons that depend on the point's state.
     */
    private fun noktaKarti(n: JSONObject): View {
        val k = beyazKart(6)
        val okundu = n.optBoolean("okundu")
        k.addView(yazi("${n.optInt("sira")}. ${n.s("ad")}", 15f, SAHA_LACIVERT, kalin = true))
        val durum = listOf(
            when {
                // takeLast(5) keeps only the last five characters of the formatted read time.
                okundu -> "✓ Okundu ${trTarih(n.s("okutma_zamani")).takeLast(5)}"
                n.optBoolean("atlandi") -> "Atlandı"
                else -> "Okutulmadı"
            },
            if (n.optInt("medya_sayisi") > 0) "${n.optInt("medya_sayisi")} fotoğraf" else "",
            if (n.optJSONObject("cevap_durumu")?.optBoolean("tamam") == false) "cevap eksik" else ""
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        k.addView(yazi(durum, 13f, if (okundu) SAHA_YESIL else SAHA_GRI, ust = 2))
        if (n.s("not").isNotBlank()) k.addView(yazi("Not: ${n.s("not")}", 13f, SAHA_GRI, ust = 2))
        val dugmeler = ArrayList<View>()
        // Read points offer answering (when they have questions), photo and note; unread,
        // unskipped points offer only skipping; skipped points get no buttons.
        if (okundu) {
            if ((n.optJSONArray("sorular")?.length() ?: 0) > 0)
                dugmeler.add(kucukDugme("Cevapla", true) { sorular(n) })
            dugmeler.add(kucukDugme("Fotoğraf", false) { fotoCek(n) })
            dugmeler.add(kucukDugme("Not", false) { notYaz(n) })
        } else if (!n.optBoolean("atlandi")) dugmeler.add(kucukDugme("Atla", false) { atlaSor(n) })
        if (dugmeler.isNotEmpty()) k.addView(dugmeSatiri(*dugmeler.toTypedArray()))
        return k
    }

    // ── Başlat / okut / atla / bitir ─────────────────────────────────────────

    private suspend fun konumBekle(): Location? =
        if (!Konum.izinVar(this)) null
        else suspendCancellableCoroutine { c -> Konum.al(this, KonumCevabi(c)) }

    /**
     * Formats sahaSimdiMs() as yyyy-MM-dd HH:mm:ss, using Locale.US so the digits stay ASCII.
     */
    private fun simdi(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(sahaSimdiMs()))

    /** Devriye sunucuda açıldıysa id, henüz gitmediyse uuid ile bağlanır. */
    private fun devriyeAlani(d: JSONObject): Map<String, String> =
        if (d.optInt("id") > 0) mapOf("devriye_id" to "${d.optInt("id")}") else mapOf("devriye_uuid" to d.s("uuid"))

    /**
     * Same id-or-uuid choice as devriyeAlani, but for a single scan; it returns a mutable HashMap
     * so callers can add fields.
     */
    private fun okutmaAlani(n: JSONObject): HashMap<String, String> =
        if (n.optInt("okutma_id") > 0) hashMapOf("okutma_id" to "${n.optInt("okutma_id")}")
        else hashMapOf("okutma_uuid" to n.s("okutma_uuid"))

    /** Ağ ya da yazma sonunda ortak hata gösterimi. */
    private fun hata(e: Exception) { if (!sahaOturumBitti(e)) mesaj(hataMetni(e)) }

    /**
     * Gets a location when permitted, then sends the project id, a new uuid and the face id when
     * there is one.
     */
    private fun basla(p: JSONObject, yuzId: String?) {
        if (islemde) return
        islemde = true; b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val uuid = SahaApi.uuid()
                val alanlar = HashMap(SahaApi.konumAlanlari(konumBekle())).apply {
                    put("proje_id", "${p.optInt("id")}"); put("uuid", uuid)
                    if (yuzId != null) put("yuz_dogrulama_id", yuzId)
                }
                val r = SahaApi.yaz(this@DevriyeActivity, "devriye_basla", alanlar)
                // The distance counter starts from zero for each new patrol.
                SahaPrefs.devriyeMesafe = 0f
                // The points array is copied through its JSON text, so marking points as read
                // later does not alter the project held in projeler.
                if (r == null) {
                    // Çevrimdışı: devriye projenin saklı noktalarıyla yerelde açılır.
                    dv = JSONObject().put("uuid", uuid).put("proje_id", p.optInt("id"))
                        .put("proje_ad", p.s("ad")).put("baslangic", simdi())
                        .put("foto_her_okutma", p.optBoolean("foto_her_okutma"))
                        .put("noktalar", JSONArray((p.optJSONArray("noktalar") ?: JSONArray()).toString()))
                    mesaj("İnternet yok: devriye başladı, bağlantı gelince gönderilecek.")
                    // Offline, location tracking is switched on here; online,
                    // SahaKonumServisi.guncelle gets the reply's mesai instead.
                    SahaPrefs.konumTakip = true
                    SahaKonumServisi.baslat(this@DevriyeActivity)
                } else {
                    dv = r.optJSONObject("devriye")
                    SahaKonumServisi.guncelle(this@DevriyeActivity, r.optJSONObject("mesai"))
                }
                // The step counter at the start is stored so bitir can send the steps taken as
                // adimSon minus adim_bas, never below 0.
                dv?.put("adim_bas", SahaPrefs.adimSon)
                kaydet(); ciz()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { hata(e)
            } finally { islemde = false; b.yenile.isRefreshing = false }
        }
    }

    /** Okunan kart, noktaların kart özetiyle (kartOzet) eşleştirilir; çevrimdışı da çalışır. */
    private fun okut(kart: String, tip: String) {
        // The card text is reduced with kartOzet and the firm id, then matched against each
        // point's kart_ozet; unknown or already-read cards are rejected with a message before
        // islemde is checked.
        val d = dv ?: return
        val ozet = kartOzet(SahaPrefs.firmaId(), kart)
        val n = d.optJSONArray("noktalar")?.nesneler()?.find { it.s("kart_ozet") == ozet }
        if (n == null) { mesaj("Bu kart bu devriyenin noktalarından biri değil."); return }
        if (n.optBoolean("okundu")) { mesaj("“${n.s("ad")}” zaten okutuldu."); return }
        if (islemde) return
        islemde = true
        lifecycleScope.launch {
            try {
                val uuid = SahaApi.uuid()
                val alanlar = HashMap(SahaApi.konumAlanlari(konumBekle())).apply {
                    putAll(devriyeAlani(d)); put("kart_no", kart); put("kart_tipi", tip); put("uuid", uuid)
                }
                val r = SahaApi.yaz(this@DevriyeActivity, "devriye_okut", alanlar)
                // okutma_id is 0 when offline, so later note and photo writes fall back to
                // okutma_uuid through okutmaAlani.
                n.put("okundu", true).put("okutma_uuid", uuid).put("okutma_id", r?.optInt("okutma_id") ?: 0)
                    .put("okutma_zamani", simdi())
                kaydet(); ciz()
                mesaj("“${n.s("ad")}” okundu" + (if (r == null) " (çevrimdışı)." else ".") +
                    (r?.s("uyari")?.ifBlank { null }?.let { "\n⚠ $it" } ?: ""))
                // Questions open right after a scan, and they in turn start any required photos.
                sorular(n)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { hata(e)
            } finally { islemde = false }
        }
    }

    /** Noktanın soruları; cevaplar cevapGonderDevam ile gider, sonra istenen fotoğraflar sıralanır. */
    private fun sorular(n: JSONObject) {
        val qs = n.optJSONArray("sorular")?.nesneler().orEmpty()
        // foto_her_okutma on the patrol means every scan must also get a photo.
        val sonraFoto = dv?.optBoolean("foto_her_okutma") == true
        if (qs.isEmpty()) {
            if (sonraFoto) fotoSira.addLast("Firmanız her okutmada fotoğraf istiyor." to { fotoCek(n) })
            fotoSiraDevam(); return
        }
        // Answers keyed by question id; only the questions the user touched get an entry, so
        // untouched ones are absent from what is sent.
        val deger = HashMap<Int, Any>()
        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp, 8.dp, 22.dp, 0)
        }
        for (q in qs) {
            val sid = q.optInt("id")
            kutu.addView(yazi(q.s("metin"), 14f, SAHA_LACIVERT, kalin = true, ust = 8))
            if (q.s("tip") == "evet_hayir") kutu.addView(RadioGroup(this).apply {
                orientation = RadioGroup.HORIZONTAL
                for ((v, t) in listOf("evet" to "Evet", "hayir" to "Hayır"))
                    addView(RadioButton(context).apply { text = t; tag = v; this.id = View.generateViewId() })
                // Stores the tag of the checked button, evet or hayir.
                setOnCheckedChangeListener { g, secili -> deger[sid] = g.findViewById<RadioButton>(secili).tag }
            }) else {
                val (alanKutu, alan) = girisAlani("Cevap")
                alan.addTextChangedListener(SoruFormuTextWatcher(deger, sid))
                kutu.addView(alanKutu)
            }
        }
        MaterialAlertDialogBuilder(this).setTitle(n.s("ad"))
            .setView(ScrollView(this).apply { addView(kutu) })
            .setPositiveButton("Kaydet") { _, _ ->
                val cevaplar = JSONArray()
                for ((sid, v) in deger) cevaplar.put(JSONObject().put("soru_id", sid).put("cevap", v))
                // The questions flagged foto and the per-scan photo flag go to cevapGonderDevam
                // along with the answers.
                cevapGonderDevam(cevaplar, n, qs.filter { it.optBoolean("foto") }, sonraFoto)
            }
            .setNegativeButton("Sonra", null)
            .show()
    }

    /** Okutmaya (isteğe göre bir soruya) fotoğraf çeker; sonuç fotoYukle ile gider. */
    fun fotoCek(n: JSONObject, soruId: Int = 0) {
        // A soru_id, when given, ties the photo to one question; konum true and nokta_id travel
        // with the request to fotoYukle.
        val alan = JSONObject(okutmaAlani(n))
        if (soruId > 0) alan.put("soru_id", "$soruId")
        fotoIstek = JSONObject().put("alan", alan).put("konum", true).put("nokta_id", n.optInt("id"))
        val f = File(File(cacheDir, "foto").apply { mkdirs() }, "devriye_${System.currentTimeMillis()}.jpg")
        fotoDosya = f
        // Even if the camera cannot be launched, the queue still moves on.
        try { kamera.launch(FileProvider.getUriForFile(this, "$packageName.dosya", f)) }
        catch (_: Exception) { mesaj("Kamera açılamadı."); fotoSiraDevam() }
    }

    /** Sıradaki fotoğrafı ister; sıra boşsa bir şey yapmaz. */
    fun fotoSiraDevam() {
        // Geç moves straight to the next request, and the dialog cannot be dismissed any other
        // way, so every request is either taken or skipped.
        val (metin, cek) = fotoSira.removeFirstOrNull() ?: return
        MaterialAlertDialogBuilder(this).setTitle("Fotoğraf gerekli").setMessage(metin)
            .setPositiveButton("Fotoğraf çek") { _, _ -> cek() }
            .setNegativeButton("Geç") { _, _ -> fotoSiraDevam() }
            .setCancelable(false)
            .show()
    }

    private fun notYaz(n: JSONObject) = elleYaz("Not", n.s("not")) { t ->
        val p = okutmaAlani(n).apply { put("not", t) }
        lifecycleScope.launch { notYazKaydet(this@DevriyeActivity, p, n, t) }
    }

    private fun atlaSor(n: JSONObject) = elleYaz("Atlama nedeni", "") { neden ->
        val d = dv ?: return@elleYaz
        lifecycleScope.launch {
            try {
                val uuid = SahaApi.uuid()
                val r = SahaApi.yaz(this@DevriyeActivity, "devriye_atla", HashMap(devriyeAlani(d)).apply {
                    put("nokta_id", "${n.optInt("id")}"); put("neden", neden); put("uuid", uuid)
                })
                // The point is marked skipped whether the write went online or was queued offline.
                n.put("atlandi", true).put("atlama_uuid", uuid)
                kaydet(); ciz()
                mesaj(if (r == null) "Nokta atlandı (çevrimdışı)." else "Nokta atlandı.")
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { hata(e) }
        }
    }

    private fun bitirSor() {
        val d = dv ?: return
        val kalan = d.optJSONArray("noktalar")?.nesneler().orEmpty()
            .count { !it.optBoolean("okundu") && !it.optBoolean("atlandi") }
        // kalan counts the points that are neither read nor skipped, and a positive count switches
        // the dialog to the incomplete-save warning.
        MaterialAlertDialogBuilder(this).setTitle("Devriye bitirilsin mi?")
            .setMessage(if (kalan > 0) "$kalan nokta okutulmadı; devriye eksik kaydedilir." else "Tüm noktalar tamam.")
            .setPositiveButton("Bitir") { _, _ -> bitir(d) }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    private fun bitir(d: JSONObject) {
        if (islemde) return
        islemde = true; b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val alanlar = HashMap(SahaApi.konumAlanlari(konumBekle())).apply {
                    putAll(devriyeAlani(d))
                    // The distance and steps gathered since basla go with the finish; for example,
                    // adimSon 1500 and adim_bas 1200 send adim 300.
                    put("mesafe_m", "${SahaPrefs.devriyeMesafe.toInt()}")
                    put("adim", "${maxOf(0, SahaPrefs.adimSon - d.optInt("adim_bas"))}")
                }
                val r = SahaApi.yaz(this@DevriyeActivity, "devriye_bitir", alanlar)
                // The patrol is cleared locally even when offline, so the project list comes back
                // and a new patrol can start.
                dv = null; kaydet(); SahaPrefs.devriyeMesafe = 0f
                if (r == null) mesaj("İnternet yok: devriye bitişi kaydedildi, bağlantı gelince gönderilecek.")
                else {
                    // A null uyum_yuzde leaves the percentage out of the message.
                    mesaj("Devriye bitti" + if (r.isNull("uyum_yuzde")) "." else " — uyum %${r.optInt("uyum_yuzde")}.")
                    SahaKonumServisi.guncelle(this@DevriyeActivity, r.optJSONObject("mesai"))
                }
                ciz(); yukle()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { hata(e)
            } finally { islemde = false; b.yenile.isRefreshing = false }
        }
    }

    /**
     * Single-field dialog; the callback runs only for a non-empty trimmed value, so blank input
     * behaves like cancelling.
     */
    private fun elleYaz(baslik: String, deger: String, sonuc: (String) -> Unit) {
        val (kutu, alan) = girisAlani(baslik, deger)
        MaterialAlertDialogBuilder(this).setTitle(baslik)
            .setView(LinearLayout(this).apply { setPadding(22.dp, 0, 22.dp, 0); addView(kutu) })
            .setPositiveButton("Tamam") { _, _ ->
                alan.text?.toString()?.trim().orEmpty().let { if (it.isNotEmpty()) sonuc(it) }
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    // ── NFC okuyucu modu ─────────────────────────────────────────────────────

    private fun nfcAc() {
        val a = nfc ?: return
        // A disabled adapter is skipped here; ciz already tells the user that NFC is off.
        if (!a.isEnabled) return
        try {
            // The tag id bytes become an uppercase hex string, for example bytes 04 and A1 give
            // 04A1, and okut is run on the UI thread because reader callbacks arrive on another
            // thread.
            a.enableReaderMode(this, { t ->
                val uid = t.id?.joinToString("") { "%02X".format(it) }.orEmpty()
                if (uid.isNotEmpty()) runOnUiThread { okut(uid, "nfc") }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        } catch (_: Exception) {}
    }
}
