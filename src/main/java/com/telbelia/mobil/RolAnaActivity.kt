/*
 * Home screen for field-staff and customer accounts. It first draws from a cached server profile,
 * then refreshes from the "ben" endpoint and rebuilds a vertical list of cards around a
 * three-column grid of module tiles. onCreate sends away users with no key or of type "kullanici".
 * onResume calls Kilit.kontrol and reloads. yukle fetches and stores the profile (plus the
 * customer summary), then hands off to ciz, which rebuilds every view from the `ben` and `ozet`
 * fields; the tile and settings builders read those same fields. Tiles are kept only when hedef
 * maps their server code to an Activity, either directly or through a class name in SAHA, and ac
 * launches that Activity with extras.
 */
package com.telbelia.mobil

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.musteri.MDevriyeActivity
import com.telbelia.mobil.musteri.MEkstreActivity
import com.telbelia.mobil.musteri.MFaturalarActivity
import com.telbelia.mobil.musteri.MRandevuActivity
import com.telbelia.mobil.musteri.MServislerActivity
import com.telbelia.mobil.musteri.MTekliflerActivity
import com.telbelia.mobil.musteri.MVardiyaActivity
import com.telbelia.mobil.saha.BilgilerimActivity
import com.telbelia.mobil.saha.SahaKonumServisi
import com.telbelia.mobil.saha.SahaKuyruk

import java.util.Calendar
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Personel ve müşteri ana ekranı — sunucunun verdiği ekran verisini
 * ("ben") "ekran" bölümünden çizer; hangi ekranın neyi
 * göstereceği sunucuda kararlanır.
 */
class RolAnaActivity : AppCompatActivity() {

    /**
     * Set only once onCreate passes both routing checks; onResume tests isInitialized so it does
     * nothing when the binding was never inflated.
     */
    private lateinit var b: ActivityRotaBinding
    /** Sunucunun verdiği kimlik + canlı ekran verisi. */
    private var ben: JSONObject? = null
    /** Müşteri özeti (yalnız müşteride yüklenir). */
    private var ozet: JSONObject? = null

