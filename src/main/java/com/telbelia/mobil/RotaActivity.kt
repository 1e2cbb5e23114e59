/*
 * Shows the planned service visits as a refreshable list of cards and lets the technician act on
 * each visit. onResume, pull-to-refresh and the scope chips all call yukle. yukle fetches the
 * "rota" records, rebuilds the list with the map entry card first and one kart per record, and
 * updates the empty view and summary. From a card, yoldaSor lets the user pick an arrival time.
 * yolda then posts that choice, or queues it when the network fails, and reloads the list.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.databinding.ItemRotaBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Rota: planlanan servis ziyaretleri. */
class RotaActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before onResume, so yukle and the listeners can read it.
     */
    private lateinit var b: ActivityRotaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        setContentView(b.root)

        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }

        b.yenile.setColorSchemeColors(ContextCompat.getColor(this, R.color.marka))
        b.yenile.setOnRefreshListener { yukle() }

        // The default chip is checked before its listener is attached, so this check does not
        // start a load. The first load comes from onResume.
        b.kapsam.check(R.id.kBenim)
        b.kapsam.setOnCheckedStateChangeListener { _, _ -> yukle() }
    }

    /**
     * Runs on every return to the screen, for example after ServisActivity, so the list is
     * refetched each time.
     */
    override fun onResume() {
        super.onResume()
        yukle()
    }

    fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                // Only the kTum chip gives "tum". Any other state, including no chip checked,
                // falls back to "benim".
                val kapsam = if (b.kapsam.checkedChipId == R.id.kTum) "tum" else "benim"
                val d = Api.get("rota", mapOf("kapsam" to kapsam))
                val list = d.getJSONArray("kayitlar")
                // Clearing first keeps repeated loads from stacking duplicate cards. The map card
                // is added again each time so it stays at index 0.
                b.liste.removeAllViews()
                b.liste.addView(haritaKarti())   // her zaman en üstte
                for (i in 0 until list.length()) b.liste.addView(kart(list.getJSONObject(i)))
                // With 0 records the empty view shows and the summary reads "Planlı ziyaret yok".
                // With 3 records the empty view is hidden and the summary reads "3 ziyaret
                // planlı".
                b.bos.visibility = if (list.length() == 0) View.VISIBLE else View.GONE
                b.ozet.text = if (list.length() == 0) "Planlı ziyaret yok"
                else "${list.length()} ziyaret planlı"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine quietly instead of reaching
                // the generic handler below.
                throw e
            } catch (e: Exception) {
                // The error text is shown only when oturumBitti returns false.
                if (!oturumBitti(this@RotaActivity, e)) mesaj(
                    this@RotaActivity, hataMetni(e)
                )
            } finally {
                // Runs on success, error and cancellation alike, so the refresh spinner never
                // stays on.
                b.yenile.isRefreshing = false
            }
        }
    }

    /** Rotanın üstünde "Saha haritası" giriş kartı. */
    private fun haritaKarti(): View {
        val kart = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(14.dp, 12.dp, 14.dp, 12.dp)
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#0B1B3F"), Color.parseColor("#1E3A8A"))
            ).apply { cornerRadius = 20.dp.toFloat() }
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 4.dp; bottomMargin = 4.dp }
        }
        val ikon = android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_m_konum)
            setColorFilter(Color.WHITE)
            setPadding(9.dp, 9.dp, 9.dp, 9.dp)
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 12.dp.toFloat()
                setColor(Color.parseColor("#26FFFFFF"))
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(42.dp, 42.dp)
        }
        kart.addView(ikon)
        val yazilar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(12.dp, 0, 8.dp, 0)
            // Zero width with weight 1 makes the text column fill the space between the icon and
            // the arrow.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        yazilar.addView(yazi("Saha haritası", 15f, Color.WHITE, true))
        yazilar.addView(yazi("Açık işleri haritada gör, en yakına git", 12.5f, Color.parseColor("#C9D4EE")))
        kart.addView(yazilar)
        kart.addView(android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_ileri); setColorFilter(Color.WHITE)
            layoutParams = android.widget.LinearLayout.LayoutParams(20.dp, 20.dp)
        })
        kart.isClickable = true
        basincaKucul(kart)
        kart.setOnClickListener {
            startActivity(android.content.Intent(this, SahaHaritaActivity::class.java))
        }
        return kart
    }

    private fun kart(x: JSONObject): View {
        // Passing b.liste with attachToParent false gives the card layout params from the list
        // without attaching it. The caller adds it.
        val k = ItemRotaBinding.inflate(layoutInflater, b.liste, false)
        // A missing or non-boolean "gecikmis" counts as false.
        val gecikmis = x.optBoolean("gecikmis")

        // saat rozeti — gecikmişse kırmızı
        rozetDolu(
            k.saat, s(x, "randevu"),
            if (gecikmis) Color.parseColor("#E5484D") else Color.parseColor("#1F5EFF")
        )
        k.saat.textSize = 13f
        rozet(k.durum, s(x, "durum"), renk(s(x, "renk")))

        // gecikmişse kart kenarlığı kırmızı
        k.root.strokeColor = androidx.core.graphics.ColorUtils.blendARGB(
            Color.WHITE,
            if (gecikmis) Color.parseColor("#E5484D") else renk(s(x, "renk")),
            0.35f
        )
        k.root.strokeWidth = 2.dp

        // "yolda" bilgisi varsa turuncu rozet
        if (s(x, "yolda").isNotBlank()) {
            rozetDolu(k.yolda, "Yolda · ${s(x, "yolda")}", Color.parseColor("#EA580C"))
        } else {
            k.yolda.visibility = View.GONE
        }

        val kisi = s(x, "kisi")
        // With cari "A" and kisi "B" this gives "A  ·  B". With a blank kisi it gives just "A".
        k.cari.text = s(x, "cari") + if (kisi.isNotBlank()) "  ·  $kisi" else ""
        val adres = s(x, "adres")
        k.adres.text = adres.ifBlank { "Adres girilmemiş" }
        // Blank parts and "-" are dropped. For example, fis_no "12", cihaz "-" and an empty ariza
        // give just "12".
        k.cihaz.text = listOf(s(x, "fis_no"), s(x, "cihaz"), s(x, "ariza"))
            .filter { it.isNotBlank() && it != "-" }.joinToString("  ·  ")

        k.btnYol.setOnClickListener { yolTarifi(this, s(x, "adres")) }
        k.btnAra.setOnClickListener { telefonAc(this, s(x, "tel")) }
        // With no phone value the call button is disabled, so telefonAc is not reached with a
        // blank number.
        k.btnAra.isEnabled = s(x, "tel").isNotBlank()

        // sıradaki müşteriye "yoldayım" → kuyruk + tahmini varış
        k.btnYolda.setOnClickListener { yoldaSor(x.optInt("id"), s(x, "cari")) }

        k.root.setOnClickListener {
            startActivity(
                android.content.Intent(this, ServisActivity::class.java)
                    .putExtra("id", x.optInt("id"))
            )
        }
        return k.root
    }

    private fun yoldaSor(id: Int, cari: String) {
        // secenek and dak are parallel arrays and must keep the same order and length. Picking
        // "1,5 saat" gives index 4, which maps to 90 minutes.
        val secenek = arrayOf("15 dakika", "30 dakika", "45 dakika", "1 saat", "1,5 saat")
        val dak = intArrayOf(15, 30, 45, 60, 90)
        MaterialAlertDialogBuilder(this)
            .setTitle("Varış süresi · $cari")
            .setItems(secenek) { _, i -> yolda(id, dak[i]) }
            .show()
    }

    private fun yolda(id: Int, dk: Int) {
        lifecycleScope.launch {
            try {
                // The same id and dk strings are reused below when the request is queued.
                val d = Api.post("yolda", mapOf("id" to id.toString(), "dk" to dk.toString()))
                mesaj(this@RotaActivity, s(d, "mesaj"))
                // Reloads so the card can show the new "yolda" badge from the server.
                yukle()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On a network error the request is stored in Kuyruk under the same endpoint and
                // parameters, and the user is told it will be sent later. Any other error goes
                // through the session check and then the error message.
                if (Kuyruk.agHatasi(e)) {
                    Kuyruk.ekle(
                        "yolda", mapOf("id" to id.toString(), "dk" to dk.toString()),
                        "Yola çıktım bildirimi"
                    )
                    mesaj(
                        this@RotaActivity,
                        "İnternet yok: bildirim sıraya alındı, bağlantı gelince gönderilecek."
                    )
                } else if (!oturumBitti(this@RotaActivity, e)) mesaj(
                    this@RotaActivity, hataMetni(e)
                )
            }
        }
    }
}
