/*
 * Drives the field patrol tour screen: each load syncs the local tour tracking with the server,
 * fetches the open tour and settings, stores them in TurPrefs and redraws the whole list from the
 * `tour` object. With no open tour it shows the start screen; with one it shows the tour summary,
 * the next planned project, visits, the route plan and a finish button. User actions first pass
 * through the permission gate, then take a location fix from `Konum.al` and run the server call in
 * `lifecycleScope`. The shared `islemde` flag keeps those location-plus-request actions from
 * overlapping, and a successful call ends by reloading so the screen matches the server.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Mobil devriye turu: turu başlatma, projeye varışta ziyaret ya da denetim,
 * ziyaret ve rota planı listesi, turu bitirme ve geçmiş turlar.
 */
class TurActivity : AppCompatActivity() {

    /**
     * View binding, assigned in onCreate before anything reads it; every drawing method adds views
     * to its `liste` container and toggles the `yenile` refresh indicator.
     */
    internal lateinit var b: ActivityRotaBinding
    internal var tour: JSONObject? = null   // açık tur ya da null
    /**
     * Settings object from the same `tur_durum` response; only its `zorunlu` flag is read here, to
     * show the notice on the start screen.
     */
    internal var ayar: JSONObject? = null
    /**
     * Busy flag shared by the location-plus-request actions: each one returns early while it is
     * true. Buttons only read it while being drawn, so a button drawn during an action stays
     * disabled until the next redraw.
     */
    internal var islemde = false
    /**
     * Action to run once the permission dialog closes. It holds a single pending action, so a
     * second request before the first result replaces it.
     */
    private var sonra: (() -> Unit)? = null