    /** Bildirim izni isteği; sonuç kullanılmaz. */
    private val bildirimIzni =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank Prefs.anahtar sends the user to GirisActivity and ends this screen before any
        // view is built, so `b` stays uninitialized.
        if (Prefs.anahtar.isNullOrBlank()) {
            startActivity(Intent(this, GirisActivity::class.java)); finish(); return
        }
        // Accounts of type "kullanici" belong to MainActivity; only other account types continue
        // here.
        if (Prefs.tip == "kullanici") {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        b = ActivityRotaBinding.inflate(layoutInflater)
        // The title falls back to the app name when Prefs.firma is blank, and yukle is handed to
        // ekranKur as its callback.
        ekranKur(this, b, Prefs.firma.ifBlank { getString(R.string.app_name) }) { yukle() }
        // Ana ekranda geri oku yok.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        b.toolbar.navigationIcon = null
        // Restores the profile cached by a previous yukle; absent or unparseable text gives null,
        // which ciz renders as the "waiting for connection" card.
        ben = try { Prefs.ben?.let { JSONObject(it) } } catch (_: Exception) { null }
        // Draws from the cache before any network call; the fetch itself starts from onResume,
        // which follows onCreate.
        ciz()
        // Yalnız saha personelinde; Android 13+ için çalışma zamanı bildirim izni.
        if (Prefs.tip == "personel" && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) bildirimIzni.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onPause() {
        // Kilit.son is rewritten only when it is already non-zero, so a zero value stays zero
        // across this call.
        super.onPause()
        // Kilit sayacı işliyorsa arka plana geçiş zamanını güncelle.
        if (Kilit.son != 0L) Kilit.son = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // Guards the early-return paths of onCreate, where `b` was never assigned.
        if (!::b.isInitialized) return
        Kilit.kontrol(this)
        // Every resume refetches, so coming back from a module screen redraws from fresh server
        // data.
        yukle()
    }

    private fun yukle() {
        with(b) {
            // The spinner is switched on here and always switched off in the finally block,
            // including on an early return@launch or a cancellation.
            yenile.isRefreshing = true
            lifecycleScope.launch {
                try {
                    val fresh = Api.get("ben")
                    // A missing or blank "tip" is treated as "kullanici", which fails the check
                    // below and leaves for the matching home screen.
                    val tip = fresh.s("tip").ifBlank { "kullanici" }
                    if (tip != Prefs.tip) {
                        // Hesap türü değişmişse doğru ana ekrana geç.
                        Prefs.tip = tip
                        // On a type change, only the new tip is saved before restarting through
                        // anaEkranIntent; the rest of this response, including the profile cache,
                        // is not stored.
                        startActivity(anaEkranIntent(this@RolAnaActivity)); finish(); return@launch
                    }
                    // Oturum bilgisini yaz; FCM bilgisi değiştiyse Fcm'i yeniden başlat.
                    val eskiFcm = Prefs.fcm
                    // Prefs.fcm is read before and after oturumBilgisiYaz, so Fcm.baslat runs only
                    // when that write actually changed it.
                    oturumBilgisiYaz(fresh)
                    if (Prefs.fcm != eskiFcm) Fcm.baslat(this@RolAnaActivity)
                    // Caches the raw JSON so the next onCreate can draw before the network
                    // answers.
                    Prefs.ben = fresh.toString()
                    ben = fresh
                    supportActionBar?.title = Prefs.firma.ifBlank { getString(R.string.app_name) }
                    // Saha personeliyse: bekleyen saha işlerini dene + konumu ilet.
                    if (tip == "personel") {
                        SahaKuyruk.arkaPlanGonder(this@RolAnaActivity)
                        // Any exception from the location update is swallowed, so the screen still
                        // redraws afterwards.
                        try { SahaKonumServisi.guncelle(this@RolAnaActivity, null) } catch (_: Exception) {}
                    }
                    if (tip == "musteri") {
                        // A failed summary request becomes null and the summary card is omitted;
                        // cancellation is rethrown so the coroutine stops instead of drawing.
                        this@RolAnaActivity.ozet = try { Api.get("ozet") } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
                    }
                    ciz()
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // 4xx hatalarını göster.
                    if (oturumBitti(this@RolAnaActivity, e)) return@launch
                    // A 4xx error is shown both as a message and in the status line, even when a
                    // cached profile is on screen.
                    if (e is ApiHata && e.kod in 400..499) {
                        mesaj(this@RolAnaActivity, hataMetni(e))
                        b.ozet.text = hataMetni(e)
                        return@launch
                    }
                    // For other failures, a message appears only when there is nothing cached;
                    // otherwise the previous drawing stays and the status line marks it as
                    // offline.
                    if (ben == null) mesaj(this@RolAnaActivity, hataMetni(e))
                    else b.ozet.text = "Çevrimdışı — son bilgiler gösteriliyor"
                } finally { yenile.isRefreshing = false }
            }
        }
    }

    /**
     * Rebuilds the whole list on every call (greeting, customer summary, tiles or empty notice,
     * then settings), so it can be called repeatedly, as kilitAyarla does after toggling the lock.
     */
    private fun ciz() = with(b) {
        val e = ben?.optJSONObject("ekran")
        liste.removeAllViews()
        ozet.text = if (Prefs.tip == "personel") "Saha personeli" else "Müşteri paneli"
        liste.addView(selamKarti(e))
        if (Prefs.tip == "musteri") this@RolAnaActivity.ozet?.let { liste.addView(musteriOzet(it)) }
        // Kutular: yalnız mobilin açabildiği modüller yer alır.
        val kutular = e?.optJSONArray("kutular") ?: JSONArray()
        // Non-object entries are dropped, and so is any tile whose code hedef cannot resolve, so
        // an unknown server code never reaches the grid.
        val acilir = (0 until kutular.length()).mapNotNull { kutular.optJSONObject(it) }
            .filter { hedef(it.s("kod")) != null }
        if (acilir.isEmpty()) {
            // Veri hiç gelmediyse bağlantı mesajı, geldiyse boş bölüm mesajı.
            val yukleniyor = ben == null
            val k = beyazKart(this@RolAnaActivity, 12)
            k.addView(yazi(if (yukleniyor) "Bağlantı bekleniyor…" else "Size açık bir bölüm yok", 15f, kalin = true))
            k.addView(yazi(
                if (yukleniyor) "İnternete bağlanınca ekranlarınız burada görünür. Yenilemek için aşağı çekin."
                else "Firmanız bu hesap için henüz bir bölüm açmadı. Sorunuz varsa firmanızla görüşün.",
                13f, Color.parseColor("#5B6B86"), ust = 4))
            liste.addView(k)
        } else {
            val izgara = GridLayout(this@RolAnaActivity).apply {
                // Three columns match the tile width computed below: a third of widthPixels after
                // subtracting 40.dp, integer-divided so that leftover pixels are dropped.
                columnCount = 3
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 12.dp }
            }
            // Kutu genişliği ekran genişliğinden: üç sütun.
            val en = (resources.displayMetrics.widthPixels - 40.dp) / 3
            // Each tile animates in after 120 + 35·i ms; for example, the fifth tile (i = 4)
            // starts at 260 ms.
            acilir.forEachIndexed { i, x ->
                // Kutular sırayla belirir.
                kutu(x, en).also { popGiris(it, 120L + i * 35) }.let { izgara.addView(it) }
            }
            liste.addView(izgara)
        }
        // Ayarlar kartı en altta.
        liste.addView(ayarKarti())
    }

