/*
 * Builds the audit start screen from the denetim_proje response and starts an audit with
 * denetim_basla. yukle stores the response in baslatVeri and calls ciz. ciz clears binding.liste
 * and rebuilds every card from the current state, so each change (data loaded, location result,
 * shift picked) simply calls it again. konumAl updates konum and konumDurum through the Konum.al
 * callback. The start button runs baslatSor, which validates, then baslat, which posts the request
 * and hands the returned id to formAc.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi
import com.telbelia.mobil.databinding.ActivityRotaBinding
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Denetim başlatma ekranı: proje + konum + şablon + denetlenen vardiya ön seçimi.
 * Başlatınca denetim_basla çağrılır; başarıda yanıttaki denetim_id ile formu açar.
 */
class DenetimBaslatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRotaBinding
    /**
     * Project id from the "proje_id" extra; it is 0 when the extra is missing.
     */
    private var pid = 0
    private var baslatVeri: JSONObject? = null
    private var konum: Location? = null
    /**
     * The location card branches on this value. "alindi" is only set together with a non-null
     * konum, which the konum!! in ciz relies on.
     */
    private var konumDurum = "bekliyor" // bekliyor / alindi / yok
    /**
     * null means nothing is chosen yet, 0 means only project-specific questions, and a positive
     * value is a template id.
     */
    private var sablon: Int? = null
    /**
     * 0 means no shift; it is sent as vardiya_id "0".
     */
    private var vardiya: Int = 0
    /**
     * True while a denetim_basla request is running; baslat returns immediately while it is set.
     */
    private var islemde = false

    /**
     * The grant result is ignored, so konumAl runs whatever the user answers and the card leaves
     * "bekliyor" once Konum.al calls back.
     */
    private val izinler = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ -> konumAl() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        Kuyruk.init(this)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(binding, "Denetim başlat") { yukle() }
        pid = intent.getIntExtra("proje_id", 0)
        binding.ozet.text = intent.getStringExtra("ad") ?: ""
        yukle()
        if (!Konum.izinVar(this)) izinler.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) else konumAl()
    }

    private fun konumAl() {
        // Redrawing first shows the waiting text and hides the refresh button until the callback
        // arrives.
        konumDurum = "bekliyor"
        ciz()
        Konum.al(this) { l ->
            konum = l
            konumDurum = if (l != null) "alindi" else "yok"
            ciz()
        }
    }

    private fun yukle() {
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("denetim_proje", mapOf("proje_id" to pid.toString()))
                baslatVeri = r
                // Only fills sablon when it is still null, so a choice the user made survives a
                // reload. With varsayilan_sablon 5 it becomes 5; with a null default and ozel_soru
                // 3 it becomes 0; with a null default and ozel_soru 0 it stays null and the user
                // must pick.
                if (sablon == null) sablon = if (r.isNull("varsayilan_sablon")) if (r.optInt("ozel_soru") > 0) 0 else null else r.optInt("varsayilan_sablon")
                // Each load replaces any shift the user picked with the server's current one.
                vardiya = if (r.isNull("simdiki_vardiya")) 0 else r.optInt("simdiki_vardiya")
                ciz()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not shown as a load error.
                throw e
            } catch (e: Exception) {
                // When oturumBitti handles the error nothing else is shown, but finally still
                // stops the refresh indicator.
                if (oturumBitti(this@DenetimBaslatActivity, e)) return@launch
                mesaj(this@DenetimBaslatActivity, if (e is IOException) "Denetim başlatmak için internet gerekir." else hataMetni(e))
                binding.bos.isVisible = true
                binding.bos.text = hataMetni(e)
            } finally {
                binding.yenile.isRefreshing = false
            }
        }
    }

    private fun ciz() {
        // Nothing is drawn until the first successful load, even if a location result arrives
        // earlier.
        val r = baslatVeri ?: return
        val pr = r.optJSONObject("proje") ?: JSONObject()
        binding.bos.isVisible = false
        binding.liste.removeAllViews()
        // proje kartı
        binding.liste.addView(beyazKart(6).apply {
            addView(yazi(s(pr, "ad"), 16f, kalin = true))
            if (s(pr, "kod").isNotBlank()) addView(yazi(s(pr, "kod"), 12.5f, SAHA_GRI, ust = 2))
            if (r.optInt("ozel_soru") > 0) addView(yazi("+${r.optInt("ozel_soru")} projeye özel soru eklenecek", 13f, Color.parseColor("#0891B2"), true, 6))
        })
        // devriye turu durumu
        r.optJSONObject("tur")?.let { t ->
            binding.liste.addView(beyazKart(10).apply {
                addView(yazi("Devriye turu ${s(t, "no")}", 15f, SAHA_MAVI, true))
                addView(yazi("Bu denetim turun ${t.optInt("sonraki_sira")}. ziyareti olarak kaydedilecek.", 13f, SAHA_GRI, ust = 2))
            })
        } ?: if (r.optBoolean("tur_zorunlu")) {
            // Reached only when the response has no tur object; tur_zorunlu then replaces the tour
            // info with a shortcut to TurActivity.
            binding.liste.addView(beyazKart(10).apply {
                addView(yazi("Önce devriye turuna çıkın", 15f, SAHA_TURUNCU, true))
                addView(dugmeSatiri(kucukDugme("Devriye turu", true) { startActivity(Intent(this@DenetimBaslatActivity, TurActivity::class.java)) }))
            })
        } else Unit
        // yarım taslak devamı
        r.optJSONObject("taslak")?.let { t ->
            binding.liste.addView(beyazKart(10).apply {
                addView(yazi("Yarım kalan denetiminiz var", 15f, SAHA_TURUNCU, true))
                addView(yazi("${s(t, "no")} · ${trTarih(s(t, "baslangic"))}", 13f, SAHA_GRI, ust = 2))
                // Opens the existing draft by id, without posting denetim_basla.
                addView(dugmeSatiri(kucukDugme("Devam et", true) { formAc(t.optInt("id")) }))
            })
        }
        // şablon seçimi
        binding.liste.addView(bolumBaslik("DENETİM FORMU"))
        binding.liste.addView(beyazKart(6).apply {
            val rg = RadioGroup(this@DenetimBaslatActivity)
            // Example: sablonlar [{id 4, ad "A", soru 12}] with ozel_soru 3 gives (4, "A  (12
            // soru)") and (0, "Yalnız projeye özel sorular  (3 soru)"), and id 0 matches the
            // sablon value set in yukle.
            val secen = r.optJSONArray("sablonlar")?.nesneler().orEmpty().map { it.optInt("id") to (s(it, "ad") + "  (${it.optInt("soru")} soru)") } +
                    if (r.optInt("ozel_soru") > 0) listOf(0 to "Yalnız projeye özel sorular  (${r.optInt("ozel_soru")} soru)") else emptyList()
            secen.forEach { (id, ad) ->
                rg.addView(RadioButton(this@DenetimBaslatActivity).apply { this.id = View.generateViewId(); text = ad; textSize = 15f; isChecked = sablon == id
                    setPadding(8.dp, 10.dp, 0, 10.dp)
                    // Only updates sablon; no redraw is needed since the group already shows the
                    // check.
                    setOnCheckedChangeListener { _, c -> if (c) sablon = id }
                })
            }
            addView(rg)
        })
        // denetlenen vardiya
        r.optJSONArray("vardiyalar")?.nesneler().orEmpty().takeIf { it.isNotEmpty() }?.let { vl ->
            binding.liste.addView(bolumBaslik("DENETLENEN VARDİYA"))
            binding.liste.addView(beyazKart(6).apply {
                // sec is null when vardiya is 0 or not in the list, which shows "—".
                val sec = vl.firstOrNull { it.optInt("id") == vardiya }
                addView(yazi(sec?.let { s(it, "ad") + if (it.optBoolean("simdi")) " · şu an" else "" } ?: "—", 15f, kalin = true))
                addView(dugmeSatiri(kucukDugme("Değiştir", false) {
                    val adlar = listOf("—") + vl.map { s(it, "ad") + (if (it.optBoolean("simdi")) " · şu an" else "") }
                    // adlar has "—" at index 0, so indices are shifted by one: i = 2 picks vl[1],
                    // and i = 0 clears the shift.
                    secenekSec("Vardiya", adlar) { i -> vardiya = if (i == 0) 0 else vl[i - 1].optInt("id"); ciz() }
                }))
            })
        }
        // konum satırı
        binding.liste.addView(bolumBaslik("KONUM"))
        binding.liste.addView(beyazKart(6).apply {
            when (konumDurum) {
                "bekliyor" -> addView(yazi("Konumunuz alınıyor…", 14f, SAHA_GRI))
                "yok" -> {
                    addView(yazi("Konum alınamadı", 15f, SAHA_TURUNCU, true))
                    addView(yazi(if (r.optBoolean("konum_zorunlu")) "Firmanız konumsuz denetime izin vermiyor. GPS'i açıp tekrar deneyin." else "Denetim konumsuz kaydedilir. GPS'i açıp tekrar deneyebilirsiniz.", 13f, SAHA_GRI, ust = 2))
                }
                else -> {
                    // Safe to unwrap because this branch only runs with konumDurum "alindi".
                    val l = konum!!
                    addView(yazi("Konum alındı (±${l.accuracy.toInt()} m)", 15f, SAHA_YESIL, true))
                    if (pr.optBoolean("konumlu") && !pr.isNull("enlem")) {
                        val d = FloatArray(1); Location.distanceBetween(l.latitude, l.longitude, pr.optDouble("enlem"), pr.optDouble("boylam"), d)
                        // The GPS accuracy, capped at 150 m, is subtracted before comparing with
                        // the radius (300 m when absent). Example: distance 420 with accuracy 200
                        // gives 420 − 150 = 270 ≤ 300, so inside.
                        val m = d[0].toInt(); val icinde = m - minOf(l.accuracy.toInt(), 150) <= pr.optInt("alan_yaricap", 300)
                        // 850 prints "850 m"; 2340 prints "2,3 km" because the Turkish locale uses
                        // a comma.
                        val ms = if (m < 1000) "$m m" else "%.1f km".format(Locale("tr"), m / 1000.0)
                        // alan_kural only changes this label; baslatSor does not check the area
                        // itself.
                        addView(yazi("Projeye uzaklık $ms · ${if (icinde) "sahadasınız" else if (s(r, "alan_kural") == "engelle") "alan dışı — başlatılamaz" else "alan dışı olarak işaretlenir"}", 13.5f, if (icinde) SAHA_YESIL else SAHA_KIRMIZI, true, 4))
                    }
                }
            }
            // Hidden while waiting so a new request cannot be started before the current callback.
            if (konumDurum != "bekliyor") addView(dugmeSatiri(kucukDugme("Konumu yenile", false) { konumAl() }))
        })
        // buton
        val t = r.optJSONObject("taslak")
        binding.liste.addView(MaterialButton(this).apply {
            // isEnabled only reflects islemde as of the last ciz; repeated taps during a request
            // are stopped by the check in baslat.
            text = if (t != null) "Yeni denetim başlat" else "Denetimi başlat"; textSize = 16f; isAllCaps = false; cornerRadius = 16.dp; isEnabled = !islemde
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 56.dp).apply { topMargin = 18.dp }
            setOnClickListener { baslatSor() }
        })
        binding.liste.addView(yazi("Başlayınca ilgili yöneticilere bildirim gider. Konum, denetimin sahada yapıldığını doğrulamak için kaydedilir.", 12f, SAHA_GRI, ust = 8))
    }

    private fun baslatSor() {
        val r = baslatVeri ?: return
        // Validation order: a form must be chosen first, then location is required only when
        // konum_zorunlu is true.
        if (sablon == null) return mesaj(this, "Denetim formu seçin.")
        if (konum == null && r.optBoolean("konum_zorunlu")) return mesaj(this, "Konum alınamadı. GPS'i açıp tekrar deneyin.")
        // With an open draft the user must confirm, and yeni=1 tells the server to start a new
        // audit anyway.
        if (r.optJSONObject("taslak") != null) {
            MaterialAlertDialogBuilder(this).setTitle("Yeni denetim")
                .setMessage("Yarım kalan denetim açık kalacak. Yeni denetim başlatılsın mı?")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Başlat") { _, _ -> baslat(true) }.show()
        } else baslat(false)
    }

    private fun baslat(yeni: Boolean) {
        if (islemde) return
        islemde = true
        binding.yenile.isRefreshing = true
        // sablon is non-null after baslatSor, so the 0 fallback only applies if baslat is reached
        // another way. A fresh uuid is generated on each call.
        val p = mutableMapOf("proje_id" to pid.toString(), "sablon_id" to (sablon ?: 0).toString(),
            "uuid" to SahaApi.uuid(), "yeni" to if (yeni) "1" else "0", "vardiya_id" to vardiya.toString())
        // Locale.US keeps a dot as the decimal separator whatever the device locale is; location
        // fields are omitted entirely when konum is null.
        konum?.let { p["lat"] = "%.7f".format(Locale.US, it.latitude); p["lng"] = "%.7f".format(Locale.US, it.longitude); p["acc"] = it.accuracy.toInt().toString() }
        lifecycleScope.launch {
            try {
                val r = Api.post("denetim_basla", p)
                val u = s(r, "uyari")
                if (u.isNotBlank()) mesaj(this@DenetimBaslatActivity, u)
                formAc(r.optInt("denetim_id"))
                // Finishing after starting the form keeps this screen off the back stack, even
                // when formAc opened nothing.
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (oturumBitti(this@DenetimBaslatActivity, e)) return@launch
                // The error code comes from ApiHata's veri "kod"; any other exception gives "" and
                // falls to the generic message.
                val k = (e as? ApiHata)?.veri?.let { s(it, "kod") } ?: ""
                when (k) {
                    "tur_gerekli" -> MaterialAlertDialogBuilder(this@DenetimBaslatActivity).setTitle("Devriye turu gerekli")
                        .setMessage(e.message).setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Tura çık") { _, _ -> startActivity(Intent(this@DenetimBaslatActivity, TurActivity::class.java)) }.show()
                    "alan_disi" -> MaterialAlertDialogBuilder(this@DenetimBaslatActivity).setTitle("Proje alanının dışındasınız")
                        .setMessage(e.message).setPositiveButton("Tamam", null).show()
                    else -> mesaj(this@DenetimBaslatActivity, if (e is IOException) "Denetim başlatmak için internet gerekir. Bağlantı gelince tekrar deneyin." else hataMetni(e))
                }
            } finally {
                // Reset in finally so a failed request does not leave the screen blocked.
                islemde = false
                binding.yenile.isRefreshing = false
            }
        }
    }

    private fun formAc(id: Int) {
        // Ids ≤ 0 open nothing; for example, a response without denetim_id gives optInt 0.
        if (id > 0) startActivity(Intent(this, DenetimFormActivity::class.java).putExtra("id", id))
    }
}
