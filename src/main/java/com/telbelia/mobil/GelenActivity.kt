package com.telbelia.mobil

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.databinding.ActivityGelenBinding
import com.telbelia.mobil.databinding.ItemGelenBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import android.content.Intent

/**
 * Gelen bildirimler. Henüz açılmamış bildirim kırmızı ve belirgin gösterilir.
 *
 * Protokol:
 *  - gelen  {f:'tum'|'yeni'}
 *  - gelen_ac {id}
 */
class GelenActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other use, and every later method reads views through it.
     */
    private lateinit var binding: ActivityGelenBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGelenBinding.inflate(layoutInflater); setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // Pull-to-refresh reloads the list with whatever filter chip is currently checked.
        binding.yenile.setColorSchemeColors(androidx.core.content.ContextCompat.getColor(this, R.color.marka))
        binding.yenile.setOnRefreshListener { yukle() }
        // The default chip is checked before the listener is attached, so this initial selection
        // does not start a load; onResume does the first one.
        binding.kapsam.check(R.id.kTum)
        binding.kapsam.setOnCheckedStateChangeListener { _, _ -> yukle() }
    }

    /**
     * The list reloads every time the screen comes back, including after returning from a service
     * or account screen opened by ac.
     */
    override fun onResume() { super.onResume(); yukle() }

    /**
     * Shows the spinner, then fetches in lifecycleScope with f set to "yeni" only when the kYeni
     * chip is checked, otherwise "tum". The finally block clears the spinner on every exit,
     * including the early returns after a failed request. CancellationException is rethrown so
     * lifecycle cancellation is not shown as an error.
     */
    private fun yukle() {
        binding.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = try {
                    Api.get("gelen", mapOf("f" to if (binding.kapsam.checkedChipId == R.id.kYeni) "yeni" else "tum"))
                } catch (e: CancellationException) { throw e
                } catch (e: Exception) { if (oturumBitti(this@GelenActivity, e)) return@launch; mesaj(this@GelenActivity, hataMetni(e)); return@launch }
                // Parsing is guarded separately from the request, so a malformed reply is reported
                // through the same message path.
                try {
                    // Read before removeAllViews, so a reply without "liste" throws here and the
                    // previously shown cards stay in place.
                    val l = r.getJSONArray("liste")
                    binding.liste.removeAllViews()
                    for (i in 0 until l.length()) binding.liste.addView(kart(l.getJSONObject(i)))
                    binding.bos.visibility = if (l.length() == 0) View.VISIBLE else View.GONE
                    // optInt yields 0 when the field is missing, so the summary then shows the
                    // all-opened text.
                    val y = r.optInt("okunmamis")
                    binding.ozet.text = if (y > 0) "$y bildirim henüz açılmadı" else "Tüm bildirimler açıldı"
                } catch (e: CancellationException) { throw e
                } catch (e: Exception) { if (oturumBitti(this@GelenActivity, e)) return@launch; mesaj(this@GelenActivity, hataMetni(e)) }
            } finally { binding.yenile.isRefreshing = false }
        }
    }

    /** Türe göre daire içi ikon. */
    private fun ikon(tur: String): Int = when {
        // Suffix checks run before the exact matches, e.g. "teklif_onay" gets ic_onay; any type
        // not matched falls through to ic_zil.
        tur.endsWith("_onay") -> R.drawable.ic_onay
        tur.endsWith("_red") -> R.drawable.ic_bilgi
        tur == "teklif_revize" -> R.drawable.ic_gecmis
        tur == "odeme" -> R.drawable.ic_teslim
        tur == "talep" -> R.drawable.ic_not
        else -> R.drawable.ic_zil
    }

    private fun kart(x: JSONObject): View {
        // Inflated with attachToParent false because yukle adds the returned root to the list
        // itself.
        val k = ItemGelenBinding.inflate(layoutInflater, binding.liste, false)
        val renk = renk(x.s("renk"), Color.parseColor("#1F5EFF"))
        // optBoolean gives false when the field is absent, so such a notification is styled as
        // unopened.
        val acildi = x.optBoolean("acildi")

        // Türün rengiyle daire biçimli ikon zemini
        k.ikonZemin.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(renk) }
        k.ikon.setImageResource(ikon(x.s("tur")))
        k.ikon.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
        rozet(k.tur, x.s("tur_ad"), renk)
        // Unopened cards get a filled badge; opened ones hide it entirely.
        if (acildi) k.yeni.visibility = View.GONE else rozetDolu(k.yeni, "YENİ", Color.parseColor("#E5484D"))
        k.baslik.text = x.s("baslik")
        k.metin.text = x.s("metin")
        // The message line is hidden when blank so the card does not keep an empty row.
        k.metin.visibility = if (x.s("metin").isBlank()) View.GONE else View.VISIBLE
        // Footer is the time followed by either the opener and open time, with a dash when the
        // opener name is blank, or the not-yet-opened text.
        k.alt.text = x.s("zaman") + if (acildi)
            "  ·  Açan: " + x.s("acan").ifBlank { "—" } + " (" + x.s("acma") + ")"
        else
            "  ·  Henüz kimse açmadı"
        // Unopened cards use a 2dp stroke versus 1dp for opened ones, plus a different footer
        // colour and card background.
        if (!acildi) {
            k.alt.setTextColor(Color.parseColor("#DC2626"))
            k.root.strokeWidth = 2.dp
            k.root.strokeColor = Color.parseColor("#E5484D")
            k.root.setCardBackgroundColor(Color.parseColor("#F5F8FF"))
        } else {
            k.root.strokeWidth = 1.dp
            k.root.strokeColor = Color.parseColor("#E3E8F0")
            k.root.setCardBackgroundColor(Color.WHITE)
        }
        // The click handler keeps this item's JSONObject, so ac receives the same data that drew
        // the card.
        k.root.setOnClickListener { ac(x) }
        return k.root
    }

    /**
     * Posts gelen_ac with the item's id; a missing id is sent as "0".
     */
    private fun ac(x: JSONObject) {
        lifecycleScope.launch {
            val res = try { Api.post("gelen_ac", mapOf("id" to x.optInt("id").toString())) }
                      catch (e: CancellationException) { throw e }
                      catch (e: Exception) { if (oturumBitti(this@GelenActivity, e)) return@launch; mesaj(this@GelenActivity, hataMetni(e)); return@launch }
            try {
                val g = res.getJSONObject("bildirim")
                // Servise bağlıysa doğrudan o servise git.
                val sid = g.optInt("servis_id")
                // Routing priority: a positive servis_id wins, then a "cari" source with a
                // positive kaynak_id, otherwise a dialog.
                if (sid > 0) {
                    // No explicit reload here; onResume reloads when the user comes back.
                    startActivity(Intent(this@GelenActivity, ServisActivity::class.java).putExtra("id", sid))
                } else if (g.s("kaynak") == "cari" && g.optInt("kaynak_id") > 0) {
                    // Cariye bağlı bildirim → o carinin kartı.
                    startActivity(Intent(this@GelenActivity, CariActivity::class.java).putExtra("id", g.optInt("kaynak_id")))
                    yukle(); return@launch
                } else {
                    // Servise bağlı değil: içeriği göster (açma günü de yazıyor).
                  com.google.android.material.dialog.MaterialAlertDialogBuilder(this@GelenActivity)
                        .setTitle(g.s("baslik"))
                        .setMessage(listOf(
                            g.s("metin"),
                            g.s("zaman"),
                            "Açan: " + g.s("acan").ifBlank { "—" } + " · " + g.s("acma"),
                            when (g.s("kaynak")) {
                                "teklif" -> "Teklifin ayrıntısı web panelinde: Teklifler."
                                "talep" -> "Talebi web panelinde Online Talepler'den ürün kabule dönüştürebilirsiniz."
                                else -> ""
                            }
                        ).filter { it.isNotBlank() }.joinToString("\n\n"))
                        .setPositiveButton("Tamam", null).show()
                    // Reloads right after showing the dialog so the list reflects the server's
                    // state after the open call. Blank parts of the message, such as the empty
                    // hint for other sources, were filtered out before joining.
                    yukle()
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { if (oturumBitti(this@GelenActivity, e)) return@launch; mesaj(this@GelenActivity, hataMetni(e)) }
        }
    }
}
