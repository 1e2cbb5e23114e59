/*
 * Runs one stock count. veri holds the last count state and son the item on the card, while mod
 * records which list is shown. Online actions go through SayimIstek, and goster stores each reply
 * in veri and in the Prefs cache. When a request fails for lack of network, cevrimdisi queues it
 * in Kuyruk and applies the change to veri, so counting goes on. A network callback and yukle
 * flush the queue before reloading, and kaydetCik flushes it before leaving.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivitySayimBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stok sayımı: açık sayımı yükler, okutulan/yazılan kodu sayar, adedi ± ya da elle yazar,
 * arama ve sayılmayanlar listesi. İnternet yokken sayım telefonda sürer (Kuyruk), bağlantı
 * gelince gönderilir.
 */
class SayimActivity : AppCompatActivity() {

    /** 0: sunucudaki açık sayım; yanıt gerçek id'yi getirir. */
    var sayimId = 0
    lateinit var b: ActivitySayimBinding
    /** Listede ne var: "ara" (arama sonucu) ya da "kalan" (sayılmayanlar). */
    var mod = "kalan"
    /**
     * okut and yaz set this before launching a request and do nothing while it is true.
     */
    var mesgul = false

    /** Son sayım yanıtı; telefondaki kopya (çevrimdışı sayım bunun üstünde sürer). */
    private var veri = JSONObject()
    /** Kartta gösterilen (± ile değişen) kalem. */
    private var son: JSONObject? = null
    /**
     * This is the pending debounced search, cancelled on every keystroke.
     */
    private var aramaIsi: Job? = null
    /**
     * It is created on the first bip and released in onDestroy.
     */
    private var ses: ToneGenerator? = null
    private val ag = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The callback runs off the main thread; it reloads only when queued counts exist.
            runOnUiThread { if (Kuyruk.adet("sayim") > 0) yukle() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must precede every Kuyruk use, including yukle and the network callback registered
        // below.
        Kuyruk.init(this)
        sayimId = intent.getIntExtra("id", 0)
        b = ActivitySayimBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.title = "Stok sayımı"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }
        // ozetYaz writes a 0–100 percentage into the progress bar.
        b.ilerleme.max = 100

