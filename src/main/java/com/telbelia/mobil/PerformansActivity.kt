/*
 * Loads a performance summary from the "performans" endpoint and shows it as text fields and a
 * monthly bar chart. onCreate sets up the toolbar and the refresh view, then calls yukle, and
 * every pull to refresh calls yukle again. yukle fetches the data in lifecycleScope, fills the
 * fields, and passes the "aylar" array to grafik, which rebuilds the chart each time.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.databinding.ActivityPerformansBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Performans ve kazanç özeti + aylık iş grafiği.
 */
class PerformansActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before yukle first runs, and every other method reads it, so none of
     * them may run earlier.
     */
    private lateinit var b: ActivityPerformansBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPerformansBinding.inflate(layoutInflater)
        setContentView(b.root)

        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }

        b.yenile.setColorSchemeColors(ContextCompat.getColor(this, R.color.marka))
        b.yenile.setOnRefreshListener { yukle() }
        b.baslik.text = "Bu ay · ${Prefs.kullanici}"

        yukle()
    }

    private fun yukle() {
        // Cleared in the finally block, so the spinner stops on success, failure and cancellation
        // alike.
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("performans")

                b.pTamam.text = r.optInt("tamam").toString()
                b.pPuan.text = r.s("puan")
                b.pSure.text = r.s("sure")
                // The survey count is added in parentheses only when it is positive: anket 12 adds
                // " (12)", while 0 or a missing key adds nothing.
                b.pMemnuniyet.text =
                    r.s("memnuniyet") +
                            if (r.optInt("anket") > 0) " (${r.optInt("anket")})" else ""
                b.pAcik.text = r.optInt("acik").toString()
                b.pGeciken.text = r.optInt("geciken").toString()

                // A blank kazanc both empties the text and hides the view, so no empty row is left
                // on screen.
                b.pKazanc.text = if (r.s("kazanc").isNotBlank())
                    "Bu ayki puan kazancınız: ${r.s("kazanc")}" else ""
                b.pKazanc.visibility =
                    if (r.s("kazanc").isNotBlank()) View.VISIBLE else View.GONE

                grafik(r.optJSONArray("aylar"))
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported by the general handler
                // below.
                throw e
            } catch (e: Exception) {
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                b.yenile.isRefreshing = false
            }
        }
    }

    /** Aylık iş sayısı çubukları, dinamik View ile. */
    private fun grafik(l: JSONArray?) {
        // Clearing first makes a refresh replace the bars rather than add to them; null or empty
        // input leaves the chart empty.
        b.grafik.removeAllViews()
        if (l == null || l.length() == 0) return

        // Starting at 1 keeps the divisor in the height formula non-zero even when every adet is
        // 0.
        var max = 1
        for (i in 0 until l.length()) max = maxOf(max, l.getJSONObject(i).optInt("adet"))

        val yükseklik = 140.dp
        for (i in 0 until l.length()) {
            val o = l.getJSONObject(i)
            val adet = o.optInt("adet")

            val kolon = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Bottom gravity lines the bars up on a common base, and zero width with weight 1
                // gives each month an equal share of the row.
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            }
            // Sayı, çubuğun üstünde
            kolon.addView(TextView(this).apply {
                text = adet.toString()
                textSize = 12f
                setTextColor(Color.parseColor("#3B4A66"))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            // Çubuk — yükseklik iş sayısıyla orantılı
            kolon.addView(View(this).apply {
                // Integer height proportional to adet/max: with max 20 and adet 5 the bar gets a
                // quarter of yükseklik, and smaller results are raised to 4.dp.
                layoutParams = LinearLayout.LayoutParams(26.dp, maxOf(4.dp, yükseklik * adet / max))
                    .apply { topMargin = 4.dp }
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#7C9BFF"), Color.parseColor("#1F5EFF"))
                ).apply { cornerRadius = 8.dp.toFloat() }
            })
            // Ay adı altta
            kolon.addView(TextView(this).apply {
                text = o.s("ay")
                textSize = 12f
                setTextColor(Color.parseColor("#5B6B86"))
                setPadding(0, 6.dp, 0, 0)
            })
            b.grafik.addView(kolon)
        }
    }
}
