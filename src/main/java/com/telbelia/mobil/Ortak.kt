/*
 * Shared helpers for the app: extensions on Int, JSONObject, Context, TextView and
 * AppCompatActivity, most paired with a @JvmName top-level wrapper so Java code can call them as
 * plain static functions. They cover pixel sizing, null-aware JSON reading, user-facing error
 * text, badge styling, and map and dialer intents. oturumBilgisiYaz and kuyrukSahibiDenetle read
 * the same login JSON, defaulting a missing tip to "kullanici", and write to Prefs. oturumBitti
 * and cikisYap both end a session by stopping services, clearing local data and restarting
 * GirisActivity in a fresh task. cikisYap does its network calls on a worker thread and comes back
 * to the UI thread for the clearing and navigation.
 */
package com.telbelia.mobil

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.saha.SahaKonumServisi
import com.telbelia.mobil.saha.SahaKuyruk
import com.telbelia.mobil.saha.SahaPrefs
import com.telbelia.mobil.saha.TurPrefs

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import org.json.JSONObject

// DP'yi EKRANIN GERÇEK yoğunluğundan hesaplar — Context gerektirmeyen global uzantı.
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()
/**
 * dp truncates, so with density 2.75 the value 10.dp is 27.5 and becomes 27; this wrapper gives
 * Java callers the same value under the JVM name dpC.
 */
@JvmName("dpC") fun getDp(n: Int) = n.dp

// optString JSON "null" DEĞERİNİ BOŞ SAYMAZ ("null" metni döner) — null güvenli okuma.
fun JSONObject.s(k: String): String = if (has(k) && !isNull(k)) optString(k) else ""
/**
 * Non-string values come back as text through optString, so {"id":5} gives "5", while a missing
 * key or {"ad":null} gives "".
 */
@JvmName("sC") fun s(o: JSONObject, k: String) = o.s(k)

