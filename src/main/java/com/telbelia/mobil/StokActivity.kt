/*
 * Builds a read-only stock lookup screen where both typing and barcode scanning feed one query
 * routine, sorgu, which runs on lifecycleScope and rebuilds the result list. Typed text is
 * debounced, while a scanned code is queried at once. Each new query cancels the job kept in
 * searchJob, so at most one search is in flight. Each returned record is turned by kart into a
 * card with per-depot stock, per-option stock, shelf and prices.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Stok sorgulama: barkod okutma veya isim/kod/barkod yazarak stok miktarı,
 * depo dağılımı, raf ve fiyat öğrenme. Yalnızca gösterir; stok değiştirilmez.
 */
class StokActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRotaBinding
    private lateinit var ara: TextInputEditText
    private lateinit var sonuc: LinearLayout
    /**
     * Holds the running query coroutine so the next sorgu call can cancel it; it stays null until
     * a query of two or more characters starts.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(binding, "Stok sorgula")
        binding.ozet.text = "Barkodu okutun ya da ürün adı / kodu yazın."

        val k = beyazKart(this, 6)
        val (aKutu, aGiris) = girisAlani("Ürün adı, kod veya barkod")
        ara = aGiris
        k.addView(aKutu)
        k.addView(dugmeSatiri(this, kucukDugme(this, "Barkod okut", true) {
            tara { kod ->
                ara.setText(kod)
                // setText already fires the watcher, which starts a debounced query; this direct
                // call cancels that one and queries the code without the 400 ms wait.
                sorgu(kod, til = false)
            }
        }))
        binding.liste.addView(k)

        sonuc = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        binding.liste.addView(sonuc)

        ara.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty string, which sorgu treats as too short and
                // clears the results.
                sorgu(s?.toString()?.trim().orEmpty(), til = true)
            }
        })

        // Lets the caller open the scanner on launch through a "tara" extra, following the same
        // path as the button.
        if (intent.getBooleanExtra("tara", false)) {
            tara { kod -> ara.setText(kod); sorgu(kod, til = false) }
        }
    }

    private fun sorgu(q: String, til: Boolean) {
        searchJob?.cancel()
        // A one-character query such as "a" only clears the list. The earlier job is already
        // cancelled, so a late response cannot repaint old results.
        if (q.length < 2) {
            sonuc.removeAllViews()
            return
        }
        searchJob = lifecycleScope.launch {
            try {
                // Yazarken her tuşta istek atmamak için kısa bekleme
                if (til) delay(400)
                val resp = Api.get("stok_sorgu", mapOf("q" to q))
                val l = resp.getJSONArray("kayitlar")
                // Old results stay on screen during the debounce and the request, and are replaced
                // only once a response arrives.
                sonuc.removeAllViews()
                if (l.length() == 0) {
                    val k = beyazKart(this@StokActivity, 10)
                    k.addView(yazi("Ürün bulunamadı: $q", 14f, Color.parseColor("#5B6B86")))
                    sonuc.addView(k)
                }
                for (i in 0 until l.length()) sonuc.addView(kart(l.getJSONObject(i)))
            } catch (e: CancellationException) {
                // Rethrowing lets a superseded query end quietly instead of reaching the generic
                // handler and showing an error message.
                throw e
            } catch (e: Exception) {
                // The exception goes to oturumBitti first, and a message is shown only when that
                // returns false.
                if (!oturumBitti(this@StokActivity, e)) mesaj(this@StokActivity, hataMetni(e))
            }
        }
    }

    private fun kart(x: JSONObject): LinearLayout {
        val k = beyazKart(this, 10)
        k.addView(yazi(x.s("ad"), 16f, Color.parseColor("#0B1B3F"), true))
        // Only non-blank fields are joined, so kod "A1", a blank barcode and marka "X" give "A1  ·
        // X".
        k.addView(yazi(listOf(x.s("kod"), x.s("barkod"), x.s("marka")).filter { it.isNotBlank() }.joinToString("  ·  "),
            12f, Color.parseColor("#5B6B86")))

        // Records flagged "hizmet" skip every stock line, but the price lines below are still
        // added.
        if (!x.optBoolean("hizmet")) {
            k.addView(yazi(
                "Toplam stok: ${x.s("toplam")}" + if (x.s("kritik").isNotBlank()) "  (kritik ${x.s("kritik")})" else "",
                15f, Color.parseColor("#2563EB"), true, 8))
            x.optJSONArray("depolar")?.let { deps ->
                for (i in 0 until deps.length()) {
                    val d = deps.getJSONObject(i)
                    k.addView(yazi("•  ${d.s("ad")}: ${d.s("miktar")}", 13f,
                        Color.parseColor("#3B4A66"), ust = 2))
                }
            }
            // Seçenek (varyant) bazında stok dağılımı
            if (Secenek.var_(x)) {
                k.addView(yazi("Seçenek stokları", 13f, Color.parseColor("#5B6B86"), true, 8))
                val st = x.optJSONObject("sec")?.optJSONObject("stok")
                // Missing "sec" or "stok" objects give an empty list. The blank key is left out
                // here because it is shown separately below.
                val anahtarlar = st?.keys()?.asSequence()?.filter { it.isNotBlank() }?.toList().orEmpty()
                if (anahtarlar.isEmpty()) k.addView(yazi("Seçenek bazında stok yok.", 12.5f,
                    Color.parseColor("#94A3B8"), ust = 2))
                // st is non-null here, since the keys came from it. The key equal to the record's
                // "secenek" is drawn bold in the highlight colour.
                anahtarlar.forEach { anahtar ->
                    k.addView(yazi(
                        "•  $anahtar: ${st!!.optString(anahtar)}",
                        13f,
                        if (anahtar == x.s("secenek")) Color.parseColor("#1F5EFF") else Color.parseColor("#3B4A66"),
                        anahtar == x.s("secenek"), 2))
                }
                // Boş anahtar: seçenek belirtilmeden girilen stok
                st?.optString("")?.takeIf { it.isNotBlank() && it != "0" }?.let {
                    // Stock entered without an option is shown only when it is non-blank and not
                    // "0".
                    k.addView(yazi("•  Seçeneksiz giriş: $it", 12.5f,
                        Color.parseColor("#94A3B8"), ust = 2))
                }
                if (x.s("secenek").isNotBlank()) {
                    k.addView(yazi("Okutulan barkod: ${x.s("secenek")}", 12.5f,
                        Color.parseColor("#1F5EFF"), ust = 4))
                }
            }
            if (x.s("raf").isNotBlank()) k.addView(bilgiSatiri(this, "Raf", x.s("raf")))
        } else {
            k.addView(yazi("Hizmet kartı (stok tutulmaz)", 13f, Color.parseColor("#5B6B86"), ust = 6))
        }

        if (x.s("fiyat").isNotBlank())
            // The VAT-inclusive price is appended to this line only. It is not checked for blank,
            // so it can appear empty inside the parentheses.
            k.addView(bilgiSatiri(this, "Satış fiyatı", "${x.s("fiyat")}  (KDV dahil ${x.s("fiyat_kdvli")})"))
        if (x.s("alis").isNotBlank()) k.addView(bilgiSatiri(this, "Alış fiyatı", x.s("alis")))
        return k
    }
}
