/*
 * A custom View that draws a grouped bar chart from a JSONObject. Each label gets one bar per
 * entry in "seriler", and an optional "cizgi" series is overlaid as a line with dots. sinir
 * supplies the value range that onDraw's y mapping uses. A touch or drag stores the chosen period
 * in secili, redraws to highlight it and sends a summary string to bilgi. onTouchEvent repeats
 * onDraw's left and right margins so the touched index matches the drawn column.
 */
package com.telbelia.mobil

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Sütun grafiği görünümü.
 * Dokununca o döneme ait tüm seri değerleri (çizgi dahil) bir özet satırında
 * gösterilir. Birden çok seride her dönemde yan yana sütunlar (gruplu) çizilir.
 */
class SutunGrafik(ctx: Context, private val g: JSONObject, private val bilgi: (String) -> Unit) : View(ctx) {
    /**
     * Missing arrays fall back to empty, so n becomes 0 and both onDraw and onTouchEvent return
     * early.
     */
    private val et = g.optJSONArray("etiketler") ?: JSONArray()
    private val ser = g.optJSONArray("seriler") ?: JSONArray()
    private val ciz = g.optJSONObject("cizgi")
    private val tl = g.optString("bicim") == "tl"
    private val n = et.length()
    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val yaz = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GRI_YAZI; textSize = 10.dp }
    /**
     * Stays -1 until the first touch, so no period is highlighted before then.
     */
    private var secili = -1

    /**
     * A missing "degerler" array or a non-numeric entry yields 0.0, so a short series draws
     * zero-height bars.
     */
    private fun deger(s: JSONObject, i: Int) = s.optJSONArray("degerler")?.optDouble(i, 0.0) ?: 0.0

    /**
     * Both bounds start at 0, so zero always lies inside the axis: values 5 and 20 give (0, 20),
     * and -3 and 8 give (-3, 8).
     */
    private fun sinir(): Pair<Double, Double> {
        var mx = 0.0; var mn = 0.0
        for (k in 0 until ser.length()) for (i in 0 until n) {
            val v = deger(ser.getJSONObject(k), i); mx = maxOf(mx, v); mn = minOf(mn, v)
        }
        ciz?.let { for (i in 0 until n) { val v = deger(it, i); mx = maxOf(mx, v); mn = minOf(mn, v) } }
        // Since mn ≤ 0 ≤ mx, a zero span means every value is 0; the range becomes 0..1 so y()
        // never divides by zero.
        if (mx - mn == 0.0) mx = 1.0
        return mn to mx
    }

    override fun onDraw(c: Canvas) {
        if (n == 0) return
        val sol = 40.dp; val alt = 18.dp; val ust = 6.dp; val sag = 4.dp
        val w = width - sol - sag; val h = height - alt - ust
        val (mn, mx) = sinir()
        // Linear map with mn at the bottom (ust + h) and mx at the top (ust); for 0..20, v = 10
        // lands at ust + h/2.
        fun y(v: Double) = (ust + h - (v - mn) / (mx - mn) * h).toFloat()
        boya.color = IZGARA; boya.strokeWidth = 1.dp
        for (k in 0..3) {                                      // 4 seviyeli ızgara + değer etiketi
            // Four evenly spaced levels; for 0..20 they are 0, 6.67, 13.33 and 20.
            val v = mn + (mx - mn) * k / 3; val yy = y(v)
            c.drawLine(sol, yy, width.toFloat(), yy, boya)
            c.drawText(kisaSayi(v, false), 2.dp, yy + 3.dp, yaz)
        }
        val grup = w / n                                       // dönem başına alan
        // Taking at least 1 keeps the width and centering math valid when there are no series.
        val sn = max(1, ser.length())                          // çizilecek seri sayısı
        // For a 60dp group with 2 series, 60 × 0.7 / 2 = 21, so the 14dp cap applies.
        val bw = minOf(14.dp, grup * 0.7f / sn)                // seri sütun genişliği
        val y0 = y(0.0)
        for (i in 0 until n) {
            val gx = sol + i * grup + (grup - sn * bw) / 2f    // dönemin sütun grubu ortalanır
            // The highlight is painted before this period's bars so they appear on top of it.
            if (i == secili) { boya.color = Color.parseColor("#F1F5FF"); c.drawRect(sol + i * grup, ust, sol + (i + 1) * grup, ust + h, boya) }
            for (k in 0 until ser.length()) {
                val s = ser.getJSONObject(k)
                val v = deger(s, i)
                boya.color = renk(s.optString("renk"))
                // Sütun sıfır çizgisinden değere uzanır; negatifler aşağı iner.
                c.drawRoundRect(RectF(gx + k * bw, minOf(y(v), y0), gx + (k + 1) * bw - 1.dp, maxOf(y(v), y0)), 3.dp, 3.dp, boya)
            }
            // With more than 8 labels, every other label is drawn, plus the last one.
            val adim = if (n > 8) 2 else 1                     // etiket az, taşmasın
            if (i % adim == 0 || i == n - 1) c.drawText(et.optString(i), sol + i * grup + grup / 2f - yaz.measureText(et.optString(i)) / 2f, height - 4.dp, yaz)
        }
        // Drawn after all bars so the line sits on top, with each vertex at its group's center.
        ciz?.let { s ->                                        // katmanlı çizgi
            val cp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.dp; color = renk(s.optString("renk")) }
            val yol = Path()
            for (i in 0 until n) {
                val xx = (sol + i * grup + grup / 2).toFloat(); val yy = y(deger(s, i))
                if (i == 0) yol.moveTo(xx, yy) else yol.lineTo(xx, yy)
            }
            c.drawPath(yol, cp)
            cp.style = Paint.Style.FILL
            for (i in 0 until n) c.drawCircle((sol + i * grup + grup / 2).toFloat(), y(deger(s, i)), dp(2.5f), cp)
        }
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * 40.dp means 40 density-independent pixels scaled by this view's display density.
     */
    private val Int.dp: Float get() = dp(toFloat())

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (n == 0) return false
        if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_MOVE) {
            // On MOVE the parent is told not to intercept, so a drag scrubs through periods; DOWN
            // passes false, so the parent may still take the gesture before any move.
            parent?.requestDisallowInterceptTouchEvent(e.action == MotionEvent.ACTION_MOVE)
            // These margins must match onDraw's sol and sag, or the touched index would differ
            // from the drawn column.
            val sol = 40.dp; val grup = (width - sol - 4.dp) / n
            // Clamping maps touches in the left margin or past the last group to the first or last
            // period.
            val i = ((e.x - sol) / grup).toInt().coerceIn(0, n - 1)
            // Redraw and callback happen only when the index changes, so dragging within one
            // column does not repeat bilgi.
            if (i != secili) {
                secili = i; invalidate()
                val p = ArrayList<String>()
                for (k in 0 until ser.length()) {
                    val s = ser.getJSONObject(k)
                    p.add("${s.optString("ad")}: ${kisaSayi(deger(s, i), tl)}")
                }
                ciz?.let { p.add("${it.optString("ad")}: ${kisaSayi(deger(it, i), tl)}") }
                bilgi("${et.optString(i)}  ·  ${p.joinToString("  ·  ")}")
            }
            // Consuming DOWN is what lets this view receive the following MOVE events.
            return true
        }
        // UP and other actions go to the default handling; secili is kept, so the highlight stays.
        return super.onTouchEvent(e)
    }
}
