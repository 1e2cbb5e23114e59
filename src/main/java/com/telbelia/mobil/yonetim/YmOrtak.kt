/*
 * Shared helpers for the ym screens: unwrapping JSON arrays, parsing and formatting dates on the
 * device calendar, Turkish number and currency text, a fixed colour palette, and route dispatch.
 * ymRotaAc parses a /ym/name?query route, checks the screen's key with YmKutu.var_ and starts the
 * matching screen. If no screen fits, it opens the url in a browser or shows a message. The
 * @JvmName twins expose each helper both as a plain function and as an extension.
 */
package com.telbelia.mobil.yonetim

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import com.telbelia.mobil.mesaj
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

// İş Takip ortak yardımcıları ve ekranlar arası yönlendirme.

fun JSONArray?.nesneler(): List<JSONObject> {
    // A null array yields an empty list rather than an error.
    if (this == null) return emptyList()
    // mapNotNull drops elements that are not objects, so list positions can differ from array
    // indices.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
@JvmName("nesnelerC") fun nesneler(a: JSONArray?) = a.nesneler()

/** ISO tarihi kısa gösterime çevirir. */
fun ymTarih(s: String): String {
    // Only the start must match; text not starting with yyyy-mm-dd comes back unchanged, so
    // yyyy-mm-ddThh:mm:ss becomes dd.mm.yyyy hh:mm.
    val m = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[ T](\d{2}):(\d{2}))?""").find(s) ?: return s
    // Optional time groups that did not match are empty strings, which is why the hour is checked
    // with isNotEmpty.
    val (y, mo, d, sa, dk) = m.destructured
    return "$d.$mo.$y" + if (sa.isNotEmpty()) " $sa:$dk" else ""
}
@JvmName("ymTarihE") fun String.ymTarih() = ymTarih(this)

/** Yerel takvim günü farkı (bugün 0, yarın 1, dün -1). */
fun ymGunFark(s: String): Int? {
    val m = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(s) ?: return null
    val (y, mo, d) = m.destructured
    // clear() zeroes every time field, so the target sits at local midnight, and the month is
    // moved to the zero-based Calendar scale.
    val hedef = Calendar.getInstance().apply { clear(); set(y.toInt(), mo.toInt() - 1, d.toInt()) }
    val bugun = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // Both sides are at midnight, and rounding absorbs the 23- or 25-hour days of a clock change,
    // so the result stays a whole day count.
    return Math.round((hedef.timeInMillis - bugun.timeInMillis) / 86400000.0).toInt()
}
@JvmName("ymGunFarkE") fun String.ymGunFark() = ymGunFark(this)

/** Bugünün (veya ±gün kaydırmalı) Y-m-d hâli. */
fun ymBugun(ekGun: Int = 0): String {
    // add rolls over month and year ends, so -1 on the first of a month gives the previous month's
    // last day.
    val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, ekGun)
    return "%04d-%02d-%02d".format(Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}

/**
 * Whole values below 1e12 print with Turkish grouping and no decimals (1234.0 gives 1.234);
 * anything else keeps one decimal (1234.56 gives 1.234,6).
 */
fun ymSayi(d: Double): String = if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e12)
    "%,.0f".format(Locale("tr"), d) else "%,.1f".format(Locale("tr"), d)

fun ymPara(d: Double): String = "%,.2f ₺".format(Locale("tr"), d)

val YM_GRI = Color.parseColor("#5B6B86")
val YM_LACIVERT = Color.parseColor("#0B1B3F")
val YM_YESIL = Color.parseColor("#16A34A")
val YM_KIRMIZI = Color.parseColor("#DC2626")
val YM_TURUNCU = Color.parseColor("#D97706")
val YM_MAVI = Color.parseColor("#2563EB")
val YM_MOR = Color.parseColor("#7C3AED")

val YM_ACILIYET = listOf("dusuk" to "Düşük", "normal" to "Normal", "yuksek" to "Yüksek", "acil" to "Acil")

/**
 * Any value other than acil, yuksek or dusuk, including normal, gets blue.
 */
fun ymAcilRenk(a: String): Int = when (a) { "acil" -> YM_KIRMIZI; "yuksek" -> YM_TURUNCU; "dusuk" -> Color.parseColor("#64748B"); else -> YM_MAVI }

/**
 * `/ym/...` rotasını çözer ve izin varsa ilgili ekranı açar (rotada `id` varsa
 * uygun ekranlara kimlik olarak geçirilir). Çözülemezse http adresi tarayıcıda açılır,
 * değilse kullanıcı uyarılır.
 */
fun Context.ymRotaAc(rota: String, url: String) {
    // The name must be lowercase letters or underscores after an optional slash; otherwise m is
    // null and the when below yields null.
    val m = Regex("""^/?ym/([a-z_]+)(?:\?(.*))?$""").find(rota)
    val qs = (m?.groupValues?.getOrNull(2) ?: "").split('&').mapNotNull {
        // Pairs without '=' or with an empty key are dropped; values are URI-decoded.
        val i = it.indexOf('='); if (i > 0) it.substring(0, i) to Uri.decode(it.substring(i + 1)) else null
    }.toMap()
    // A missing or non-numeric id becomes 0, which selects the list screens below.
    val kimlik = qs["id"]?.toIntOrNull() ?: 0
    val izinli = { k: String -> YmKutu.var_(k) }

    // Each branch gives null when its permission key is absent; onaylar and duyurular pass the id
    // even when it is 0.
    val hedef: Intent? = when (m?.groupValues?.get(1)) {
        "gorevler" -> if (!izinli("ym_gorevler")) null else when {
            kimlik > 0 -> Intent(this, YmGorevActivity::class.java).putExtra("id", kimlik)
            else -> Intent(this, YmGorevlerActivity::class.java)
        }
        "olaylar" -> if (!izinli("ym_olaylar")) null else when {
            kimlik > 0 -> Intent(this, YmOlayActivity::class.java).putExtra("id", kimlik)
            else -> Intent(this, YmOlaylarActivity::class.java)
        }
        "onaylar" -> if (!izinli("ym_onaylar")) null else Intent(this, YmOnaylarActivity::class.java).putExtra("id", kimlik)
        "hedefler" -> if (!izinli("ym_hedefler")) null else YmKutu.intent(this, "ym_hedefler")
        "egitimler" -> if (!izinli("ym_egitimlerim")) null else YmKutu.intent(this, "ym_egitimlerim")
        "talepler" -> if (!izinli("ym_talepler")) null else Intent(this, YmTaleplerActivity::class.java)
        "toplantilar" -> if (!izinli("ym_toplantilar")) null else when {
            kimlik > 0 -> Intent(this, YmToplantiActivity::class.java).putExtra("id", kimlik)
            else -> Intent(this, YmToplantilarActivity::class.java)
        }
        "filo" -> if (!izinli("ym_filo_yakit")) null else Intent(this, YmYakitActivity::class.java)
        "uyum" -> if (!izinli("ym_uyum")) null else YmKutu.intent(this, "ym_uyum")
        "faaliyet" -> if (!izinli("ym_faaliyet")) null else when {
            kimlik > 0 -> Intent(this, YmFaaliyetDetayActivity::class.java).putExtra("id", kimlik)
            else -> Intent(this, YmFaaliyetActivity::class.java)
        }
        "ziyaretler" -> if (!izinli("ym_ziyaret")) null else Intent(this, YmZiyaretActivity::class.java)
        "duyurular" -> if (!izinli("ym_duyurular")) null else Intent(this, YmDuyurularActivity::class.java).putExtra("id", kimlik)
        "musteri" -> if (!izinli("ym_musteri")) null else YmKutu.intent(this, "ym_musteri")
        else -> null
    }
    // Returning here skips the browser fallback.
    if (hedef != null) { startActivity(hedef); return }
    // Çözülemedi (izin yok veya rota bilinmiyor) — dış tarayıcı.
    if (url.startsWith("http")) {
        // A failure to start the browser is caught and reported as a message instead of crashing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { mesaj(this, "Tarayıcı açılamadı.") }
    } else mesaj(this, "Bu kaydı web panelinden açabilirsiniz.")
}
/**
 * Context-first form of the extension above.
 */
@JvmName("ymRotaAcC") fun ymRotaAc(c: Context, rota: String, url: String) = c.ymRotaAc(rota, url)
