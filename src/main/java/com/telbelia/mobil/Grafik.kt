/*
 * Picks a scale from the absolute value (millions, thousands or plain), so negatives scale like
 * positives; sayilar turns a JSON array into doubles, 0.0 for non-numbers, empty for null.
 */
package com.telbelia.mobil

import android.graphics.Color
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray

internal val GRI_YAZI = Color.parseColor("")
internal val IZGARA = Color.parseColor("")

fun kisaSayi(v: Double, tl: Boolean): String {
    val a = abs(v)
    val s = when {
        a >= 1_000_000 -> String.format(Locale(""), "", v / 1_000_000)
        a >= 1_000 -> String.format(Locale(""), if (a >= 100_000) "" else "", v / 1_000)
        else -> String.format(Locale(""), "", v)
    }
    return if (tl) s + "" else s
}

internal fun JSONArray?.sayilar(): DoubleArray =
    if (this == null) DoubleArray(0) else DoubleArray(length()) { optDouble(it, 0.0) }