    /**
     * The result map is ignored: the pending action runs whether permissions were granted or
     * denied, and it is cleared so it runs only once.
     */
    private val izinler = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        sonra?.invoke(); sonra = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both preference stores are initialised before the binding and the first load, since
        // `yukle` writes to TurPrefs.
        Prefs.init(this)
        TurPrefs.init(this)
        b = ActivityRotaBinding.inflate(layoutInflater)
        // Passes `yukle` to the shared screen setup as its refresh action; onResume also reloads,
        // so the data is fetched again each time the screen comes back to the front.
        ekranKur(this, b, "Devriye turu") { yukle() }
    }

    override fun onResume() {
        super.onResume()
        yukle()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Menu item id 1 is the one matched in onOptionsItemSelected to open the past tours
        // dialog.
        menu.add(0, 1, 0, "Turlarım").setIcon(R.drawable.ic_gecmis)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) { gecmis(); return true }
        return super.onOptionsItemSelected(item)
    }

    /** Konum ve (Android 13+) bildirim izni eksikse istenir; izin sonucu ne olursa
     *  olsun işlem ardından çalıştırılır. */
    private fun izinliyse(islem: () -> Unit) {
        // Collects only the permissions that are missing, so when everything is already granted
        // the action runs right away and no dialog opens.
        val gerekli = mutableListOf<String>()
        if (!Konum.izinVar(this)) {
            gerekli += Manifest.permission.ACCESS_FINE_LOCATION
            gerekli += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // The notification permission exists only from Android 13, so it is requested only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !bildirimIzniVar(this))
            gerekli += Manifest.permission.POST_NOTIFICATIONS
        if (gerekli.isEmpty()) islem()
        else { sonra = islem; izinler.launch(gerekli.toTypedArray()) }
    }

    /**
     * Builds the location part of a request. A null fix gives an empty map, so the request goes
     * out without coordinates. Locale.US keeps a dot as the decimal separator whatever the device
     * language; for example latitude 41.0082 becomes "41.0082000", and accuracy 12.7 m is cut to
     * "12".
     */
    internal fun konumP(loc: Location?) = mutableMapOf<String, String>().apply {
        if (loc != null) {
            put("lat", String.format(Locale.US, "%.7f", loc.latitude))
            put("lng", String.format(Locale.US, "%.7f", loc.longitude))
            put("acc", loc.accuracy.toInt().toString())
        }
    }

    /**
     * Reload order matters: the tracking sync runs on the IO dispatcher first, then `tur_durum` is
     * fetched, both objects are stored in TurPrefs, and only then is the list redrawn.
     */
    internal fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { TurIzleme.sunucuylaEsle() }
                val r = Api.get("tur_durum")
                // A missing `tur` key sets `tour` to null, which makes `ciz` draw the start
                // screen.
                tour = r.optJSONObject("tur")
                ayar = r.optJSONObject("ayar")
                TurPrefs.guncelle(this@TurActivity, tour, ayar)
                ciz()
            } catch (e: CancellationException) {
                throw e                                 // ekran kapandı; hata değil
            } catch (e: Exception) {
                // If the session has ended, `oturumBitti` deals with it and no message is shown.
                // Otherwise the previous `tour` stays, and the error text replaces the empty view
                // only when no tour was ever loaded.
                if (!oturumBitti(this@TurActivity, e)) {
                    mesaj(this@TurActivity, hataMetni(e))
                    if (tour == null) { b.bos.visibility = View.VISIBLE; b.bos.text = hataMetni(e) }
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the refresh spinner never
                // stays on after a load.
                b.yenile.isRefreshing = false
            }
        }
    }

    /**
     * Redraws everything from scratch: the empty view is hidden and all old rows are removed
     * first, so calling it repeatedly never duplicates cards.
     */
    internal fun ciz() {
        b.bos.visibility = View.GONE
        b.liste.removeAllViews()

        val t = tour
        if (t == null) { baslatCiz(); return }

        // ── Açık tur ──
        val kart = beyazKart(this, 6)
        kart.addView(yazi("● Tur sürüyor · ${s(t, "no")}", 16f, SAHA_YESIL, true))
        kart.addView(yazi("${trTarih(s(t, "baslangic"))}'den beri", 12.5f, SAHA_GRI, ust = 2))
        // A null `km` shows a dash. Otherwise the Turkish locale gives a comma decimal, so 12.34
        // becomes "12,3 km".
        val km = if (t.isNull("km")) "—" else "%.1f km".format(Locale("tr"), t.optDouble("km"))
        kart.addView(yazi("${dkMetin(t.optInt("sure_dk"))}  ·  $km  ·  " +
            "${t.optInt("ziyaret_sayisi")} ziyaret", 16f, SAHA_LACIVERT, true, 10))
        // Size of the local buffer from TurPrefs.tampon(); the pending-points note appears only
        // when it is above zero.
        val bek = TurPrefs.tampon().length()
        kart.addView(yazi("Konum izi kaydediliyor" +
            (if (bek > 0) " · gönderilmeyi bekleyen $bek nokta" else ""), 12f, SAHA_GRI, ust = 6))
        b.liste.addView(kart)

        // The next planned project card is drawn only when the tour carries a `sonraki` object.
        t.optJSONObject("sonraki")?.let { sonraki ->
            b.liste.addView(beyazKart(this, 10).also {
                it.addView(yazi("Sıradaki planlı proje", 12.5f, SAHA_GRI))
                it.addView(yazi(s(sonraki, "ad"), 15f, kalin = true, ust = 2))
            })
        }

        // Ana eylem: projeye varınca
        b.liste.addView(MaterialButton(this).apply {
            text = "Projeye vardım"
            textSize = 17f
            isAllCaps = false
            cornerRadius = 16.dp
            // Reads the busy flag at draw time only.
            isEnabled = !islemde
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 62.dp).apply {
                topMargin = 14.dp
            }
            // Permissions are checked first, then the project picker runs. Since `izinliyse`
            // continues even after a denial, `projeSec` may get a null location.
            setOnClickListener { izinliyse { projeSec() } }
        })

        // ── Ziyaretler ──
        b.liste.addView(bolumBaslik("ZİYARETLER"))
        // A missing `ziyaretler` array is treated as an empty list, which shows the hint card
        // instead.
        val zl = t.optJSONArray("ziyaretler")?.nesneler().orEmpty()
        if (zl.isEmpty()) b.liste.addView(beyazKart(this, 6).apply {
            addView(yazi(
                "Henüz proje ziyareti yok. Projeye varınca “Projeye vardım” deyin.", 13.5f, SAHA_GRI))
        })
        zl.forEach { z ->
            b.liste.addView(beyazKart(this, 8).apply {
                addView(yazi("${z.optInt("sira")}. ${s(z, "proje_ad")}",
                    15f, kalin = true))
                // The status text has three cases: a completed inspection shows its score
                // percentage, an open inspection asks the user to tap and continue, and a plain
                // visit reads "visited".
                val den = s(z, "tip") == "denetim"
                val alt = buildString {
                    // Keeps only the last five characters of the formatted arrival time.
                    append(trTarih(s(z, "varis")).takeLast(5))
                    // Duration is appended only when the server sent a non-null `sure_dk`.
                    if (!z.isNull("sure_dk")) append(" · ").append(dkMetin(z.optInt("sure_dk")))
                    append(" · ").append(if (den)
                        if (s(z, "denetim_durum") == "tamamlandi")
                            "denetim %${yuzdeMetin(z.optDouble("yuzde"))}"
                        else "denetim sürüyor — dokunup devam edin" else "ziyaret edildi")
                    if (z.optBoolean("alan_disi")) append(" · alan dışı")
                }
                // Sadece puanlı denetiminki renkli; diğer satırlar gri kalır
                addView(yazi(alt, 12.5f,
                    if (den && s(z, "denetim_durum") == "tamamlandi")
                        denetimPuanRenk(z.optDouble("yuzde")) else SAHA_GRI, ust = 2))
                // `optInt` returns 0 when the key is missing, so only rows linked to a real
                // inspection id open the inspection form when tapped.
                if (z.optInt("denetim_id") > 0) setOnClickListener {
                    startActivity(Intent(this@TurActivity, DenetimFormActivity::class.java)
                        .putExtra("id", z.optInt("denetim_id")))
                }
            })
        }

        // ── Plan (varsa): ziyaret edilenler ve kalanlar ──
        val plan = t.optJSONArray("plan")?.nesneler().orEmpty()
        // The route plan section is drawn only when the tour has a non-empty plan. Each entry gets
        // a green check if visited, or an open circle in navy if not.
        if (plan.isNotEmpty()) {
            b.liste.addView(bolumBaslik("ROTA PLANI"))
            b.liste.addView(beyazKart(this, 6).also { kart ->
                plan.forEach { p ->
                    val geldi = p.optBoolean("ziyaret_edildi")
                    kart.addView(yazi("${if (geldi) "✓ " else "○ "}${s(p, "ad")}",
                        14f, if (geldi) SAHA_YESIL else SAHA_LACIVERT, ust = 4))
                }
            })
        }

        // The finish button goes through the confirmation dialog (`zorla` false); the forced path
        // is used only after the server reports open inspections.
        b.liste.addView(dugmeSatiri(this,
            kucukDugme(this, "Turu bitir", false) { bitirSor(false) })
            .also { (it.layoutParams as? LinearLayout.LayoutParams)?.topMargin = 18.dp })
    }

    private fun baslatCiz() {
        // Açık tur yok: açıklama ve turu başlatma düğmesi
        b.liste.addView(beyazKart(this, 6).also {
            it.addView(yazi("Mobil devriye turu", 16f, kalin = true))
            it.addView(yazi(
                "Şirketten çıkınca turu başlatın. Projeye varınca “Projeye vardım” deyin: " +
                    "projenin denetim soruları varsa yanıtlayıp bitirin (yetkililere bildirim gider), " +
                    "sorusu yoksa “Ziyaret edildi” kaydı yeterli. Tur boyunca konum iziniz " +
                    "kaydedilir (bildirim çubuğunda görünür).",
                13.5f, SAHA_GRI, ust = 6))
        })
        // The notice appears only when the settings say inspections may be started only during a
        // tour; missing settings hide it.
        if (ayar?.optBoolean("zorunlu") == true) b.liste.addView(beyazKart(this, 10).also {
            it.addView(yazi(
                "Firmanızda denetimler yalnız tur sırasında başlatılabilir.", 13.5f, SAHA_TURUNCU, true))
        })
        b.liste.addView(MaterialButton(this).apply {
            text = "Devriye turuna çık"
            textSize = 17f
            isAllCaps = false
            cornerRadius = 16.dp
            isEnabled = !islemde
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 62.dp).apply {
                topMargin = 16.dp
            }
            // The flag is checked again inside the permission callback, because the busy state can
            // change while the permission dialog is open. The flag and spinner are set before the
            // location request, and the fix is then handed to `baslatIslem` in a coroutine.
            setOnClickListener { izinliyse { if (!islemde) { islemde = true; b.yenile.isRefreshing = true
                Konum.al(this@TurActivity) { loc -> lifecycleScope.launch { baslatIslem(loc) } } } } }
        })
    }

    private fun baslat() {
        if (islemde) return
        islemde = true; b.yenile.isRefreshing = true
        Konum.al(this) { loc ->
            lifecycleScope.launch {
                try {
                    Api.post("tur_baslat", konumP(loc))
                    islemde = false
                    yukle()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    islemde = false
                    b.yenile.isRefreshing = false
                    if (!oturumBitti(this@TurActivity, e)) mesaj(this@TurActivity, hataMetni(e))
                }
            }
        }
    }

    /** Konum alınıp turdaki projeler istenir; seçilen proje projeAc ile açılır. */
    private fun projeSec() {
        // Skips the call while another action is running. The flag is set before the location
        // request, so repeated taps during the fix are ignored.
        if (islemde) return
        islemde = true; b.yenile.isRefreshing = true
        Konum.al(this) { loc ->
            lifecycleScope.launch {
                try {
                    // The location goes with the request, and the same fix is later passed to
                    // `projeAc`, so the visit is recorded with the position used to list the
                    // projects.
                    val r = Api.get("tur_projeler", konumP(loc))
                    val projeler = r.optJSONArray("liste")?.nesneler().orEmpty()
                    // The busy state is cleared before the dialog appears, so the choice the user
                    // makes in it is not blocked by the flag.
                    islemde = false
                    b.yenile.isRefreshing = false
                    // An empty list ends with a message and no dialog.
                    if (projeler.isEmpty()) { mesaj(this@TurActivity, "Proje bulunamadı."); return@launch }
                    MaterialAlertDialogBuilder(this@TurActivity)
                        .setTitle("Proje seçin")
                        .setItems(projeler.map { s(it, "ad") }.toTypedArray()) { _, i -> projeAc(projeler[i], loc) }
                        .setNegativeButton("Vazgeç", null)
                        .show()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    islemde = false
                    b.yenile.isRefreshing = false
                    if (!oturumBitti(this@TurActivity, e)) mesaj(this@TurActivity, hataMetni(e))
                }
            }
        }
    }

    /**
     * Denetim sorusu olan projede açık taslağın formu ya da yeni denetim ekranı
     * açılır; sorusu yoksa isteğe bağlı notla ziyaret kaydı istenir.
     */
    private fun projeAc(p: JSONObject, loc: Location?) {
        // Projects with inspection questions never create a visit here. A positive `taslak_id`
        // reopens that draft form; otherwise a new inspection screen is started for the project id
        // and name.
        if (p.optBoolean("soru_var")) {
            if (p.optInt("taslak_id") > 0)
                startActivity(Intent(this, DenetimFormActivity::class.java)
                    .putExtra("id", p.optInt("taslak_id")))
            else startActivity(Intent(this, DenetimBaslatActivity::class.java)
                .putExtra("proje_id", p.optInt("id"))
                .putExtra("ad", s(p, "ad")))
            return
        }
        // The single input field goes inside a padded vertical container, so it lines up with the
        // dialog's text.
        val (notKutu, notE) = girisAlani(this, "Not (isteğe bağlı)", "", false, 3)
        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 4.dp, 20.dp, 0); addView(notKutu)
        }
        // A null `mesafe_m` means no location was available. Under 1000 m the distance is shown in
        // metres, for example "850 m"; from 1000 m up it is shown in km with a Turkish comma, so
        // 2340 becomes "2,3 km". The `alan_icinde` flag decides whether the user is told they are
        // on site or that the visit will be marked outside the area.
        val uzaklik = if (p.isNull("mesafe_m")) "Konum alınmadı." else {
            val m = p.optInt("mesafe_m")
            "Projeye uzaklık " +
                (if (m < 1000) "$m m" else "%.1f km".format(Locale("tr"), m / 1000.0)) +
                if (p.optBoolean("alan_icinde")) " · sahadasınız." else " · alan dışı olarak işaretlenir."
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(s(p, "ad"))
            .setMessage("Bu projenin denetim sorusu yok; ziyaretiniz konum ve saatle kaydedilir.\n$uzaklik")
            .setView(kutu)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Ziyaret edildi") { _, _ ->
                ziyaretKaydet(p, loc, notE.text?.toString()?.trim() ?: "")
            }
            .show()
    }

    private fun ziyaretKaydet(p: JSONObject, loc: Location?, not: String) {
        // Without an open tour nothing is sent and no message is shown.
        val t = tour ?: return
        lifecycleScope.launch {
            try {
                val params = konumP(loc).apply {
                    put("tur_id", t.optInt("id").toString())
                    put("proje_id", p.optInt("id").toString())
                    put("not", not)
                    // A new value from SahaApi.uuid() is attached to each visit request.
                    put("uuid", SahaApi.uuid())
                }
                val r = Api.post("tur_ziyaret", params)
                mesaj(this@TurActivity,
                    s(r, "uyari").ifBlank { s(r, "mesaj").ifBlank { "Ziyaret kaydedildi." } })
                yukle()
            } catch (e: CancellationException) {
                throw e   // ekran kapandı; hata değil
            } catch (e: Exception) {
                if (!oturumBitti(this@TurActivity, e)) {
                    // The error code is read from the ApiHata payload; any other exception type,
                    // or a missing code, gives an empty string.
                    val kod = (e as? ApiHata)?.veri?.let { s(it, "kod") }.orEmpty()
                    // An outside-area rejection shows the server's message in a dialog that must
                    // be dismissed. Network errors get a fixed "internet required" text, and
                    // anything else gets the usual error text.
                    if (kod == "alan_disi")
                        MaterialAlertDialogBuilder(this@TurActivity)
                            .setTitle("Proje alanının dışındasınız")
                            .setMessage(e.message).setPositiveButton("Tamam", null).show()
                    else mesaj(this@TurActivity,
                        if (e is IOException) "Ziyaret kaydı için internet gerekir." else hataMetni(e))
                }
            }
        }
    }

    /** Turu bitirme onayı; zorla verilirse onay sorulmadan bitirilir. */
    internal fun bitirSor(zorla: Boolean) {
        // Does nothing when no tour is loaded. The tour object is captured now, so the finish
        // request uses the id that was on screen when the dialog opened.
        val t = tour ?: return
        if (zorla) { bitirPar(t, true); return }
        MaterialAlertDialogBuilder(this)
            .setTitle("Turu bitir")
            .setMessage("Devriye turu bitirilsin mi?")
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Bitir") { _, _ -> bitirPar(t, false) }
            .show()
    }

    /**
     * Guards and marks the busy state like the other actions, then takes a location fix and hands
     * it, the tour and the force flag to `bitirIslem` in a coroutine.
     */
    private fun bitirPar(t: JSONObject, zorla: Boolean) {
        if (islemde) return
        islemde = true; b.yenile.isRefreshing = true
        Konum.al(this) { loc -> lifecycleScope.launch { bitirIslem(loc, t, zorla) } }
    }

    private fun bitir(t: JSONObject, zorla: Boolean) {
        if (islemde) return
        islemde = true
        b.yenile.isRefreshing = true
        Konum.al(this) { loc ->
            lifecycleScope.launch {
                try {
                    val params = konumP(loc).apply {
                        put("tur_id", t.optInt("id").toString())
                        if (zorla) put("zorla", "1")
                    }
                    Api.post("tur_bitir", params)
                    islemde = false
                    yukle()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    islemde = false
                    b.yenile.isRefreshing = false
                    if (!oturumBitti(this@TurActivity, e)) {
                        val kod = (e as? ApiHata)?.veri?.let { s(it, "kod") }.orEmpty()
                        if (kod == "acik_denetim_var")
                            MaterialAlertDialogBuilder(this@TurActivity)
                                .setTitle("Turu bitir")
                                .setMessage(e.message)
                                .setNegativeButton("Vazgeç", null)
                                .setPositiveButton("Yine de bitir") { _, _ -> bitirSor(true) }
                                .show()
                        else mesaj(this@TurActivity, hataMetni(e))
                    }
                }
            }
        }
    }

    /** Önceki turların listesi. */
    private fun gecmis() {
        // Needs no busy flag: it only reads history and opens a dialog, leaving the tour state and
        // the list untouched.
        lifecycleScope.launch {
            try {
                val r = Api.get("tur_gecmis")
                val liste = r.optJSONArray("liste")?.nesneler().orEmpty()
                // With no past tours the user gets a message instead of an empty dialog.
                if (liste.isEmpty()) { mesaj(this@TurActivity, "Henüz turunuz yok."); return@launch }
                // Each label joins tour number, start date, duration, an optional km part, visit
                // count and a "still running" suffix for open tours; for example "T-12 · <date> ·
                // <duration> · 3,4 km · 5 ziyaret".
                val etiketler = liste.map { g ->
                    "${s(g, "no")} · ${trTarih(s(g, "baslangic"))} · " +
                        dkMetin(g.optInt("sure_dk")) +
                        (if (g.isNull("km")) "" else " · %.1f km".format(Locale("tr"), g.optDouble("km"))) +
                        " · ${g.optInt("ziyaret_sayisi")} ziyaret" +
                        (if (s(g, "durum") == "acik") " · sürüyor" else "")
                }
                // The items have no click handler, so the list only displays the tours and is
                // closed with the Kapat button.
                MaterialAlertDialogBuilder(this@TurActivity)
                    .setTitle("Turlarım")
                    .setItems(etiketler.toTypedArray(), null)
                    .setPositiveButton("Kapat", null)
                    .show()
            } catch (e: CancellationException) {
                throw e        // ekran kapandı; hata değil
            } catch (e: Exception) {
                if (!oturumBitti(this@TurActivity, e)) mesaj(this@TurActivity, hataMetni(e))
            }
        }
    }
}
