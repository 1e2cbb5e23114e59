/*
 * Home screen for "kullanici" accounts. onCreate sends other users to login or to their own home
 * screen before anything is inflated, then wires up the service list, search, scope chips and
 * quick tiles. The list is paged: yukle(1) clears kayitlar and redraws the summary, while
 * scrolling to the end loads sayfa+1 when the server's devami flag allows it, and yukIs keeps
 * loads from overlapping. onResume refreshes the session, the bell count and the list each time.
 * The menus change settings, live location, app lock and logout through Prefs flags and the
 * services started or stopped with them.
 */
package com.telbelia.mobil

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityMainBinding
import com.telbelia.mobil.databinding.DialogAyarBinding
import com.telbelia.mobil.databinding.EylemZilBinding
import com.telbelia.mobil.saha.BilgilerimActivity
import com.telbelia.mobil.saha.NoktaTanimlaActivity
import com.telbelia.mobil.yonetim.AlarmlarActivity
import com.telbelia.mobil.yonetim.KonumlarActivity
import com.telbelia.mobil.yonetim.OpOzetActivity
import com.telbelia.mobil.yonetim.SsDosyalarActivity
import com.telbelia.mobil.yonetim.YmKutu

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Ofis/servis kullanıcısının ("kullanici") ana ekranı: servis kayıtları listesi, özet başlık,
 * hızlı kutular, yönetim kutuları (YmKutu), ayarlar (arama iletimi) ve arka plan servisleri.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only when onCreate does not redirect; onResume checks isInitialized before using it.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * The bell tile in the quick row. Each hizliKur call creates it anew, and it stays null until
     * the first one.
     */
    private var zil: EylemZilBinding? = null
    /**
     * Shared with ServisAdapter by reference: change the list, then notify the adapter.
     */
    private val kayitlar = ArrayList<JSONObject>()
    private lateinit var adapter: ServisAdapter
    /**
     * Last page that loaded successfully; together with devami it decides whether scrolling
     * fetches more.
     */
    private var sayfa = 1
    private var devami = false
    /**
     * The list load in progress. A new yukle cancels it, so only the latest request writes into
     * kayitlar.
     */
    private var yukIs: Job? = null
    private var aramaIs: Job? = null
    /**
     * True until the first summary is drawn; it gates the one-time entry animations in ozetYaz and
     * hizliKur.
     */
    private var ilkCizim = true

    /** Arama iletimi için telefon/bildirim izinleri; sonuç ayarlar penceresinde gösterilir. */
    private val izinIste = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is not used. The permission text is rebuilt from the actual permission
        // state, and only if the settings dialog is still open.
        ayar?.izinDurum?.text = izinMetni()
    }
    /**
     * Non-null only while the settings dialog is showing; its dismiss listener clears it.
     */
    private var ayar: DialogAyarBinding? = null

    /** Konum izni verilirse paylaşım açılır. */
    private val konumIzni = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The decision rests on Konum.izinVar, checked after the request, rather than on the
        // returned grant map.
        if (Konum.izinVar(this)) konumAc() else mesaj("Konum izni verilmedi; paylaşım kapalı.")
    }

    /**
     * Static state, so it lives as long as the process and is shared by every instance; menuAc
     * offers Bilgilerim only when the flag is exactly true.
     */
    companion object {
        /** GET bilgilerim denemesinin sonucu: true izinli, false izinsiz, null bilinmiyor. */
        var bilgilerimIzin: Boolean? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RolAnaActivity'nin aynası: anahtar yoksa giriş, başka hesap türü kendi ana ekranına.
        if (Prefs.anahtar.isNullOrBlank()) {
            // finish and return before inflating, so b stays uninitialized on this path.
            startActivity(Intent(this, GirisActivity::class.java)); finish(); return
        }
        if (Prefs.tip != "kullanici") {
            // Any other account type is sent to the screen anaEkranIntent gives, and this one
            // closes.
            startActivity(anaEkranIntent()); finish(); return
        }
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        adapter = ServisAdapter(kayitlar) {
            // Tapping a row opens ServisActivity with the record's id, or 0 if the record has
            // none.
            startActivity(Intent(this, ServisActivity::class.java).putExtra("id", it.optInt("id")))
        }
        b.liste.layoutManager = LinearLayoutManager(this)
        b.liste.adapter = adapter
        // Listenin sonuna gelince, sunucu devamı olduğunu söylüyorsa sonraki sayfa.
        b.liste.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // The next page loads only when the server reported more, no load is running, and
                // the list cannot scroll further down.
                if (devami && yukIs?.isActive != true && !rv.canScrollVertically(1)) yukle(sayfa + 1)
            }
        })
        b.yenile.setColorSchemeColors(ContextCompat.getColor(this, R.color.marka))
        b.yenile.setOnRefreshListener { yukle(1) }

        // Kapsam: Tümü / Benim (Prefs.kapsam).
        b.kapsam.check(if (Prefs.kapsam == "benim") R.id.kBenim else R.id.kTum)
        // Any chip change saves the choice and reloads from page 1; when the Benim chip is not
        // checked, the value is "tum".
        b.kapsam.setOnCheckedStateChangeListener { _, _ ->
            Prefs.kapsam = if (b.kapsam.checkedChipId == R.id.kBenim) "benim" else "tum"
            yukle(1)
        }

        // Yazarken ara (450 ms); klavyeden "ara" tuşu yazılanı kod olarak açar.
        b.ara.doAfterTextChanged {
            aramaIs?.cancel()
            // Each keystroke cancels the pending delayed search and starts a new one.
            aramaIs = lifecycleScope.launch { yukleGecikmeli() }
        }
        b.ara.setOnEditorActionListener { _, eylem, _ ->
            val kod = b.ara.text.toString().trim()
            // Returning false leaves other editor actions, and an empty field, to the system.
            if (kod.isEmpty() || eylem != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            // The pending typed search is cancelled so that it does not reload the list while the
            // code is being opened.
            aramaIs?.cancel()
            lifecycleScope.launch { koduAc(kod) }
            true
        }
        // A scanned code goes through the same koduAc path as a code typed in the search field.
        b.btnTara.setOnClickListener { tara { kod -> lifecycleScope.launch { koduAc(kod) } } }
        b.fabYeni.setOnClickListener { startActivity(Intent(this, YeniServisActivity::class.java)) }
        b.btnZil.setOnClickListener { startActivity(Intent(this, GelenActivity::class.java)) }
        b.profil.setOnClickListener { menuAc() }

        basliklar()
        hizliKur()
        altMenuKur()
        b.heroDaire.suzul()

        CagriServisi.baslat(this)
        KonumServisi.baslat(this)
        // The version check finishes before the bilgilerim probe, since both run in one coroutine;
        // the menu's update item passes true instead.
        lifecycleScope.launch { surumKontrol(false); bilgilerimDene() }
    }

    override fun onPause() {
        super.onPause()
        // The timestamp is refreshed only after a verification this launch (son != 0), so the
        // one-minute grace in Kilit.kontrol counts from leaving the app.
        if (Kilit.son != 0L) Kilit.son = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // onCreate yönlendirip b'yi kurmadan dönmüş olabilir.
        if (!::b.isInitialized) return
        Kilit.kontrol(this)
        // kuyrukIsle runs on the IO dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { kuyrukIsle() }
        benYenile()
        zilYukle()
        // Every resume reloads page 1, so coming back from a detail screen shows fresh data and
        // resets paging.
        yukle(1)
    }

    // ── Liste ────────────────────────────────────────────────────────

    /** Servis kayıtlarının [sayfa]. sayfasını yükler; 1 listeyi baştan kurar. */
    fun yukle(sayfa: Int) {
        // Cancelling the previous load stops an older, slower response from overwriting this one.
        yukIs?.cancel()
        // Only page-1 loads show the refresh spinner; the finally block clears it for every page.
        if (sayfa == 1) b.yenile.isRefreshing = true
        yukIs = lifecycleScope.launch {
            try {
                val r = Api.get("servisler", mapOf("kapsam" to Prefs.kapsam,
                    "q" to b.ara.text.toString().trim(), "sayfa" to "$sayfa"))
                val l = r.optJSONArray("kayitlar")
                // Clearing waits for the response, so the old list stays visible while loading and
                // after a failure.
                if (sayfa == 1) { kayitlar.clear(); adapter.animSifirla() }
                if (l != null) for (i in 0 until l.length()) kayitlar.add(l.getJSONObject(i))
                adapter.notifyDataSetChanged()
                // The page counter moves only on success, so a failed page is tried again on the
                // next scroll to the end.
                this@MainActivity.sayfa = sayfa
                devami = r.optBoolean("devami")
                // Uses the server's toplam, or the number loaded so far when toplam is missing.
                b.adet.text = "${r.optInt("toplam", kayitlar.size)} kayıt"
                // The texts depend on whether a search is typed; bosGoster shows the panel only if
                // kayitlar is empty, so a later page with no rows keeps the list visible.
                bosGoster(if (b.ara.text.isNotBlank()) "Sonuç yok" else "Servis kaydı yok",
                    if (b.ara.text.isNotBlank()) "Aramanızı değiştirin ya da kodu okutun." else "Yeni kayıt için + düğmesine basın.")
                if (sayfa == 1) ozetYaz(r)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // When oturumBitti returns true, neither the message nor the empty state is shown.
                if (oturumBitti(e)) return@launch
                mesaj(hataMetni(e))
                bosGoster("Liste yüklenemedi", hataMetni(e))
            } finally { b.yenile.isRefreshing = false }
        }
    }

    private fun bosGoster(baslik: String, metin: String) {
        b.bosBaslik.text = baslik; b.bosMetin.text = metin
        // Visibility follows the list, not the arguments, so the texts are set even when the panel
        // stays hidden.
        b.bos.visibility = if (kayitlar.isEmpty()) View.VISIBLE else View.GONE
    }

    // ── Başlık ───────────────────────────────────────────────────────

    private fun basliklar() {
        val saat = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hours 5–11 morning, 12–17 day, 18–22 evening; anything else, such as 23 or 4, counts as
        // night.
        b.selamUst.text = when (saat) {
            in 5..11 -> "Günaydın"; in 12..17 -> "İyi günler"
            in 18..22 -> "İyi akşamlar"; else -> "İyi geceler"
        }
        b.selam.text = Prefs.kullanici.ifBlank { "Hoş geldiniz" }
        b.firmaAd.text = listOf(Prefs.firma, Prefs.subeAd).filter { it.isNotBlank() }.joinToString(" · ")
        // Initials take the first letter of up to two words in Turkish upper case, so a word
        // starting with i gives İ, not I; a blank name gives "?".
        b.profil.text = Prefs.kullanici.split(' ').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.take(1).uppercase(Locale("tr")) }.ifBlank { "?" }
        // Turkish month and weekday names, from the device's current date.
        b.heroTarih.text = SimpleDateFormat("d MMMM EEEE", Locale("tr")).format(Date())
    }

    /** Sayfa 1 yanıtındaki sayılar ve aylık hedef. */
    private fun ozetYaz(r: JSONObject) {
        // A missing sayilar object makes every count 0.
        val sy = r.optJSONObject("sayilar") ?: JSONObject()
        b.sAcik.say(sy.optInt("acik"), " açık"); b.sAcil.say(sy.optInt("acil"), " acil")
        b.sGecikti.say(sy.optInt("gecikti"), " gecikti"); b.sRandevu.say(sy.optInt("randevu"), " randevu")
        b.heroTeslim.text = "${sy.optInt("teslim")} cihaz teslime hazır"
        val h = r.optJSONObject("hedef")
        b.hedefCubuk.visibility = if (h == null) View.GONE else View.VISIBLE
        // The text follows the bar, so both are shown only when hedef is present.
        b.hedefYazi.visibility = b.hedefCubuk.visibility
        if (h != null) {
            // The percentage is clamped to 0–100 and the change is animated.
            b.hedefCubuk.setProgressCompat(h.optInt("yuzde").coerceIn(0, 100), true)
            b.hedefYazi.text = h.s("metin")
        }
        // The staggered entry animation runs once, at the first successful page-1 load.
        if (ilkCizim) { ilkCizim = false; b.ozet.sirayla() }
    }

    /** Okunmamış gelen bildirim sayısı (zil rozeti). */
    private fun zilYukle() {
        lifecycleScope.launch {
            // Any failure other than cancellation leaves the badges as they were.
            val y = try { Api.get("gelen", mapOf("f" to "yeni")).optInt("okunmamis") }
                catch (e: CancellationException) { throw e } catch (_: Exception) { return@launch }
            // Updates both badges: the header one, and the quick-row tile once hizliKur has
            // created it.
            for (t in listOfNotNull(b.zilSay, zil?.zilSay)) {
                // Counts above 99 show as "99+", for example 150; zero hides the badge.
                t.text = if (y > 99) "99+" else "$y"
                t.visibility = if (y > 0) View.VISIBLE else View.GONE
            }
            if (y > 0) b.btnZil.salla()
        }
    }

    /** Oturum bilgisini tazeler; hesap türü değiştiyse doğru ana ekrana geçer. */
    private fun benYenile() {
        lifecycleScope.launch {
            try {
                val j = Api.get("ben")
                val tip = j.s("tip").ifBlank { "kullanici" }
                // If the server reports another account type, it is saved and its home screen
                // replaces this one.
                if (tip != Prefs.tip) {
                    Prefs.tip = tip
                    startActivity(anaEkranIntent()); finish(); return@launch
                }
                // The old values are kept before oturumBilgisiYaz overwrites Prefs, so changes can
                // be detected.
                val eskiFcm = Prefs.fcm
                val eskiBen = Prefs.ben
                oturumBilgisiYaz(j)
                // FCM setup runs again only when the stored fcm value has changed.
                if (Prefs.fcm != eskiFcm) Fcm.baslat(this@MainActivity)
                Prefs.ben = j.toString()
                basliklar()
                // The tiles are rebuilt only when the stored ben text differs, so ordinary resumes
                // do not redraw them.
                if (eskiBen != Prefs.ben) hizliKur()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // The boolean result is unused, and this refresh shows no error message of its
                // own.
                oturumBitti(e)
            }
        }
    }

    // ── Hızlı kutular ve alt menü ────────────────────────────────────

    /** Sabit iş ekranları + sunucunun açtığı yönetim kutuları (YmKutu). */
    private fun hizliKur() {
        // Starts from an empty row, so repeated calls do not duplicate tiles.
        b.hizli.removeAllViews()
        zil = EylemZilBinding.inflate(layoutInflater, b.hizli, false).also { z ->
            z.root.setOnClickListener { startActivity(Intent(this, GelenActivity::class.java)) }
            // Copies the header bell's badge state, so both match until zilYukle runs again.
            z.zilSay.text = b.zilSay.text; z.zilSay.visibility = b.zilSay.visibility
            b.hizli.addView(z.root)
        }
        kutu("Rota", R.drawable.ic_m_arac, "#2563EB") { ac(RotaActivity::class.java) }
        kutu("Saha haritası", R.drawable.ic_m_konum, "#0891B2") { ac(SahaHaritaActivity::class.java) }
        kutu("Müşteriler", R.drawable.ic_m_kisi, "#7C3AED") { ac(CariActivity::class.java) }
        kutu("Teklifler", R.drawable.ic_m_teklif, "#DB2777") { ac(TeklifListeActivity::class.java) }
        kutu("Stok", R.drawable.ic_m_barkod, "#059669") {
            // Stock opens with the tara extra set to true, unlike the bottom-menu Stok item.
            startActivity(Intent(this, StokActivity::class.java).putExtra("tara", true))
        }
        kutu("Sayım", R.drawable.ic_m_sepet, "#CA8A04") { ac(SayimActivity::class.java) }
        kutu("Onay bekleyenler", R.drawable.ic_m_onay, "#EA580C") { ac(OnaylarActivity::class.java) }
        kutu("Ekip", R.drawable.ic_m_ekip, "#0D9488") { ac(EkipActivity::class.java) }
        kutu("Performans", R.drawable.ic_m_grafik, "#4F46E5") { ac(PerformansActivity::class.java) }
        val ym = YmKutu.kutular()
        // The title falls back to kod and the colour to dark navy; a tile whose kod makes
        // YmKutu.intent return null does nothing when tapped.
        for (x in ym) kutu(x.s("baslik").ifBlank { x.s("kod") }, R.drawable.ic_m_kalkan, x.s("renk").ifBlank { "#0B1B3F" }) {
            YmKutu.intent(this, x.s("kod"))?.let { startActivity(it) }
        }
        // Kutu kodu olmayan yönetim ekranları, yönetim kutusu olan hesaba açılır.
        if (ym.isNotEmpty()) {
            kutu("Alarmlar", R.drawable.ic_uyari, "#DC2626") { ac(AlarmlarActivity::class.java) }
            kutu("Personel konumları", R.drawable.ic_m_konum, "#0891B2") { ac(KonumlarActivity::class.java) }
            kutu("Nokta tanımla", R.drawable.ic_m_kalkan, "#059669") { ac(NoktaTanimlaActivity::class.java) }
            kutu("Operasyon özeti", R.drawable.ic_grafik, "#2563EB") { ac(OpOzetActivity::class.java) }
            kutu("Dosyalarım", R.drawable.ic_not, "#7C3AED") { ac(SsDosyalarActivity::class.java) }
        }
        // Tiles are animated in only before the first summary is drawn; later rebuilds appear
        // without animation.
        if (ilkCizim) b.hizli.eklemeAnimasyonu()
    }

    private fun ac(sinif: Class<*>) = startActivity(Intent(this, sinif))

    private fun kutu(ad: String, ikon: Int, renkKodu: String, tik: () -> Unit) {
        // One colour serves as the icon tint and, at alpha 26 of 255, as the tile's rounded
        // background.
        val r = renk(renkKodu)
        val k = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(6.dp, 6.dp, 6.dp, 6.dp)
            // A fixed 76 dp width keeps the tiles uniform, and labels wrap to at most two lines.
            layoutParams = LinearLayout.LayoutParams(76.dp, LinearLayout.LayoutParams.WRAP_CONTENT)
            isClickable = true; isFocusable = true
            basincaKucul()
            setOnClickListener { tik() }
        }
        k.addView(ImageView(this).apply {
            setImageResource(ikon); imageTintList = ColorStateList.valueOf(r)
            setPadding(12.dp, 12.dp, 12.dp, 12.dp)
            background = GradientDrawable().apply {
                cornerRadius = 16.dp.toFloat(); setColor(ColorUtils.setAlphaComponent(r, 26))
            }
            layoutParams = LinearLayout.LayoutParams(48.dp, 48.dp)
        })
        k.addView(TextView(this).apply {
            text = ad; textSize = 11.5f; gravity = Gravity.CENTER; maxLines = 2
            setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#0B1B3F"))
            setPadding(0, 4.dp, 0, 0)
        })
        b.hizli.addView(k)
    }

    /** Alt menü: Servisler (bu ekran), Gelen, Rota, Stok, Menü. */
    private fun altMenuKur() {
        val m = b.altMenu.menu
        // Items are cleared and added again with fixed ids 1–5, which the listener below switches
        // on.
        m.clear()
        m.add(0, 1, 0, "Servisler").setIcon(R.drawable.ic_m_arac)
        m.add(0, 2, 1, "Gelen").setIcon(R.drawable.ic_zil)
        m.add(0, 3, 2, "Rota").setIcon(R.drawable.ic_m_konum)
        m.add(0, 4, 3, "Stok").setIcon(R.drawable.ic_m_barkod)
        m.add(0, 5, 4, "Menü").setIcon(R.drawable.diger_kutu)
        b.altMenu.setOnItemSelectedListener { i ->
            when (i.itemId) {
                // Servisler scrolls to the top and reloads page 1.
                1 -> { b.liste.scrollToPosition(0); yukle(1) }
                2 -> ac(GelenActivity::class.java)
                3 -> ac(RotaActivity::class.java)
                4 -> ac(StokActivity::class.java)
                5 -> menuAc()
            }
            // Yalnız "Servisler" seçili kalır; diğerleri ekran açar.
            i.itemId == 1
        }
    }

    // ── Menü ─────────────────────────────────────────────────────────

    private fun menuAc() {
        // Labels and actions are kept as pairs, so the tapped index runs the matching action
        // whatever optional items were added.
        val ogeler = ArrayList<Pair<String, () -> Unit>>()
        ogeler.add("Ayarlar ve arama iletimi" to { ayarlar() })
        // Shown only when the bilgilerim probe gave true; false or null hides it.
        if (bilgilerimIzin == true) ogeler.add("Bilgilerim" to { ac(BilgilerimActivity::class.java) })
        // The On/Off labels reflect the state at the moment the menu opens.
        ogeler.add("Canlı konum paylaşımı: " + (if (Prefs.konumPaylas) "Açık" else "Kapalı") to { konumDegistir() })
        ogeler.add("Parmak izi / yüz kilidi: " + (if (Prefs.kilit) "Açık" else "Kapalı") to { kilitAyarla() })
        ogeler.add("Güncellemeleri denetle" to { lifecycleScope.launch { surumKontrol(true) } })
        ogeler.add("Çıkış yap" to { cikisSor() })
        MaterialAlertDialogBuilder(this).setTitle(Prefs.kullanici.ifBlank { getString(R.string.app_name) })
            .setItems(ogeler.map { it.first }.toTypedArray()) { _, i -> ogeler[i].second() }
            .show()
    }

    private fun ayarlar() {
        val d = DialogAyarBinding.inflate(layoutInflater)
        // Kept so the permission callback can update this dialog's text.
        ayar = d
        d.sunucu.text = Prefs.sunucu
        d.kullanici.text = listOf(Prefs.kullanici, Prefs.firma).filter { it.isNotBlank() }.joinToString(" · ")
        val a = Prefs.anahtar.orEmpty()
        // Keys longer than 8 characters show their first and last four around the dots, so a
        // 20-character key shows 4 + •••• + 4; shorter keys show only dots.
        d.anahtar.text = if (a.length > 8) a.take(4) + "••••" + a.takeLast(4) else "••••"
        d.sonOlay.text = Prefs.sonOlay
        d.izinDurum.text = izinMetni()
        d.swCagri.isChecked = Prefs.cagri
        // The switch writes Prefs.cagri at once and starts or stops CagriServisi to match.
        d.swCagri.setOnCheckedChangeListener { _, acik ->
            Prefs.cagri = acik
            if (acik) CagriServisi.baslat(this) else CagriServisi.durdur(this)
        }
        d.btnIzin.setOnClickListener {
            // POST_NOTIFICATIONS is requested only on API 33 and up, where it is a runtime
            // permission.
            izinIste.launch(buildList {
                add(Manifest.permission.READ_PHONE_STATE); add(Manifest.permission.READ_CALL_LOG)
                if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            }.toTypedArray())
        }
        d.btnPil.setOnClickListener {
            // Recorded as asked even if no settings screen can be opened.
            Prefs.pilSoruldu = true
            // First the per-app exemption request, then the general battery optimisation list, and
            // a message if neither activity can be started.
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            } catch (_: Exception) {
                try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                catch (_: Exception) { mesaj("Pil ayarı açılamadı.") }
            }
        }
        d.btnTest.setOnClickListener { lifecycleScope.launch { testCagrisiGonder() } }
        MaterialAlertDialogBuilder(this).setTitle("Ayarlar").setView(d.root)
            .setPositiveButton("Kapat", null)
            .setOnDismissListener { ayar = null }
            .show()
    }

    private fun izinMetni(): String {
        // Rechecks each permission live, so the text reflects grants made in system settings too.
        fun var_(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
        fun s(ad: String, p: String) = ad + ": " + if (var_(p)) "verildi ✓" else "verilmedi ✗"
        return buildList {
            add(s("Telefon durumu", Manifest.permission.READ_PHONE_STATE))
            add(s("Arama kayıtları (numara)", Manifest.permission.READ_CALL_LOG))
            if (Build.VERSION.SDK_INT >= 33) add(s("Bildirimler", Manifest.permission.POST_NOTIFICATIONS))
        }.joinToString("\n")
    }

    /** Canlı konum: açarken ilk seferde bir kez sorulur, sonra izin istenip servis başlar. */
    private fun konumDegistir() {
        // Turning sharing off stops the service at once, with no confirmation.
        if (Prefs.konumPaylas) {
            Prefs.konumPaylas = false; KonumServisi.durdur(this)
            mesaj("Canlı konum paylaşımı kapatıldı."); return
        }
        // The explanation shows until the user agrees once; after that, turning sharing on goes
        // straight to the permission step.
        if (!Prefs.konumSoruldu) {
            MaterialAlertDialogBuilder(this).setTitle("Canlı konum paylaşımı")
                .setMessage("Açık olduğu sürece konumunuz birkaç dakikada bir firmanıza iletilir; yöneticiniz sizi haritada görebilir. Bildirimdeki “Durdur” ile istediğiniz an kapatabilirsiniz.")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Paylaş") { _, _ -> Prefs.konumSoruldu = true; konumIzinliAc() }
                .show()
        } else konumIzinliAc()
    }

    private fun konumIzinliAc() {
        // With permission already granted, sharing starts directly; otherwise the konumIzni
        // callback decides.
        if (Konum.izinVar(this)) konumAc()
        else konumIzni.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun konumAc() {
        Prefs.konumPaylas = true
        KonumServisi.baslat(this)
        mesaj("Canlı konum paylaşımı açık.")
    }

    private fun kilitAyarla() {
        // Turning the lock off needs no verification; turning it on requires one successful
        // verification first.
        if (Prefs.kilit) { Prefs.kilit = false; mesaj("Uygulama kilidi kapatıldı."); return }
        if (!Kilit.destekli(this)) {
            mesaj("Bu telefonda parmak izi / yüz tanıma ya da ekran kilidi tanımlı değil."); return
        }
        // On failure or cancel the lock stays off and no message appears.
        Kilit.dogrula(this, "Kilidi aç", "Uygulama kilidini etkinleştirmek için doğrulayın") { ok ->
            if (ok) { Prefs.kilit = true; mesaj("Uygulama kilidi açık.") }
        }
    }

    private fun cikisSor() {
        // Only the positive button calls cikisYap; Vazgeç just closes the dialog.
        MaterialAlertDialogBuilder(this).setTitle("Çıkış yap")
            .setMessage("Bu cihazdan çıkış yapılsın mı? Çıkıştan sonra arama iletimi ve bildirimler durur.")
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Çıkış") { _, _ -> cikisYap() }.show()
    }
}
