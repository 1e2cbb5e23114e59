/*
 * Shared helpers for the field screens: palette colours, card normalisation and hashing,
 * session-loss handling, a notification permission check, date and duration formatting, JSON array
 * iteration and a server-adjusted clock. Each helper with a second form, either an extension or a
 * top-level wrapper, gives that form its own JvmName so the two do not share one JVM signature.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telbelia.mobil.Fcm
import com.telbelia.mobil.GirisActivity
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.mesaj
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

val SAHA_LACIVERT: Int = Color.parseColor("#0B1B3F")
val SAHA_GRI: Int = Color.parseColor("#5B6B86")
val SAHA_YESIL: Int = Color.parseColor("#12A150")
val SAHA_KIRMIZI: Int = Color.parseColor("#E5484D")
val SAHA_TURUNCU: Int = Color.parseColor("#E8890C")
val SAHA_MAVI: Int = Color.parseColor("#1F5EFF")

/** Kartı büyük harfe çevirir; yalnız A-Z, 0-9, '_' ve '.' kalır. */
fun kartNorm(k: String): String =
    k.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '.' }
@JvmName("kartNormE") fun String.kartNorm() = kartNorm(this)

/** Şirket kimliği ve normalleştirilmiş karttan SHA-256 özetinin ilk 16 onaltılık hanesi. */
fun kartOzet(sirketId: Int, kart: String): String {
    // For sirketId 7 and card 'ab-12.x', the hashed text is '7|AB12.X'. The company id keeps equal
    // cards of different companies apart.
    val ham = "$sirketId|${kartNorm(kart)}"
    val d = MessageDigest.getInstance("SHA-256").digest(ham.toByteArray())
    // Each byte becomes two hex digits, so the 16 characters keep the first 8 of the 32 digest
    // bytes.
    return d.joinToString("") { "%02x".format(it) }.take(16)
}

/** Oturum düştüyse konum servisi durur, yerel oturum silinir ve akış Giriş'e döner. True = yakalandı. */
fun AppCompatActivity.sahaOturumBitti(e: Throwable): Boolean {
    // Returning false lets the caller handle any other error itself.
    if (!SahaApi.oturumDustu(e)) return false
    SahaKonumServisi.durdur(this)
    Fcm.yerelSil()
    Prefs.cikis()
    mesaj(e.message ?: "Oturum sona erdi")
    // NEW_TASK with CLEAR_TASK drops the whole back stack, so no screen of the ended session
    // remains.
    startActivity(
        Intent(this, GirisActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    finish()
    return true
}
@JvmName("sahaOturumBittiC") fun sahaOturumBitti(a: AppCompatActivity, e: Throwable) = a.sahaOturumBitti(e)

/** Android 13+ için POST_NOTIFICATIONS durumu (eski sürümde daima true). */
fun bildirimIzniVar(c: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/** '2026-07-10 08:15:00' → '10.07.2026 08:15'; eşleşmezse metin aynen döner. */
fun trTarih(t: String): String {
    // The pattern is anchored only at the start, so trailing seconds or zone text are dropped. The
    // time part is optional.
    val g = Regex("^(\\d{4})-(\\d{2})-(\\d{2})(?:[ T](\\d{2}):(\\d{2}))?").find(t)?.groupValues
        ?: return t
    // For '2026-07-10' alone, group 4 is empty and the result is '10.07.2026'.
    val saat = if (g[4].isNotEmpty()) " ${g[4]}:${g[5]}" else ""
    return "${g[3]}.${g[2]}.${g[1]}$saat"
}
@JvmName("trTarihE") fun String.trTarih() = trTarih(this)

/** Dakikayı insanca süreye çevirir (ör. 95 → '1 sa 35 dk'). */
fun dkMetin(dk: Int): String =
    if (dk < 60) "$dk dk" else "${dk / 60} sa" + (if (dk % 60 > 0) " ${dk % 60} dk" else "")
@JvmName("dkMetinE") fun Int.dkMetin() = dkMetin(this)

fun JSONArray.nesneler(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
@JvmName("nesnelerC") fun nesneler(a: JSONArray) = a.nesneler()

/** Cihaz saatine kayıtlı saat farkını uygular. */
fun sahaSimdiMs(): Long = System.currentTimeMillis() + SahaPrefs.saatFarkMs
