/*
 * Shows the field worker's shift status, any open patrol, locally queued actions and the upcoming
 * days' shift schedule, and lets the worker start or end a shift. onCreate draws the cached
 * summary from SahaPrefs.ozet at once, and every resume runs yukle, which first flushes SahaKuyruk
 * on the IO dispatcher, then fetches "saha_ozet", caches it and rebuilds the list through goster.
 * Starting a shift goes through the location permission check, face verification, a one-shot
 * location fix and SahaApi.yaz, where a null result means the request was queued for later. The
 * islemde flag keeps start and end requests from overlapping, and SahaKonumServisi is updated from
 * the "mesai" object after each load or write.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import com.telbelia.mobil.yolTarifiKonum
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Vardiyam: haftalık çizelge + mesai başlat/bitir + aktif devriye geçişi.
 */
class VardiyamActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRotaBinding
    /**
     * Face verifier tied to this activity; its dogrula callback hands the verification id,
     * possibly null, to mesaiBaslat.
     */
    private val yuz = YuzDogrulayici(this)
    /**
     * Last "mesai" object from the summary, set in goster; izinIste and the permission callback
     * pass it to SahaKonumServisi.guncelle.
     */
    private var mesai: JSONObject? = null
    /**
     * True while a start or end request runs; set before the coroutine is launched and cleared in
     * its finally block, so repeated taps are ignored.
     */
    private var islemde = false
    // The permissions are asked once per screen: each resume reloads, and a denial must not ask
    // again.
    private var izinSoruldu = false

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. The callback runs whether permissions were granted or denied.
     */
    private val izinler =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (!Konum.izinVar(this)) {
                mesaj(this, "Konum izni verilmedi: mesai konumunuz kaydedilemez.")
            }
            // The service is updated even after a denial, so it still matches the current mesai
            // state.
            SahaKonumServisi.guncelle(this, mesai)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores must be initialised before the cached summary is read below and before any
        // yukle runs.
        Prefs.init(this); SahaPrefs.init(this); SahaKuyruk.init(this)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        // yukle is passed as the screen's refresh callback.
        ekranKur(binding, "Vardiyam") { yukle() }
        binding.bos.text = "Önümüzdeki 7 gün için planlı vardiya yok."
        // Ağ gelene kadar önbellekten hızlı göster.
        SahaPrefs.ozet?.let { try { goster(JSONObject(it), true) } catch (_: Exception) {} }
    }

    /**
     * Reloads every time the screen returns to the foreground, for example after DevriyeActivity
     * or SosActivity closes.
     */
    override fun onResume() { super.onResume(); yukle() }

    /**
     * Collects only the missing permissions: both location permissions together, plus the
     * notification permission on Android 13 and later.
     */
    private fun izinIste() {
        val liste = ArrayList<String>()
        if (!Konum.izinVar(this)) {
            liste.add(Manifest.permission.ACCESS_FINE_LOCATION)
            liste.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !bildirimIzniVar(this))
            liste.add(Manifest.permission.POST_NOTIFICATIONS)
        // The dialog opens only if something is missing and has not been asked on this screen
        // instance; otherwise the location service is simply updated.
        if (liste.isNotEmpty() && !izinSoruldu) { izinSoruldu = true; izinler.launch(liste.toTypedArray()) }
        else SahaKonumServisi.guncelle(this, mesai)
    }

    /**
     * Pending queued writes are sent before the summary is fetched, so the fetched summary comes
     * after them. Send failures other than a lost session are ignored, so the summary still loads
     * offline.
     */
    private fun yukle() {
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    try { SahaKuyruk.gonder() } catch (e: Exception) {
                        // Oturum düştüyse hata yukarı gider, diğer gönderim hataları yutulur
                        if (SahaApi.oturumDustu(e)) throw e
                    }
                }
                val r = Api.get("saha_ozet")
                // The server time in milliseconds updates the stored clock offset; optLong gives 0
                // when the field is absent.
                SahaPrefs.saatFarkGuncelle(r.optLong("sunucu_ms"))
                // The raw response is cached for the next onCreate and for the offline fallback
                // below.
                SahaPrefs.ozet = r.toString()
                goster(r, false)
                // Konum takibi isteniyorsa izinleri iste, değilse servisi güncelle
                if (r.optJSONObject("mesai")?.optBoolean("konum_takip") == true) izinIste()
                else SahaKonumServisi.guncelle(this@VardiyamActivity, r.optJSONObject("mesai"))
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // When the session has ended, sahaOturumBitti handles it and nothing else is
                // shown.
                if (sahaOturumBitti(this@VardiyamActivity, e)) return@launch
                // A transient error with a cached summary only replaces the summary line with an
                // offline note; any other error shows a message.
                if (SahaApi.gecici(e) && SahaPrefs.ozet != null)
                    binding.ozet.text = "Çevrimdışı — son alınan bilgiler gösteriliyor."
                else mesaj(this@VardiyamActivity, hataMetni(e))
            } finally { binding.yenile.isRefreshing = false }
        }
    }

    /**
     * Rebuilds the whole list in a fixed order: summary line, shift card, open patrol, pending
     * queue card, then the day cards.
     */
    private fun goster(r: JSONObject, onbellek: Boolean) {
        mesai = r.optJSONObject("mesai")
        val pers = r.optJSONObject("personel")
        // Blank parts are dropped so no separator dangles: name "A B", empty role and onbellek
        // true give "A B  ·  son kayıt".
        binding.ozet.text = listOf(
            pers?.s("ad_soyad") ?: "", pers?.s("gorev") ?: "",
            if (onbellek) "son kayıt" else ""
        ).filter { it.isNotBlank() }.joinToString("  ·  ")

        // Clearing is required because goster runs on the cached data and again on each network
        // load.
        binding.liste.removeAllViews()
        binding.liste.addView(mesaiKarti(mesai))

        val dev = r.optJSONObject("aktif_devriye")
        if (dev != null) binding.liste.addView(devriyeKarti(dev))

        // The pending count comes from the local queue, not from the server response.
        val bekleyen = SahaKuyruk.bekleyen()
        if (bekleyen > 0) {
            binding.liste.addView(beyazKart().apply {
                addView(yazi("Gönderilmeyi bekleyen işlem: $bekleyen", 15f, SAHA_TURUNCU, kalin = true))
                // A blank last error becomes null, so the "Son durum" line is left out.
                val son = SahaKuyruk.sonHata.ifBlank { null }
                addView(yazi("İnternet gelince kendiliğinden gönderilir." +
                    (if (son != null) "\nSon durum: $son" else ""), 12f, SAHA_GRI, ust = 2))
                // Resending goes through yukle, which flushes the queue before reloading.
                addView(dugmeSatiri(kucukDugme("Şimdi gönder", true) { yukle() }))
            })
        }

        val gunler = r.optJSONArray("gunler")?.nesneler().orEmpty()
        if (gunler.isNotEmpty()) binding.liste.addView(bolumBaslik("Vardiya çizelgem"))
        var vardiyaVar = false
        gunler.forEach { g ->
            binding.liste.addView(gunKarti(g))
            // Only days with a non-empty vardiyalar array count; a day that has only a leave or a
            // holiday keeps the empty message visible.
            if ((g.optJSONArray("vardiyalar")?.length() ?: 0) > 0) vardiyaVar = true
        }
        binding.bos.visibility = if (vardiyaVar) View.GONE else View.VISIBLE
    }

    // ── Mesai kartı ──────────────────────────────────────────────────────────

    private fun mesaiKarti(m: JSONObject?): View {
        // m may be null; the card then reads "Mesai dışı" and offers the start button.
        val kart = beyazKart(6)
        // "mesaide" (status) and the nested "mesai" (an open record) are read separately, so the
        // status can be on, for example from a plan or a patrol, while the start button is still
        // shown.
        val acik = m?.optBoolean("mesaide") == true
        val aktifMesai = m?.optJSONObject("mesai")
        val kaynak = when (m?.s("kaynak")) {
            "plan" -> "planlı vardiya saatinde"
            "mesai" -> "uygulamadan başlatıldı"
            "devriye" -> "devriye sürüyor"
            else -> ""
        }
        kart.addView(yazi("Mesai durumu", 16f, SAHA_LACIVERT, kalin = true))
        kart.addView(yazi(
            if (acik) "● Mesaidesiniz" + (if (kaynak.isNotEmpty()) " — $kaynak" else "")
            else "○ Mesai dışı",
            15f, if (acik) SAHA_YESIL else SAHA_GRI, kalin = true, ust = 6))
        if (aktifMesai != null) {
            kart.addView(yazi(
                "Başlangıç: ${aktifMesai.s("baslangic").trTarih()}" +
                    (if (aktifMesai.s("proje_ad").isNotBlank())
                        "  ·  ${aktifMesai.s("proje_ad")}" else ""),
                13f, SAHA_GRI, ust = 4))
        }
        // takeLast(5) keeps only the last five characters of each formatted plan time.
        m?.optJSONObject("plan")?.let { p ->
            kart.addView(yazi("Plan: " + listOf(p.s("proje_ad"), p.s("vardiya"))
                .filter { it.isNotBlank() }.joinToString(" · ") +
                "  " + p.s("baslangic").trTarih().takeLast(5) +
                "–" + p.s("bitis").trTarih().takeLast(5), 13f, SAHA_GRI, ust = 4))
        }
        // The permission line appears only when the server asks for location tracking; it turns
        // red when permission is missing.
        if (m?.optBoolean("konum_takip") == true) {
            kart.addView(yazi(if (Konum.izinVar(this))
                "📍 Mesai süresince konumunuz yöneticinizle paylaşılır."
                else "⚠ Konum izni yok — ayarlardan izin verin.", 12f,
                if (Konum.izinVar(this)) SAHA_GRI else SAHA_KIRMIZI, ust = 6))
        }
        val dugmeler = ArrayList<View>()
        // The button depends on whether an open record exists, not on the status flag.
        if (aktifMesai == null)
            dugmeler.add(kucukDugme("Mesaiyi başlat", true) { mesaiBasla() })
        else
            dugmeler.add(kucukDugme("Mesaiyi bitir", true) { mesaiBitir() })
        dugmeler.add(kucukDugme("SOS", false) {
            startActivity(Intent(this, SosActivity::class.java))
        })
        kart.addView(dugmeSatiri(*dugmeler.toTypedArray()))
        return kart
    }

    private fun devriyeKarti(d: JSONObject): View {
        val kart = beyazKart()
        kart.addView(yazi("Açık devriye", 16f, SAHA_LACIVERT, kalin = true))
        // Missing counts show as 0 because optInt defaults to 0.
        kart.addView(yazi("${d.s("proje_ad")}  ·  " +
            "${d.optInt("okunan")} / ${d.optInt("toplam")} nokta  ·  " +
            d.s("baslangic").trTarih().takeLast(5),
            13f, SAHA_GRI, ust = 4))
        kart.addView(dugmeSatiri(kucukDugme("Devriyeye dön", true) {
            startActivity(Intent(this, DevriyeActivity::class.java))
        }))
        return kart
    }

    private fun gunKarti(g: JSONObject): View {
        val kart = beyazKart(8)
        // Compares the server date with the device's local date; Locale.US keeps the digits ASCII
        // so the strings match. The device clock is used here, not the stored offset.
        val bugun = g.s("tarih") ==
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        kart.addView(yazi("${if (bugun) "Bugün · " else ""}${g.s("gun")}" +
            "  ${g.s("tarih").trTarih()}", 15f,
            if (bugun) SAHA_MAVI else SAHA_LACIVERT, kalin = true))

        // A leave still waiting for approval gets "(onay bekliyor)" after its name.
        g.optJSONObject("izin")?.let { iz ->
            kart.addView(rozetGorunum("${iz.s("ad")}" +
                if (iz.s("durum") == "bekliyor") " (onay bekliyor)" else "", SAHA_MOR))
        }
        g.optJSONObject("tatil")?.let { t ->
            kart.addView(rozetGorunum(t.s("ad").ifBlank { "Resmi tatil" }, SAHA_TURUNCU))
        }

        val v = g.optJSONArray("vardiyalar")?.nesneler().orEmpty()
        // "Vardiya yok" is suppressed when the day has a leave, but a holiday alone still shows
        // it.
        if (v.isEmpty() && g.optJSONObject("izin") == null) {
            kart.addView(yazi("Vardiya yok", 13f, SAHA_GRI, ust = 4))
        }
        v.forEach { x ->
            val r = renk(x.s("renk"), SAHA_MAVI)
            // Each entry is shown as one of three kinds, checked in order: weekly rest, leave
            // entry, or working shift.
            if (x.optBoolean("hafta_tatili")) {
                kart.addView(yazi(x.s("proje_ad") + " — hafta tatili", 13f,
                    SAHA_GRI, ust = 6))
                return@forEach
            }
            if (x.s("izin_kod").isNotBlank()) {
                // The label falls back from izin_ad to vardiya_ad to "İzin" when the earlier ones
                // are blank.
                val ad = x.s("izin_ad").ifBlank { x.s("vardiya_ad") }
                    .ifBlank { "İzin" }
                kart.addView(rozetGorunum("$ad  ·  ${x.s("proje_ad")}", r))
                return@forEach
            }
            // Example: code "A", name "Sabah", 08:00 to 16:00 with gece true gives "[A] Sabah
            // 08:00–16:00 (ertesi gün)".
            kart.addView(yazi((if (x.s("vardiya_kod").isNotBlank())
                "[${x.s("vardiya_kod")}] " else "") +
                x.s("vardiya_ad") + "  ${x.s("baslangic")}–" +
                x.s("bitis") + (if (x.optBoolean("gece")) " (ertesi gün)" else ""),
                15f, r, kalin = true, ust = 6))
            kart.addView(yazi(x.s("proje_ad") +
                (if (x.optInt("mola_dk") > 0) "  ·  mola ${x.optInt("mola_dk")} dk" else "") +
                (if (x.optBoolean("joker")) "  ·  joker" else ""), 13f, SAHA_GRI, ust = 2))
            if (x.s("aciklama").isNotBlank())
                kart.addView(yazi(x.s("aciklama"), 12f, SAHA_GRI, ust = 2))
            // The directions button appears when there is an address or a latitude; missing
            // coordinates are passed as empty strings.
            if (x.s("adres").isNotBlank() || !x.isNull("enlem")) {
                kart.addView(dugmeSatiri(kucukDugme("Yol tarifi", false) {
                    yolTarifiKonum(this,
                        if (x.isNull("enlem")) "" else x.optDouble("enlem").toString(),
                        if (!x.isNull("boylam")) x.optDouble("boylam").toString() else "",
                        x.s("adres"))
                }))
            }
        }
        return kart
    }

    private fun rozetGorunum(t: String, r: Int): TextView =
        TextView(this).also {
            rozet(it, t, r)
            // The 6 dp top margin is converted to pixels: at density 2.0 it becomes 12 px.
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (6 * resources.displayMetrics.density).toInt() }
        }

    // ── Mesai başlat / bitir ─────────────────────────────────────────────────

    /** Tek seferlik konumu bekler. */
    private suspend fun konumBekle(): Location? = suspendCancellableCoroutine { k ->
        Konum.al(this) { if (k.isActive) k.resume(it) }
    }

    /**
     * Mesai başlatma: konum izni yoksa önce izin istenir, varsa yüz
     * doğrulamasından sonra mesai başlatılır.
     */
    private fun mesaiBasla() {
        // Ignored while a start or end request is still running.
        if (islemde) return
        // Without location permission it only asks for it and returns; the user has to tap again
        // after granting.
        if (!Konum.izinVar(this)) { izinIste(); return }
        yuz.dogrula("mesai") { yuzId -> mesaiBaslat(yuzId) }
    }

    private fun mesaiBaslat(yuzId: String?) {
        // Checked again because the face verification callback arrives later, after other taps may
        // have started a request.
        if (islemde) return
        islemde = true; binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                // The fix may be null; konumAlanlari receives it as is.
                val loc = konumBekle()
                // Copied into a mutable map so the verification id can be added.
                val alanlar = HashMap<String, String>(SahaApi.konumAlanlari(loc))
                if (yuzId != null) alanlar["yuz_dogrulama_id"] = yuzId
                val cikti = SahaApi.yaz(this@VardiyamActivity, "mesai_basla", alanlar)
                if (cikti == null) { // çevrimdışı: istek kuyruğa alındı
                    mesaj(this@VardiyamActivity,
                        "İnternet yok: mesai başlangıcı kaydedildi, bağlantı gelince gönderilecek.")
                    // Offline, the server's mesai object is not available, so tracking is switched
                    // on locally and the service is started directly.
                    SahaPrefs.konumTakip = true
                    SahaKonumServisi.baslat(this@VardiyamActivity)
                } else {
                    mesaj(this@VardiyamActivity,
                        if (cikti.optBoolean("zaten_acik")) "Mesainiz zaten açık."
                        else "Mesai başladı: ${cikti.s("baslangic").trTarih().takeLast(5)}" +
                            (if (cikti.isNull("projeye_uzaklik_m")) ""
                            else "  ·  projeye ${cikti.optInt("projeye_uzaklik_m")} m") +
                            puantajMetni(cikti.s("puantaj")))
                    SahaKonumServisi.guncelle(this@VardiyamActivity, cikti.optJSONObject("mesai"))
                }
                // Reloads so the card switches to the end-shift button.
                yukle()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                if (sahaOturumBitti(this@VardiyamActivity, e)) return@launch
                // When the server requires face verification, the retry starts again from
                // mesaiBasla, so both permission and verification are checked again.
                if (SahaApi.kod(e) == "yuz_dogrulama_gerekli") {
                    yuzTekrar("Mesaiye başlamak için yüz doğrulaması gerekiyor.") { mesaiBasla() }
                    return@launch
                }
                mesaj(this@VardiyamActivity, hataMetni(e))
            } finally { islemde = false; binding.yenile.isRefreshing = false }
        }
    }

    /** Yüz doğrulaması gerektiğinde tekrar denemeyi sorar. */
    private fun yuzTekrar(metin: String, tekrar: () -> Unit) {
        // "Vazgeç" has no listener and only closes the dialog.
        MaterialAlertDialogBuilder(this)
            .setTitle("Yüz doğrulama")
            .setMessage(metin)
            .setPositiveButton("Tekrar dene") { _, _ -> tekrar() }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    /**
     * Asks for confirmation first; islemde is set only once the user confirms.
     */
    private fun mesaiBitir() {
        if (islemde) return
        MaterialAlertDialogBuilder(this)
            .setTitle("Mesai bitirilsin mi?")
            .setMessage("Çıkış saatiniz şimdi olarak kaydedilir. Planlı vardiya saatinin dışında konum paylaşımı durur.")
            .setPositiveButton("Mesaiyi bitir") { _, _ ->
                islemde = true; binding.yenile.isRefreshing = true
                lifecycleScope.launch {
                    try {
                        val loc = konumBekle()
                        val cikti = SahaApi.yaz(this@VardiyamActivity, "mesai_bitir",
                            SahaApi.konumAlanlari(loc))
                        if (cikti == null) {
                            mesaj(this@VardiyamActivity,
                                "İnternet yok: mesai bitişi kaydedildi, bağlantı gelince gönderilecek.")
                            // Açık devriye yoksa konum takibini durdur
                            if (SahaPrefs.devriye.isNullOrBlank()) {
                                SahaPrefs.konumTakip = false
                                SahaKonumServisi.durdur(this@VardiyamActivity)
                            }
                        } else {
                            mesaj(this@VardiyamActivity,
                                "Mesai bitti — süre ${cikti.optInt("sure_dk").dkMetin()}" +
                                    puantajMetni(cikti.s("puantaj")))
                            // Online, the location service follows the server's updated mesai
                            // object.
                            SahaKonumServisi.guncelle(this@VardiyamActivity, cikti.optJSONObject("mesai"))
                        }
                        yukle()
                    } catch (e: CancellationException) { throw e
                    } catch (e: Exception) {
                        if (sahaOturumBitti(this@VardiyamActivity, e)) return@launch
                        // "mesai_yok" reloads so the card shows the off-shift state; the error
                        // message is still shown.
                        if (SahaApi.kod(e) == "mesai_yok") yukle()
                        mesaj(this@VardiyamActivity, hataMetni(e))
                    } finally { islemde = false; binding.yenile.isRefreshing = false }
                }
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    /**
     * Suffix added to start and end messages; unknown or empty values add nothing, and both exit
     * values give the same text.
     */
    private fun puantajMetni(p: String): String = when (p) {
        "cikis_yazildi" -> "  ·  puantaja çıkış yazıldı"
        "onay_bekliyor" -> "  ·  puantaj yönetici onayında"
        "giris_yazildi" -> "  ·  puantaja giriş yazıldı"
        "cikis_yazildi_hesapsiz" -> "  ·  puantaja çıkış yazıldı"
        "donem_kilitli" -> "  ·  puantaj dönemi kilitli"
        else -> ""
    }

    companion object {
        /**
         * Badge colour for leave entries in the day cards.
         */
        val SAHA_MOR = Color.parseColor("#7C3AED")
    }
}
