package com.telbelia.mobil.yonetim

import android.graphics.Color
import java.util.Calendar
import java.util.Locale

// ── Faaliyet ──────────
private val FDURUM = mapOf("verdi" to ("Verdi" to YM_YESIL), "gec" to ("Geç verdi" to YM_TURUNCU),
    "taslak" to ("Taslak" to Color.parseColor("#64748B")), "vermedi" to ("Vermedi" to YM_KIRMIZI),
    "bugun" to ("Gün bitmedi" to YM_MAVI), "izinli" to ("İzinli" to YM_MOR), "tatil" to ("Rapor günü değil" to Color.parseColor("#94A3B8")))

// t'nin başındaki yyyy-AA-gg tarihini n gün kaydırır; tarih yoksa t'yi aynen döndürür.
fun ymKaydir(t: String, n: Int): String {
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(t) ?: return t
    // clear() drops the time of day; months are zero-based, and add() rolls past month and year
    // ends.
    val c = Calendar.getInstance().apply { clear(); set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt()); add(Calendar.DATE, n) }
    // Locale.US keeps ASCII digits; text after the date is dropped.
    return "%04d-%02d-%02d".format(Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))
}
