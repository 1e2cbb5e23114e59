/*
 * Shows a shift screen with two tabs: a weekly shift plan and a monthly attendance calendar. getir
 * builds request parameters from the current tab, project and date cursor, calls the "vardiya"
 * endpoint, clears the list, adds tab chips and a project picker, then passes the response to plan
 * or puantaj. The tab, project and the hafta and ay calendars persist between reloads. Every chip,
 * picker and arrow button changes one of them before calling yukle(1).
 */
package com.telbelia.mobil.musteri

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.renk
import com.telbelia.mobil.rozetDolu
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Vardiya & puantaj — haftalık vardiya planı ve aylık puantaj takvimi. */
class MVardiyaActivity : MTemel() {

    override val varsayilanBaslik = "Vardiya & puantaj"

    /**
     * Holds "plan" or "puantaj"; a non-blank "sekme" in the response overrides it.
     */
    private var sekme = "plan"
    /**
     * Starts empty and is sent as-is until the user picks a project.
     */
    private var proje = ""

    /**
     * hafta and ay are separate cursors that start at the current moment; only the plan tab reads
     * hafta and only the puantaj tab reads ay.
     */
    private val hafta = Calendar.getInstance()
    private val ay = Calendar.getInstance()
    /**
     * Formats the request date and parses server dates; Locale.US keeps the digits ASCII.
     */
    private val duzen = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override suspend fun getir(s: Int) {
        val p = mutableMapOf("s" to sekme, "proje" to proje)
        // The plan tab sends "bas" as yyyy-MM-dd taken from hafta; the puantaj tab sends "ay" as
        // yyyy-MM taken from ay.
        p[if (sekme == "plan") "bas" else "ay"] =
            if (sekme == "plan") duzen.format(hafta.time) else SimpleDateFormat("yyyy-MM", Locale.US).format(ay.time)
        val r = Api.get("vardiya", p)
        devami = false
        b.liste.removeAllViews()

        sekme = r.s("sekme").ifBlank { sekme }
        val sekmeler = mutableListOf<Pair<String, String>>()
        // Both flags default to true when absent; the chips appear only when both tabs are
        // available.
        if (r.optBoolean("plan_acik", true)) sekmeler += "plan" to "Haftalık plan"
        if (r.optBoolean("puantaj_acik", true)) sekmeler += "puantaj" to "Aylık puantaj"
        if (sekmeler.size > 1) {
            b.liste.addView(cipler(sekmeler, sekme) { sekme = it; yukle(1) })
        }

        val pl = r.optJSONArray("projeler")
        // The picker is shown only when there is more than one project.
        if (pl != null && pl.length() > 1) {
            val adlar = (0 until pl.length()).map { pl.getJSONObject(it).s("ad") }
            val idler = (0 until pl.length()).map { pl.getJSONObject(it).optInt("id").toString() }
            // While proje matches no id, as with the initial empty value, the label names the
            // first project even though proje itself stays unchanged.
            val i = idler.indexOf(proje)
            b.liste.addView(dugmeSatiri(kucukDugme("Proje: ${if (i >= 0) adlar[i] else adlar.first()}", false) {
                secenekSec("Proje", adlar) { k -> proje = idler[k]; yukle(1) }
            }))
        }

        if (sekme == "plan") plan(r) else puantaj(r)
    }

    private fun gezgin(etiket: String, geri: () -> Unit, ileri: () -> Unit): View =
        dugmeSatiri(
            kucukDugme("‹ Önceki", false) { geri(); yukle(1) },
            kucukDugme(etiket, false) {},
            kucukDugme("Sonraki ›", false) { ileri(); yukle(1) },
        )

    /**
     * Reformats a yyyy-MM-dd date as Turkish day, month name and weekday; any parse failure
     * returns the input unchanged.
     */
    private fun gunAd(t: String): String = try {
        SimpleDateFormat("d MMMM EEEE", Locale("tr")).format(duzen.parse(t)!!)
    } catch (e: Exception) {
        t
    }