    // ── Parçalar ─────────────────────────────────────────────────────

    private fun selamKarti(e: JSONObject?): View {
        val k = beyazKart(this, 4)
        // Greeting by device hour: 5–11, 12–17 and 18–22 each get their own text, and 23 through 4
        // fall to the night greeting. For example, hour 4 gives "İyi geceler".
        val saat = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val selam = when (saat) {
            in 5..11 -> "Günaydın"; in 12..17 -> "İyi günler"
            in 18..22 -> "İyi akşamlar"; else -> "İyi geceler"
        }
        k.addView(yazi(selam, 13f, Color.parseColor("#5B6B86")))
        // Name fallback chain: ekran "ad", then Prefs.kullanici, then a fixed welcome; a blank
        // value falls through to the next.
        k.addView(yazi(e?.s("ad")?.ifBlank { null } ?: Prefs.kullanici.ifBlank { null } ?: "Hoş geldiniz",
            20f, kalin = true, ust = 2))
        // The subtitle comes from the top-level profile, not from "ekran": "gorev" for staff and
        // "unvan" for customers.
        val unvan = if (Prefs.tip == "personel") ben?.optJSONObject("personel")?.s("gorev") ?: ""
                    else ben?.optJSONObject("musteri")?.s("unvan") ?: ""
        // Skipped when blank, or when it equals the server-sent name, to avoid printing the same
        // line twice.
        if (unvan.isNotBlank() && unvan != e?.s("ad"))
            k.addView(yazi(unvan, 13f, Color.parseColor("#5B6B86"), ust = 2))
        return k
    }

    private fun musteriOzet(o: JSONObject): View {
        val k = beyazKart(this, 10)
        // A balance above 0.009 counts as debt and is drawn red; zero, negative or missing values
        // are green. For example, 0.005 shows green.
        val borc = o.optDouble("bakiye", 0.0) > 0.009
        k.addView(yazi("Hesap bakiyeniz", 12f, Color.parseColor("#5B6B86")))
        // The server sends the amount already formatted; "0,00" is shown only when that text is
        // blank.
        k.addView(yazi(o.s("bakiye_metin").ifBlank { "0,00" },
            22f, Color.parseColor(if (borc) "#DC2626" else "#12A150"), true))
        val satirlar = ArrayList<String>()
        // Open services are counted from the array length, the others come from integer fields,
        // and zero counts are left out. For example, 2 open services and 1 invoice give "2 ürün
        // serviste  ·  1 açık fatura".
        val acik = o.optJSONArray("acik_servis")?.length() ?: 0
        if (acik > 0) satirlar.add("$acik ürün serviste")
        if (o.optInt("hazir") > 0) satirlar.add("${o.optInt("hazir")} ürün teslime hazır")
        if (o.optInt("acik_fatura") > 0) satirlar.add("${o.optInt("acik_fatura")} açık fatura")
        if (o.optInt("bekleyen_teklif") > 0) satirlar.add("${o.optInt("bekleyen_teklif")} teklif yanıt bekliyor")
        if (satirlar.isNotEmpty())
            k.addView(yazi(satirlar.joinToString("  ·  "), 13f, ust = 6))
        // Firmayla doğrudan iletişim.
        val tel = o.optJSONObject("iletisim")?.s("telefon").orEmpty()
        // The call and WhatsApp buttons appear only when the summary carries a non-blank phone.
        if (tel.isNotBlank()) k.addView(dugmeSatiri(this,
            kucukDugme(this, "Firmayı ara", false) { telefonAc(this, tel) },
            kucukDugme(this, "WhatsApp", false) { whatsappAc(this, tel, "") }))
        return k
    }