fun Context.mesaj(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
@JvmName("mesajC") fun mesaj(c: Context, t: String) = c.mesaj(t)

// Hata nesnesinden kullanıcıya gösterilecek türkçe metni çıkarır. Ağa ulaşılamayınca
// ham UnknownHostException yerine anlaşılır bir uyarı verir.
fun hataMetni(e: Throwable): String = when (e) {
    is ApiHata -> e.message ?: "İşlem yapılamadı"
    is UnknownHostException, is ConnectException ->
        "Sunucuya bağlanılamadı. İnternet bağlantınızı ve sunucu adresini kontrol edin."
    is SocketTimeoutException -> "Sunucu zamanında yanıt vermedi. Tekrar deneyin."
    else -> e.message ?: "Beklenmeyen bir hata oluştu"
}
/**
 * Receiver form of the mapping above: an ApiHata without a message yields "İşlem yapılamadı", and
 * a SocketTimeoutException yields the retry hint.
 */
@JvmName("hataMetniE") fun Throwable.hataMetni() = hataMetni(this)

/**
 * A null, blank or unparseable code such as "#GGG" returns the default; the
 * IllegalArgumentException from parseColor is caught here.
 */
fun renk(kod: String?, varsayilan: Int = Color.parseColor("#5B6B86")): Int =
    try { if (kod.isNullOrBlank()) varsayilan else Color.parseColor(kod) } catch (_: Exception) { varsayilan }

/**
 * Soft badge: the text uses the given color, and the rounded background uses that same color at
 * alpha 34 of 255.
 */
fun TextView.rozet(metin: String, renkKodu: Int) {
    text = metin; setTextColor(renkKodu); textSize = 12f; setTypeface(typeface, Typeface.BOLD)
    setPadding(10.dp, 3.dp, 10.dp, 3.dp)
    background = GradientDrawable().apply {
        cornerRadius = 20.dp.toFloat(); setColor(ColorUtils.setAlphaComponent(renkKodu, 34))
    }
    // Visibility is set on every call, so a reused view hidden by blank text is shown again once
    // it gets non-blank text.
    visibility = if (metin.isBlank()) View.GONE else View.VISIBLE
}
@JvmName("rozetC") fun rozet(t: TextView, metin: String, renkKodu: Int) = t.rozet(metin, renkKodu)

// Oturum sona erdiğinde (401) güvenli çıkış: bildirim alma kaydını sil, yerel verileri temizle,
// çalışan servisleri durdur, giriş ekranına dön.
fun AppCompatActivity.oturumBitti(e: Throwable): Boolean {
    // Any error other than an ApiHata with kod 401 returns false, so the caller can go on with its
    // normal error handling.
    if (e !is ApiHata || e.kod != 401) return false
    // Service stops are wrapped so an exception there cannot block the clearing and redirect
    // below.
    try { SahaKonumServisi.durdur(this) } catch (_: Exception) {}
    try { CagriServisi.durdur(this); KonumServisi.durdur(this) } catch (_: Exception) {}
    Fcm.yerelSil()
    Prefs.cikis()
    mesaj(e.message ?: "Oturum sona erdi")
    // NEW_TASK with CLEAR_TASK leaves the login screen as the only activity, so Back cannot return
    // to screens from the ended session.
    startActivity(Intent(this, GirisActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
    // true tells the caller that the session end was handled and this activity is finishing.
    return true
}
@JvmName("oturumBittiC") fun oturumBitti(a: AppCompatActivity, e: Throwable) = a.oturumBitti(e)

/**
 * Solid variant: white text on a fully opaque fill of the given color, with slightly wider padding
 * than rozet.
 */
fun TextView.rozetDolu(metin: String, renkKodu: Int) {
    text = metin; setTextColor(Color.WHITE); textSize = 12f; setTypeface(typeface, Typeface.BOLD)
    setPadding(11.dp, 4.dp, 11.dp, 4.dp)
    background = GradientDrawable().apply {
        cornerRadius = 20.dp.toFloat(); setColor(renkKodu)
    }
    visibility = if (metin.isBlank()) View.GONE else View.VISIBLE
}
@JvmName("rozetDoluC") fun rozetDolu(t: TextView, metin: String, renkKodu: Int) = t.rozetDolu(metin, renkKodu)

// Haritada yol tarifi: Google Maps navigasyonunu açar, yoksa genel harita intent'ine düşer.
fun Context.yolTarifi(adres: String) {
    if (adres.isBlank()) { mesaj("Adres bilgisi yok."); return }
    // Encoding escapes spaces and commas, so the whole address fits into the q parameter.
    val q = Uri.encode(adres)
    try {
        val navi = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$q"))
            .setPackage("com.google.android.apps.maps")
        startActivity(navi)
    } catch (_: Exception) {
        // geo:0,0?q= lets any map app search the address text.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$q"))) }
        catch (_: Exception) { mesaj("Harita uygulaması bulunamadı.") }
    }
}
@JvmName("yolTarifiC") fun yolTarifi(c: Context, adres: String) = c.yolTarifi(adres)

// Koordinat varsa doğrudan o konuma yol tarifi başlatır; yoksa metin adrese düşer.
fun Context.yolTarifiKonum(lat: String, lng: String, adres: String) {
    // Both values must parse; an empty or non-numeric coordinate sends the request to the
    // text-address path.
    val la = lat.toDoubleOrNull(); val lo = lng.toDoubleOrNull()
    if (la == null || lo == null) { yolTarifi(adres); return }
    // Locale.US forces a dot decimal separator, so 41.0082 and 28.9784 become
    // "41.008200,28.978400" and the comma stays the only separator.
    val k = "%.6f,%.6f".format(Locale.US, la, lo)
    try {
        val navi = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$k"))
            .setPackage("com.google.android.apps.maps")
        startActivity(navi)
    } catch (_: Exception) {
        try {
            // The fallback centers the map on the coordinates and labels the pin with the address
            // in parentheses, or with "Servis adresi" when the address is blank.
            val uri = Uri.parse("geo:$k?q=$k(${Uri.encode(adres.ifBlank { "Servis adresi" })})")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) { mesaj("Harita uygulaması bulunamadı.") }
    }
}
@JvmName("yolTarifiKonumC") fun yolTarifiKonum(c: Context, lat: String, lng: String, adres: String) = c.yolTarifiKonum(lat, lng, adres)

fun Context.telefonAc(tel: String) {
    // Only digits and '+' are kept, so "(0212) 555 12 34" becomes "02125551234"; anything shorter
    // than 7 characters is rejected.
    val n = tel.filter { it.isDigit() || it == '+' }
    if (n.length < 7) { mesaj("Telefon numarası yok."); return }
    // ACTION_DIAL only opens the dialer with the number filled in and places no call.
    try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))) }
    catch (_: Exception) { mesaj("Telefon uygulaması açılamadı.") }
}
@JvmName("telefonAcC") fun telefonAc(c: Context, tel: String) = c.telefonAc(tel)

fun Context.anaEkranIntent(): Intent =
    if (Prefs.tip == "kullanici") Intent(this, MainActivity::class.java) else Intent(this, RolAnaActivity::class.java)
@JvmName("anaEkranIntentC") fun anaEkranIntent(c: Context) = c.anaEkranIntent()