    private fun plan(r: JSONObject) {
        // substringBeforeLast(' ') drops the weekday, so only the day and month remain in the
        // range.
        b.ozet.text = "Vardiya planı · ${gunAd(r.s("bas")).substringBeforeLast(' ')} – " +
            gunAd(r.s("bit")).substringBeforeLast(' ')

        b.liste.addView(gezgin("Bu hafta", { hafta.add(Calendar.DAY_OF_MONTH, -7) }, { hafta.add(Calendar.DAY_OF_MONTH, 7) }))

        val g = r.optJSONArray("gunler")
        var bos = true
        // Days whose vardiyalar array is missing or empty are skipped, so bos stays true only if
        // every day was skipped.
        if (g != null) for (i in 0 until g.length()) {
            val gun = g.getJSONObject(i)
            val v = gun.optJSONArray("vardiyalar") ?: continue
            if (v.length() == 0) continue
            bos = false
            b.liste.addView(bolumBaslik(gunAd(gun.s("tarih")), 12))
            val k = kart(ust = 6)
            for (j in 0 until v.length()) {
                val x = v.getJSONObject(j)
                val satir = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Top padding goes only between rows, not above the first one.
                    setPadding(0, if (j == 0) 0 else 8.dp, 0, 0)
                }
                val rozet = TextView(this)
                // When kod is blank, the badge shows the first two characters of the shift name.
                rozetDolu(rozet,
                    x.s("kod").ifBlank { x.s("vardiya").take(2) },
                    renk(x.s("renk")))
                satir.addView(rozet)

                val kimlik = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(10.dp, 0, 0, 0)
                }
                kimlik.addView(yazi(x.s("personel"), 14f, koyu, true))
                kimlik.addView(yazi(
                    listOf(x.s("vardiya"), x.s("saat"), x.s("gorev"))
                        .filter { it.isNotBlank() }.joinToString("  ·  "), 12f, gri))
                satir.addView(kimlik)
                k.addView(satir)
            }
            b.liste.addView(k)
        }
        bosGoster("Bu hafta için vardiya planı yok.", bos)
    }

    private fun puantaj(r: JSONObject) {
        b.ozet.text = "Puantaj · ${r.s("ay_ad")}"
        b.liste.addView(gezgin(r.s("ay_ad").ifBlank { "Bu ay" },
            { ay.add(Calendar.MONTH, -1) }, { ay.add(Calendar.MONTH, 1) }))

        val kodlar = r.optJSONArray("kodlar")
        // kr is filled as a side effect of building the legend and later colours the calendar
        // cells by code.
        val kr = mutableMapOf<String, Int>()
        if (kodlar != null && kodlar.length() > 0) {
            val k = kart(ust = 8)
            k.addView(yazi((0 until kodlar.length()).joinToString("   ") {
                val o = kodlar.getJSONObject(it)
                kr[o.s("kod")] = renk(o.s("renk"))
                "${o.s("kod")} = ${o.s("ad")}"
            }, 12f, gri))
            b.liste.addView(k)
        }

        // Falls back to 31 days when the count is absent.
        val gs = r.optInt("gun_sayisi", 31)
        val ayStr = r.s("ay")
        val l = r.optJSONArray("personel")
        if (l != null) for (i in 0 until l.length()) {
            val p = l.getJSONObject(i)
            val gunler = p.optJSONObject("gunler") ?: JSONObject()
            val k = kart(ust = 8)
            k.addView(yazi(p.s("ad"), 15f, koyu, true))
            if (p.s("gorev").isNotBlank())
                k.addView(yazi(p.s("gorev"), 12f, gri))

            val izgara = GridLayout(this).apply {
                columnCount = 7
                setPadding(0, 6.dp, 0, 0)
            }
            // Seven columns share the screen width minus 72dp. At 1080px and density 3,
            // (1080−216)/7 = 123px, and each cell is 123−12 = 111px after its 2dp margins.
            val en = (resources.displayMetrics.widthPixels - 72.dp) / 7
            val say = mutableMapOf<String, Int>()
            for (d in 1..gs) {
                // Keys are the month string plus a two-digit day, so day 5 looks up ayStr + "-05";
                // a missing key gives a blank code.
                val kod = gunler.s("$ayStr-${d.toString().padStart(2, '0')}")
                if (kod.isNotBlank()) say[kod] = (say[kod] ?: 0) + 1
                izgara.addView(TextView(this).apply {
                    text = if (kod.isBlank()) "$d" else "$d\n$kod"
                    textSize = 10f
                    gravity = Gravity.CENTER
                    setTextColor(if (kod.isBlank()) Color.parseColor("#94A3B8") else Color.WHITE)
                    background = GradientDrawable().apply {
                        cornerRadius = 6.dp.toFloat()
                        setColor(when {
                            // An empty day gets a light background, a known code gets its legend
                            // colour, and an unknown code gets the fixed slate colour.
                            kod.isBlank() -> Color.parseColor("#F1F5F9")
                            else -> kr[kod] ?: Color.parseColor("#5B6B86")
                        })
                    }
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = en - 4.dp
                        height = 34.dp
                        setMargins(2.dp, 2.dp, 2.dp, 2.dp)
                    }
                })
            }
            k.addView(izgara)
            // mutableMapOf keeps insertion order, so the totals follow each code's first
            // appearance in the month.
            if (say.isNotEmpty()) k.addView(yazi(
                say.entries.joinToString("  ·  ") { "${it.key}: ${it.value}" }, 12f, gri, ust = 6))
            b.liste.addView(k)
        }
        // The empty message appears when the personel array is missing or empty.
        bosGoster("Bu ay için puantaj yok.", l == null || l.length() == 0)
    }
}
