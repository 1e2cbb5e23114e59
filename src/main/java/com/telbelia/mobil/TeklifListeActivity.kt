/*
 * Lists quotes from the server, filtered by a single-select chip row whose value lives in filtre
 * and starts from the "filtre" intent extra, or "tum" when there is none. Chip clicks, onResume
 * and the callback passed to ekranKur all call yukle, which requests page 1 for the current filter
 * and rebuilds only the kutu container, so the chip card above it stays in place. Each record
 * becomes a card through satir, and the "Yeni teklif" button or a "yeni" extra on first creation
 * opens TeklifActivity.
 */
package com.telbelia.mobil

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** Teklifler: süzgece göre liste (ör. "taslak"); "Yeni teklif" TeklifActivity'yi açar. */
class TeklifListeActivity : AppCompatActivity() {
    private lateinit var b: ActivityRotaBinding
    private lateinit var kutu: LinearLayout
    /**
     * Filter code sent to the server: tum, taslak or gonderildi from the chips, or any string the
     * caller put in the extra.
     */
    private var filtre = "tum"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(b, "Teklifler") { yukle() }
        filtre = intent.getStringExtra("filtre") ?: "tum"
        val ust = beyazKart(this, 6)
        val g = ChipGroup(this).apply { isSingleSelection = true; isSelectionRequired = true }
        for ((kod, ad) in listOf("tum" to "Tümü", "taslak" to "Taslak", "gonderildi" to "Gönderilen")) {
            g.addView(Chip(this).apply {
                // A chip starts checked only when its code equals filtre, so an extra value
                // outside the three codes leaves no chip checked, even with isSelectionRequired
                // set.
                id = View.generateViewId(); text = ad; isCheckable = true; isChecked = kod == filtre
                setOnClickListener { filtre = kod; yukle() }
            })
        }
        ust.addView(g)
        ust.addView(dugmeSatiri(this, kucukDugme(this, "Yeni teklif", true) { yeni() }))
        b.liste.addView(ust)
        kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        b.liste.addView(kutu)
        // Checking savedInstanceState keeps a recreation, such as a rotation, from opening the
        // new-quote screen a second time.
        if (savedInstanceState == null && intent.getBooleanExtra("yeni", false)) yeni()
    }

    override fun onResume() {
        super.onResume()
        yukle()
    }

    private fun yeni() = startActivity(Intent(this, TeklifActivity::class.java))

    private fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("teklifler", mapOf("f" to filtre, "sayfa" to "1"))
                val l = r.getJSONArray("kayitlar")
                b.ozet.text = "${l.length()} teklif"
                // Rows are cleared only after the request succeeds, so on failure the previous
                // list stays on screen.
                kutu.removeAllViews()
                if (l.length() == 0) kutu.addView(yazi("Teklif yok.", 13f, Color.parseColor("#5B6B86"), ust = 10))
                for (i in 0 until l.length()) kutu.addView(satir(l.getJSONObject(i)))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (!oturumBitti(this@TeklifListeActivity, e)) mesaj(this@TeklifListeActivity, hataMetni(e)) }
            finally { b.yenile.isRefreshing = false }
        }
    }

    private fun satir(x: JSONObject): View {
        val k = beyazKart(this, 10)
        k.addView(yazi("${x.s("no")} · ${x.s("cari")}", 14f, Color.parseColor("#0B1B3F"), true))
        if (x.s("konu").isNotBlank()) k.addView(yazi(x.s("konu"), 13f, Color.parseColor("#3B4A66")))
        k.addView(yazi("${x.s("tarih")} · ${x.s("tutar")}", 12f, Color.parseColor("#5B6B86")))
        // The status badge is built from the record's durum and renk fields.
        k.addView(TextView(this).also { rozet(it, x.s("durum"), renk(x.s("renk"))) })
        // Bağlantı, müşteriye iletilmek üzere paylaşılır.
        if (x.s("link").isNotBlank()) k.setOnClickListener { paylas(this, x.s("link")) }
        return k
    }
}