// Oturum açılırken/oturum doğrulanırken gelen kullanıcı bilgilerini yerel oturuma yazar.
fun oturumBilgisiYaz(j: JSONObject) {
    val tip = j.s("tip").ifBlank { "kullanici" }
    Prefs.tip = tip
    // personel uses personel.ad, musteri uses ad or else unvan, and any other tip uses
    // kullanici.ad.
    val ad = when (tip) {
        "personel" -> j.optJSONObject("personel")?.s("ad") ?: ""
        "musteri"  -> j.optJSONObject("musteri")?.let { it.s("ad").ifBlank { it.s("unvan") } } ?: ""
        else       -> j.optJSONObject("kullanici")?.s("ad") ?: ""
    }
    // When the role record gives no name, ekran.ad is used, and if that is also missing the name
    // is empty.
    Prefs.kullanici = ad.ifBlank { j.optJSONObject("ekran")?.s("ad") ?: "" }
    // firma nesnesi yoksa boş yazılır.
    Prefs.firma = j.optJSONObject("firma")?.s("ad") ?: ""
    // If fcm is absent, null is stored; otherwise the object is kept as compact JSON text.
    Prefs.fcm = j.optJSONObject("fcm")?.toString()   // bu hesabın FCM bilgisi (JSON metni)
}

// Aynı telefonda hesap değişirse ÖNCEKİ hesabın koordinat/tur/bekleyen kuyruğu yeni hesaba
// sızmasın: kuyruk sahibi (tip/firma/id) değiştiyse yerel kuyruklar temizlenir.
fun kuyrukSahibiDenetle(c: Context, j: JSONObject) {
    val tip = j.s("tip").ifBlank { "kullanici" }
    // The nested record is looked up under the same key as the tip, for example "personel".
    val kayit = j.optJSONObject(tip)
    // The role record's id is used when positive, otherwise kullanici.id, otherwise 0; tip
    // "personel", firma 3, id 12 gives "personel:3:12".
    val sahipId = (kayit?.optInt("id") ?: 0).takeIf { it > 0 }
        ?: j.optJSONObject("kullanici")?.optInt("id") ?: 0
    val sahip = tip + ":" + (j.optJSONObject("firma")?.optInt("id") ?: 0) + ":" + sahipId
    val onceki = Prefs.kuyrukSahibi
    // A blank previous owner, as left after cikisYap, clears nothing; only a different non-blank
    // owner triggers clearing.
    if (onceki.isNotBlank() && onceki != sahip) {
        try { SahaPrefs.temizle(c) } catch (_: Exception) {}
        try { Kuyruk.temizle(c) } catch (_: Exception) {}
    }
    Prefs.kuyrukSahibi = sahip
}

// Güvenli çıkış: bekleyen (gönderilmemiş) kayıt varsa önce UYARIR; onaylanınca kuyruklar
// temizlenir ve bu kayıtlar silinir.
fun AppCompatActivity.cikisYap(onayli: Boolean = false) {
    var bekleyen = 0
    // If init or counting throws, bekleyen stays 0 and logout goes ahead without the warning.
    try { Kuyruk.init(this); SahaKuyruk.init(this); bekleyen = Kuyruk.adet() + SahaKuyruk.bekleyen() } catch (_: Exception) {}
    // The positive button calls back with onayli true, which skips this dialog on the second pass.
    if (bekleyen > 0 && !onayli) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Gönderilmemiş kayıtlar var")
            .setMessage("Bu telefonda internete gönderilmemiş $bekleyen kayıt var. Çıkarsanız bu kayıtlar silinir. Önce internete bağlanıp birkaç saniye beklemeniz önerilir.")
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Yine de çık") { _, _ -> cikisYap(true) }
            .show()
        return
    }
    CagriServisi.durdur(this)
    KonumServisi.durdur(this)
    try { TurPrefs.temizle(this) } catch (_: Exception) {}
    val a = this
    // Fcm.sil and the cikis request run off the main thread, where network calls are not allowed.
    Thread {
        Fcm.sil()
        // A failed cikis request is ignored, so logout still completes when the phone is offline.
        try { Api.postSenkron("cikis", emptyMap(), 8_000) } catch (_: Exception) {}
        // Clearing and navigation go back to the UI thread, because activities must be started and
        // finished there.
        a.runOnUiThread {
            // Saha (tur takip) tarafını da temizle.
            try { SahaKonumServisi.durdur(a) } catch (_: Exception) {}
            try { SahaPrefs.temizle(a) } catch (_: Exception) {}
            try { Kuyruk.temizle(a) } catch (_: Exception) {}
            // Kuyruk sahibini de temizlenen veriyle birlikte sıfırla.
            Prefs.kuyrukSahibi = ""
            Prefs.cikis()
            // These are the same flags as in oturumBitti, so the login screen starts a fresh task.
            a.startActivity(Intent(a, GirisActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            a.finish()
        }
    }.start()
}