    private fun kutu(x: JSONObject, en: Int): View {
        // The tile colour comes from the server "renk" through renk(), defaulting to the brand
        // colour.
        val r = renk(x.s("renk"), ContextCompat.getColor(this, R.color.marka))
        // A missing "rozet" reads as 0, which shows no badge.
        val rozet = x.optInt("rozet")
        val kok = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(4.dp, 10.dp, 4.dp, 10.dp)
            layoutParams = GridLayout.LayoutParams().apply {
                width = en; height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            isClickable = true; isFocusable = true
            basincaKucul(this)
            // The click passes the code and title on to ac, which resolves the target again
            // through hedef.
            setOnClickListener { ac(x.s("kod"), x.s("baslik")) }
        }
        // İkon + sağ üstte adet rozeti.
        val gov = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(64.dp, 64.dp)
        }
        // Yuvarlak, hafif dolgu + ince çerçeve + renkli ikon; sos kutusu dolu renk.
        gov.addView(ImageView(this).apply {
            // ikon gets both the code and the server's icon name, which it uses only for unknown
            // codes.
            setImageResource(ikon(x.s("kod"), x.s("ikon")))
            imageTintList = ColorStateList.valueOf(
                if (x.s("kod") == "sos") Color.WHITE else r)
            setPadding(17.dp, 17.dp, 17.dp, 17.dp)
            background = GradientDrawable().apply {
                cornerRadius = 20.dp.toFloat()
                if (x.s("kod") == "sos") setColor(r)
                else { setColor(ColorUtils.setAlphaComponent(r, 26))
                       setStroke(1.dp, ColorUtils.setAlphaComponent(r, 60)) }
            }
            // İkon çerçevenin ortasında.
            layoutParams = FrameLayout.LayoutParams(60.dp, 60.dp,
                Gravity.CENTER)
        })
        if (rozet > 0) gov.addView(TextView(this).apply {
            // Badges are capped at three characters: 150 shows "99+", and 7 shows "7".
            text = if (rozet > 99) "99+" else rozet.toString()
            textSize = 11f; setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            minWidth = 20.dp; setPadding(5.dp, 1.dp, 5.dp, 1.dp)
            background = GradientDrawable().apply { cornerRadius = 10.dp.toFloat(); setColor(Color.parseColor("#E5484D")) }
            // Pinned to the top-end corner of the 64-wide frame, overlapping the centred 60-wide
            // icon.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 20.dp, Gravity.END or Gravity.TOP)
        })
        kok.addView(gov)
        kok.addView(TextView(this).apply {
            text = x.s("baslik"); textSize = 13f; gravity = Gravity.CENTER
            maxLines = 2; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#0B1B3F"))
            setPadding(0, 6.dp, 0, 0)
        })
        return kok
    }

    private fun ayarKarti(): View {
        val k = beyazKart(this, 18)
        // A local helper that appends one clickable row (icon, title, optional subtitle) to this
        // card.
        fun satir(ad: String, alt: String, ik: Int, tik: () -> Unit) {
            val s = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(2.dp, 10.dp, 2.dp, 10.dp); isClickable = true
                setOnClickListener { tik() }
            }
            s.addView(ImageView(this).apply { setImageResource(ik)
                imageTintList = ColorStateList.valueOf(Color.parseColor("#475569")); layoutParams = LinearLayout.LayoutParams(22.dp, 22.dp) })
            s.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(14.dp, 0, 0, 0)
                addView(yazi(ad, 15f, kalin = true))
                if (alt.isNotBlank()) addView(yazi(alt, 12f, Color.parseColor("#5B6B86")))
            })
            k.addView(s)
        }
        // Bilgilerim kutusu açıksa kendi bilgiler + şifre.
        if (kutuVarMi("bilgilerim")) {
            // These rows exist only when the server's tile list contains "bilgilerim", whether or
            // not that tile itself is openable.
            satir("Bilgilerim", "Fotoğraf, kişisel bilgiler, bildirimler", R.drawable.ic_m_kisi) {
                startActivity(Intent(this, BilgilerimActivity::class.java)) }
            // Opens the same BilgilerimActivity with the "sifre" extra set to true.
            satir("Şifre değiştir", "Diğer cihazlardaki oturumlar kapanır", R.drawable.ic_m_kilit) {
                // Aynı ekran, şifre bayrağıyla.
                startActivity(Intent(this, BilgilerimActivity::class.java)
                    .putExtra("sifre", true)) }
        }
        // The subtitle is read from Prefs.kilit when the card is built, which is why kilitAyarla
        // calls ciz after changing it.
        satir("Parmak izi / yüz kilidi", if (Prefs.kilit) "Açık" else "Kapalı",
            R.drawable.ic_m_kilit) { kilitAyarla() }
        satir("Çıkış yap", Prefs.kullanici, R.drawable.ic_m_cikis) { cikisSor() }
        // Sürüm satırı.
        k.addView(yazi("${getString(R.string.app_name)} 4.3.5 (kod 48)", 11f, Color.parseColor("#94A3B8"), ust = 8)
            .apply { gravity = Gravity.CENTER
                // MATCH_PARENT width is what lets the centre gravity centre the text across the
                // card.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })
        return k
    }

    /** Sunucunun verdiği kutular arasında bu kod var mı. */
    private fun kutuVarMi(kod: String): Boolean {
        // Without a profile, "ekran" or "kutular", the answer is false, so the dependent rows stay
        // hidden until data arrives.
        val kutular = ben?.optJSONObject("ekran")?.optJSONArray("kutular") ?: return false
        // Compares against the raw server list, without the hedef filter that ciz applies.
        return (0 until kutular.length()).any { kutular.optJSONObject(it)?.s("kod") == kod }
    }

    private fun kilitAyarla() {
        // Turning the lock off needs no verification; it saves, redraws and confirms.
        if (Prefs.kilit) {
            Prefs.kilit = false; ciz(); mesaj(this, "Uygulama kilidi kapatıldı."); return
        }
        // Without Kilit.destekli support the setting stays off and only a message is shown.
        if (!Kilit.destekli(this)) {
            mesaj(this, "Bu telefonda parmak izi / yüz tanıma ya da ekran kilidi tanımlı değil."); return
        }
        // The lock is enabled only when the Kilit.dogrula callback reports ok; a failed check
        // leaves it off without any message.
        Kilit.dogrula(this, "Kilidi aç", "Uygulama kilidini etkinleştirmek için doğrulayın") { ok ->
            if (ok) { Prefs.kilit = true; ciz(); mesaj(this, "Uygulama kilidi açık.") }
        }
    }

    private fun cikisSor() {
        // cikisYap runs only from the positive button; staff accounts see an extra warning about
        // open shifts and notifications.
        MaterialAlertDialogBuilder(this).setTitle("Çıkış yap")
            .setMessage(if (Prefs.tip == "personel")
                "Bu cihazdan çıkış yapılsın mı? Mesainiz açıksa önce mesaiyi bitirin; çıkıştan sonra bildirim gelmez."
                else "Bu cihazdan çıkış yapılsın mı?")
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Çıkış") { _, _ -> cikisYap() }.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 2 are matched in onOptionsItemSelected, so the two must change together.
        menu.add(0, 1, 0, "Yenile"); menu.add(0, 2, 1, "Çıkış yap"); return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        1 -> { yukle(); true }
        2 -> { cikisSor(); true }
        else -> super.onOptionsItemSelected(item)
    }

    // ── kod → uygulamadaki Activity ──
    /**
     * Müşteri kutuları doğrudan, saha kutuları SAHA haritasıyla
     * çözülür; bilinmeyen kodda null döner.
     */
    private fun hedef(kod: String): Class<*>? = when (kod) {
        "m_ekstre"    -> MEkstreActivity::class.java
        "m_vardiya"   -> MVardiyaActivity::class.java
        "m_randevu"   -> MRandevuActivity::class.java
        "m_servisler" -> MServislerActivity::class.java
        "m_devriye"   -> MDevriyeActivity::class.java
        "m_teklifler" -> MTekliflerActivity::class.java
        // Ödeme faturalar ekranına, talep randevu ekranına yönlenir;
        // ac() bunlara ek bayrak verir.
        "m_odeme"     -> MFaturalarActivity::class.java
        "m_talep"     -> MRandevuActivity::class.java
        "m_faturalar" -> MFaturalarActivity::class.java
        else -> SAHA[kod]?.let { try { Class.forName("com.telbelia.mobil.saha.$it") } catch (_: Throwable) { null } }
    }

    private fun ac(kod: String, baslik: String) {
        // hedef returns null for a code found in neither its own list nor SAHA, and for a SAHA
        // name whose class fails to load, since Class.forName errors are caught there.
        val sinif = hedef(kod)
        if (sinif == null) { mesaj(this, "Bu bölüm uygulamanın yeni sürümünde açılır. Uygulamayı güncelleyin."); return }
        // Every launch carries "baslik" and "kod"; the two customer codes that share a screen are
        // told apart by the extra flags added next.
        val it = Intent(this, sinif).putExtra("baslik", baslik).putExtra("kod", kod)
        if (kod == "m_odeme") it.putExtra("odeme", true)
        if (kod == "m_talep") it.putExtra("talep", true)
        startActivity(it)
    }

    /**
     * Known codes map to fixed icons. Otherwise the server icon name is checked by substring in
     * order, and the first match wins: "calendar-person" gives the calendar icon, "box-seam" the
     * barcode icon, and no match gives the check icon.
     */
    private fun ikon(kod: String, bi: String): Int = when (kod) {
        "vardiyam" -> R.drawable.ic_m_takvim;    "devriye" -> R.drawable.ic_m_kalkan
        "devriye_gecmis" -> R.drawable.ic_m_grafik; "nokta_tanimla" -> R.drawable.ic_m_konum
        "puantajim" -> R.drawable.ic_m_grafik;   "bilgilerim" -> R.drawable.ic_m_kisi
        "zimmetlerim" -> R.drawable.ic_m_barkod; "taleplerim" -> R.drawable.ic_m_ekle
        "izin" -> R.drawable.ic_m_takvim;        "sos" -> R.drawable.ic_uyari
        "yuz" -> R.drawable.ic_m_kisi;           "belgelerim" -> R.drawable.ic_not
        "m_ekstre" -> R.drawable.ic_not;         "m_vardiya" -> R.drawable.ic_m_grafik
        "m_randevu" -> R.drawable.ic_m_takvim;   "m_servisler" -> R.drawable.ic_m_arac
        "m_devriye" -> R.drawable.ic_m_kalkan;   "m_teklifler" -> R.drawable.ic_m_teklif
        "m_odeme" -> R.drawable.ic_m_kart;       "m_talep" -> R.drawable.ic_m_ekle
        "m_faturalar" -> R.drawable.ic_nakit
        // Bilinmeyen kutu kodunda ikon adına göre seç.
        else -> when {
            "calendar" in bi -> R.drawable.ic_m_takvim; "shield" in bi -> R.drawable.ic_m_kalkan
            "geo" in bi -> R.drawable.ic_m_konum; "box" in bi || "upc" in bi -> R.drawable.ic_m_barkod
            "exclamation" in bi || "bell" in bi -> R.drawable.ic_uyari
            "people" in bi || "person" in bi -> R.drawable.ic_m_kisi
            else -> R.drawable.ic_m_onay
        }
    }

    /**
     * Values must be simple class names under com.telbelia.mobil.saha. A key here without a
     * matching class is hidden by hedef.
     */
    companion object {
        /** kod → uygulamadaki saha Activity sınıfının adı. */
        val SAHA = mapOf(
            "vardiyam" to "VardiyamActivity", "devriye" to "DevriyeActivity",
            "sos" to "SosActivity", "puantajim" to "PuantajimActivity",
            "zimmetlerim" to "ZimmetlerimActivity",
            "taleplerim" to "TaleplerimActivity", "izin" to "IzinActivity",
            "belgelerim" to "BelgelerimActivity",
            "devriye_gecmis" to "DevriyeGecmisActivity",
            "nokta_tanimla" to "NoktaTanimlaActivity", "yuz" to "YuzActivity",
            "bilgilerim" to "BilgilerimActivity", "tur" to "TurActivity",
        )
    }
}
