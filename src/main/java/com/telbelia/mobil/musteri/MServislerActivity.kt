package com.telbelia.mobil.musteri

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.renk
import com.telbelia.mobil.rozetDolu
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Müşteri — Servislerim */
class MServislerActivity : MTemel() {
    override val varsayilanBaslik = "Servislerim"
    private var filter = "tum"
    private var query = ""
    private var ust: LinearLayout? = null
    private var aramaIs: Job? = null

    override suspend fun getir(s: Int) {
        val r = Api.get("servisler", mapOf("f" to filter, "q" to query, "sayfa" to "$s"))
        devami = r.optBoolean("devami")
        // Only page 1 clears the list and re-adds the header; later pages append rows.
        if (s == 1) {
            b.liste.removeAllViews()
            val sy = r.optJSONObject("sayilar")
            b.ozet.text = "Toplam ${sy?.optInt("tum") ?: 0} kayıt · ${sy?.optInt("acik") ?: 0} serviste"
            b.liste.addView(ustKisim(sy))
        }
        val l = r.optJSONArray("kayitlar")
        if (l != null) for (i in 0 until l.length()) b.liste.addView(satir(l.getJSONObject(i)))
        // The empty message shows only on page 1 with no rows, and it depends on whether a search
        // is active.
        bosGoster(if (query.isNotBlank()) "Sonuç bulunamadı." else "Servis kaydı yok.", s == 1 && (l?.length() ?: 0) == 0)
        dahaFazla()
    }

    private fun ustKisim(sy: JSONObject?): View {
        // The header is built once and reused on later reloads, so the search box keeps its text
        // and gets no second watcher. It is detached first because a view that still has a parent
        // cannot be added again. When it is reused, `sy` is ignored.
        ust?.let { (it.parent as? ViewGroup)?.removeView(it); return it }
        val k = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        k.addView(cipler(listOf("tum" to "Tümü", "acik" to "Serviste", "kapali" to "Teslim edilen"), filter) {
            filter = it; yukle(1)
        })
        val (kutu, e) = girisAlani("Fiş no, ürün, marka, seri no ara", query)
        val izle = object : TextWatcher {
            override fun beforeTextChanged(cs: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(cs: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun afterTextChanged(x: Editable?) {
                // Each keystroke cancels the pending search, so only the last edit reloads, 500 ms
                // after typing stops.
                aramaIs?.cancel()
                // Search only after typing has paused for a moment
                aramaIs = lifecycleScope.launch {
                    delay(500)
                    // The query is read when the delay ends, not when the key is pressed. It is
                    // trimmed, so spaces alone count as no search.
                    query = e.text.toString().trim()
                    yukle(1)
                }
            }
        }
        e.addTextChangedListener(izle)
        k.addView(kutu)
        ust = k
        return k
    }

    private fun satir(x: JSONObject): View {
        val k = kart(null, 10) {
            startActivity(Intent(this, MServisDetayActivity::class.java).putExtra("id", x.optInt("id")))
        }
        val ust = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        ust.addView(
            yazi(x.s("fis_no"), 13f, gri, true)
                .apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        )
        ust.addView(TextView(this).also { rozetDolu(it, x.s("durum"), renk(x.s("renk"))) })
        k.addView(ust)
        k.addView(yazi(x.s("cihaz"), 16f, koyu, true, 4))
        // A blank serial number is left out, and a blank amount is dropped by the filter, e.g.
        // "Seri: A1  ·  Kabul: 03.05  ·  250 TL".
        val alt = listOfNotNull(
            x.s("seri_no").takeIf { it.isNotBlank() }?.let { "Seri: $it" },
            "Kabul: ${x.s("kabul")}",
            x.s("tutar")
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        k.addView(yazi(alt, 12f, gri, ust = 4))
        if (x.optBoolean("hazir")) k.addView(yazi("✓ Teslime hazır", 13f, Color.parseColor("#12A150"), true, 4))
        return k
    }
}