        // Yazarken 300 ms bekleyip arar; yeni tuş eskisini iptal eder.
        b.ara.doAfterTextChanged {
            aramaIsi?.cancel()
            val q = it?.toString().orEmpty().trim()
            aramaIsi = lifecycleScope.launch { SayimAramaGecikmeli(this@SayimActivity, q).run() }
        }
        // Enter (ya da el okuyucunun Enter'ı) yazılan kodu sayar.
        b.ara.setOnEditorActionListener { _, id, e ->
            if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE ||
                (e != null && e.keyCode == KeyEvent.KEYCODE_ENTER && e.action == KeyEvent.ACTION_DOWN)) {
                // Returning true consumes the key, so one Enter counts one code; an empty field
                // only takes focus.
                okut(b.ara.text.toString().trim(), null); true
            } else false
        }
        b.btnTemizle.setOnClickListener { b.ara.setText("") }
        b.btnTara.setOnClickListener { taraSay() }
        // A null son does nothing; yaz clamps negatives, so minus at 0 sends 0.
        b.btnEksi.setOnClickListener { son?.let { yaz(it, it.optInt("sayilan") - 1) } }
        b.btnArti.setOnClickListener { son?.let { yaz(it, it.optInt("sayilan") + 1) } }
        b.sonSay.setOnClickListener { adetYaz() }
        b.btnKaydet.setOnClickListener { kaydetCik() }

        // If registration fails it is ignored, and queued counts are then only sent by yukle or
        // kaydetCik.
        try { getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(ag) } catch (_: Exception) {}
        yukle()
    }

    override fun onDestroy() {
        try { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(ag) } catch (_: Exception) {}
        ses?.release()
        super.onDestroy()
    }

    /** Bekleyen sayımları gönderir, sonra sayımı ve listeyi yeniden yükler. */
    private fun yukle() {
        lifecycleScope.launch {
            // The queue is flushed on the IO dispatcher first, so the reload already reflects
            // pending counts.
            if (Kuyruk.adet("sayim") > 0) withContext(Dispatchers.IO) { SayimKuyrukGonderIsle().run() }
            SayimIstek(emptyMap(), this@SayimActivity, "sayim", false, null).run()
            // The list that was shown before is restored.
            if (mod == "kalan") kalanlar() else ara(b.ara.text.toString().trim())
        }
    }

    /** Kamera ile okutur; her başarılı sayımdan sonra tarayıcı yeniden açılır. */
    private fun taraSay() {
        // The callback reopens the scanner only after a successful count, giving continuous
        // scanning.
        tara { kod -> okut(kod) { taraSay() } }
    }

    private fun okut(kod: String, sonra: (() -> Unit)?) {
        if (kod.isEmpty()) { b.ara.requestFocus(); return }
        // Scans arriving while a request is pending are dropped.
        if (mesgul) return
        mesgul = true
        lifecycleScope.launch { SayimIstek(mapOf("kod" to kod), this@SayimActivity, "sayim_okut", true, sonra).run() }
    }

    private fun yaz(x: JSONObject, adet: Int) {
        if (mesgul) return
        mesgul = true
        // Negative counts are sent as 0, so -1 becomes "0".
        val p = mapOf("stok_id" to x.optInt("stok_id").toString(), "adet" to adet.coerceAtLeast(0).toString())
        lifecycleScope.launch { SayimIstek(p, this@SayimActivity, "sayim_yaz", false, null).run() }
    }

    private fun adetYaz() {
        val x = son ?: return
        val (kutu, giris) = girisAlani("Sayılan adet", x.optInt("sayilan").toString(), true)
        kutu.setPadding(22.dp, 4.dp, 22.dp, 0)
        MaterialAlertDialogBuilder(this).setTitle(x.s("ad")).setView(kutu)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Kaydet") { _, _ ->
                val n = giris.text.toString().trim().toIntOrNull()
                // Non-integers and negatives are rejected and nothing is sent.
                if (n == null || n < 0) mesaj("Geçerli bir adet yazın.") else yaz(x, n)
            }.show()
    }

    private fun kaydetCik() {
        // The button is disabled during the flush to prevent repeat taps.
        b.btnKaydet.isEnabled = false
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { SayimKuyrukGonderIsle().run() }
            b.btnKaydet.isEnabled = true
            val n = Kuyruk.adet("sayim")
            // With an empty queue it leaves. Otherwise queued counts stay in Kuyruk and the user
            // chooses whether to stay or leave.
            if (n == 0) { mesaj("Sayım kaydedildi."); finish(); return@launch }
            bekleyenGoster()
            MaterialAlertDialogBuilder(this@SayimActivity).setTitle("Gönderilemeyen sayım var")
                .setMessage("$n sayım bu telefonda bekliyor; bağlantı gelince gönderilecek.")
                .setNegativeButton("Kal", null)
                .setPositiveButton("Çık") { _, _ -> finish() }.show()
        }
    }

    /** Sunucunun her sayım yanıtını (sayim, sayim_okut, sayim_yaz) ekrana basar ve saklar. */
    fun goster(r: JSONObject) {
        // Only a positive id replaces sayimId, so replies without one keep the current count.
        if (r.optInt("id") > 0) sayimId = r.optInt("id")
        veri = r
        // This cache is what yerelOzet restores when the screen opens offline.
        Prefs.onbellekYaz("sayim", r.toString())
        supportActionBar?.subtitle = r.s("ad")
        ozetYaz(r.optInt("toplam"), r.optInt("sayilan"), r.optInt("adet"))
        // The card changes only when the reply carries son.
        r.optJSONObject("son")?.let { sonGoster(it) }
        b.hata.visibility = View.GONE
        bekleyenGoster()
    }

    fun kayitTamam() {
        b.kayitDurum.text = "✓ Kaydedildi · " + SimpleDateFormat("HH:mm:ss", Locale("tr")).format(Date())
    }

    fun bip(ok: Boolean) {
        try {
            // The tone uses the notification stream at volume 80; audio errors are ignored.
            if (ses == null) ses = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            ses?.startTone(if (ok) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_NACK, 150)
        } catch (_: Exception) {}
    }

    fun klavyeKapat() {
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(b.ara.windowToken, 0)
    }

    suspend fun ara(q: String) {
        // An empty query falls back to the uncounted list.
        if (q.isEmpty()) { kalanlar(); return }
        mod = "ara"
        val l = liste("sayim_ara", mapOf("q" to q)) {
            // The local filter used offline: the name contains q (ignoring case), the code equals
            // q (ignoring case), or the barcode matches exactly.
            it.s("ad").contains(q, true) || it.s("kod").equals(q, true) || it.s("barkod") == q
        } ?: return
        listele(if (l.length() == 0) "“$q” için sonuç yok" else "Arama: $q (${l.length()})", l)
    }

    suspend fun kalanlar() {
        mod = "kalan"
        val l = liste("sayim_kalan", emptyMap()) { !it.optBoolean("sayildi") } ?: return
        listele(if (l.length() == 0) "Tüm kalemler sayıldı" else "Sayılmayanlar (${l.length()})", l)
    }

    /** Listeyi sunucudan alır; internet yoksa telefondaki kalemlerden süzer. */
    private suspend fun liste(a: String, p: Map<String, String>, yerel: (JSONObject) -> Boolean): JSONArray? =
        try {
            // sayimId is added as "id", overriding any id in p.
            Api.get(a, p + ("id" to sayimId.toString())).getJSONArray("kayitlar")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A network error yields the locally filtered items, another error is shown in b.hata,
            // and an ended session gives null silently.
            if (oturumBitti(e)) null
            else if (Kuyruk.agHatasi(e)) JSONArray().apply { kalemler().filter(yerel).forEach { put(it) } }
            else { b.hata.text = hataMetni(e); b.hata.visibility = View.VISIBLE; null }
        }

    private fun kalemler(): List<JSONObject> {
        // A missing kalemler gives an empty list.
        val l = veri.optJSONArray("kalemler") ?: return emptyList()
        return (0 until l.length()).map { l.getJSONObject(it) }
    }

    private fun listele(baslik: String, l: JSONArray) {
        b.listeBaslik.text = baslik
        b.liste.removeAllViews()
        for (i in 0 until l.length()) {
            val x = l.getJSONObject(i)
            val k = beyazKart(6)
            k.addView(yazi(x.s("ad"), 15f, kalin = true))
            // Blank parts are dropped: code "A1", no barcode, counted 3 of 5 gives "A1  ·  sayılan
            // 3 / 5".
            k.addView(yazi(listOf(x.s("kod"), x.s("barkod"),
                if (x.optBoolean("sayildi")) "sayılan ${x.optInt("sayilan")} / ${x.optInt("beklenen")}"
                else "beklenen ${x.optInt("beklenen")}").filter { it.isNotBlank() }.joinToString("  ·  "),
                12.5f, Color.parseColor("#5B6B86"), ust = 2))
            // Tapping moves the item to the card, where ± and manual entry act on it.
            k.setOnClickListener { sonGoster(x) }
            b.liste.addView(k)
        }
    }

    private fun sonGoster(x: JSONObject) {
        son = x
        b.sonKart.visibility = View.VISIBLE
        b.sonAd.text = x.s("ad")
        b.sonAlt.text = listOf(x.s("kod"), x.s("barkod"), "beklenen ${x.optInt("beklenen")}")
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        b.sonSay.text = x.optInt("sayilan").toString()
    }

    private fun ozetYaz(toplam: Int, sayilan: Int, adet: Int) {
        // Integer percent rounds down: 7 of 9 gives 77. A zero total gives 0, avoiding division by
        // zero.
        val y = if (toplam > 0) sayilan * 100 / toplam else 0
        b.ozet.text = "$sayilan / $toplam kalem sayıldı  ·  $adet adet"
        b.yuzde.text = "%$y"
        b.ilerleme.progress = y
    }

    /** İnternet yokken: isteği kuyruğa koyar, sayımı telefondaki kopyada sürdürür. */
    suspend fun cevrimdisi(a: String, p: Map<String, String>, sonra: (() -> Unit)?, sessizBulunamadi: Boolean) {
        // Scans match by code or barcode, and writes by stok_id compared as text.
        var x = kalemler().firstOrNull {
            if (a == "sayim_okut") p["kod"] == it.s("kod") || p["kod"] == it.s("barkod")
            else p["stok_id"] == it.optInt("stok_id").toString()
        }
        // For a write on an item absent locally, the card item son is appended to veri's kalemler,
        // creating the array when missing.
        if (x == null && a == "sayim_yaz") x = son?.also { (veri.optJSONArray("kalemler") ?: JSONArray().also { l -> veri.put("kalemler", l) }).put(it) }
        if (x == null) {
            // Telefonda olmayan kod internetsiz sayılamaz.
            if (sessizBulunamadi) ara(p["kod"] ?: "") else {
                bip(false)
                b.hata.text = "Bu ürün telefondaki sayım listesinde yok; internet gelince okutun."
                b.hata.visibility = View.VISIBLE
            }
            return
        }
        // The queued request carries sayimId, so the later flush targets the same count.
        Kuyruk.ekle(a, p + ("id" to sayimId.toString()), "Sayım: ${x.s("ad")}")
        // A scan adds 1 and a write sets the given adet; unparseable adet becomes 0.
        x.put("sayilan", if (a == "sayim_okut") x.optInt("sayilan") + 1 else p["adet"]?.toIntOrNull() ?: 0)
        x.put("sayildi", true)
        veri.put("son", x)
        // Saved so a restart while offline keeps the local progress.
        Prefs.onbellekYaz("sayim", veri.toString())
        sonGoster(x)
        yerelOzet()
        bekleyenGoster()
        bip(true)
        // After a scan the sonra callback runs, such as reopening the scanner; after a write the
        // current list is refreshed.
        if (a == "sayim_okut") {
            if (sessizBulunamadi) { b.ara.setText(""); klavyeKapat() }
            sonra?.invoke()
        } else if (mod == "kalan") kalanlar() else ara(b.ara.text.toString().trim())
    }

    /** Özeti telefondaki kopyadan hesaplar (ilk açılış internetsizse son saklanan sayım). */
    fun yerelOzet() {
        // Only when veri is empty: the cached count is adopted if sayimId is 0 or matches, and its
        // id becomes sayimId.
        if (veri.length() == 0) Prefs.onbellekOku("sayim")?.let { JSONObject(it) }
            ?.takeIf { sayimId == 0 || it.optInt("id") == sayimId }?.let { veri = it; sayimId = it.optInt("id") }
        val l = kalemler()
        supportActionBar?.subtitle = veri.s("ad")
        // Items with counts 2, 0 and 5, two marked sayildi, give "2 / 3 kalem sayıldı · 7 adet".
        ozetYaz(l.size, l.count { it.optBoolean("sayildi") }, l.sumOf { it.optInt("sayilan") })
    }

    fun bekleyenGoster() {
        val n = Kuyruk.adet("sayim")
        // The text is cleared only if it was the pending message, so a "Kaydedildi" timestamp
        // stays.
        if (n > 0) b.kayitDurum.text = "$n sayım telefonda bekliyor; bağlantı gelince gönderilecek."
        else if (b.kayitDurum.text.contains("bekliyor")) b.kayitDurum.text = "Bekleyen sayım kalmadı."
    }
}
