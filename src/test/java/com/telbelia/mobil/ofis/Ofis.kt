package com.telbelia.mobil.ofis

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.telbelia.mobil.Harness
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Opens a screen as MainActivity's entry does, logged in as the office account. */
fun <T : Activity> ac(c: Class<T>, vararg ekstra: Pair<String, Any>): T {
    Harness.giris("ofis@firma.test")
    val i = Intent(RuntimeEnvironment.getApplication(), c)
    ekstra.forEach { (k, v) -> if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v as Int) }
    return Robolectric.buildActivity(c, i).setup().get()
}

fun metin(a: Activity, t: String): Boolean = Harness.bul(a.window.decorView, t) != null

fun toast(): String = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

fun pencere(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Every view of this type under kok, in order. */
fun <T : View> hepsi(kok: View, c: Class<T>): List<T> =
    (if (c.isInstance(kok)) listOf(c.cast(kok)!!) else emptyList()) +
        ((kok as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hepsi(g.getChildAt(it), c) } } ?: emptyList())

/** Harness.bekle, letting the main looper's clock run too (the screens wait before searching). */
fun bekle(kosul: () -> Boolean) = Harness.bekle {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    kosul()
}

/** The stand-in answers no more (a closed port), then again. */
const val KAPALI = "https://127.0.0.1:9"
