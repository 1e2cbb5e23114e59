/*
 * Formats numbers as text, maps a nullable score to one of five colors, and reads a child JSON
 * object with an empty fallback.
 */
package com.telbelia.mobil.saha

import android.graphics.Color
import org.json.JSONObject
import java.util.Locale

/** Tam sayıları ondalıksız, diğerlerini tek ondalıkla (tr biçiminde) yazar. */
fun yuzdeMetin(d: Double): String =
    if (d == Math.floor(d)) d.toLong().toString() else String.format(Locale("tr"), "%.1f", d)

/**
 * Bands are checked top-down, so 85 takes the first color and 84.9 the next; null has its own
 * color.
 */
fun denetimPuanRenk(y: Double?): Int = when {
    y == null -> Color.parseColor("#94A3B8")
    y >= 85 -> Color.parseColor("#16A34A")
    y >= 70 -> Color.parseColor("#65A30D")
    y >= 50 -> Color.parseColor("#D97706")
    else -> Color.parseColor("#DC2626")
}

/**
 * A missing or non-object value yields a new empty JSONObject, so reads can be chained without
 * null checks.
 */
fun JSONObject.nesne(k: String): JSONObject = optJSONObject(k) ?: JSONObject()
