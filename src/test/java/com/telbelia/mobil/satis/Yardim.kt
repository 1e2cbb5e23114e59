package com.telbelia.mobil.satis

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.telbelia.mobil.Harness
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Small steps the customer, sale and quote tests share. */
object Y {
    fun kok(a: Activity): View = a.window.decorView
    fun dlg(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    /** A dialog button; its handler runs on the looper. */
    fun dugme(d: AlertDialog, hangi: Int = DialogInterface.BUTTON_POSITIVE) {
        d.getButton(hangi).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** Waits until the latest dialog shows with this text (a title, a message, a row). */
    fun dlgGor(metin: String): AlertDialog {
        Harness.bekle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && Harness.bul(it.window!!.decorView, metin) != null } == true }
        return dlg()
    }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun <T : View> tumu(kok: View, c: Class<T>): List<T> =
        (if (c.isInstance(kok)) listOf(c.cast(kok)) else emptyList()) +
            (if (kok is ViewGroup) (0 until kok.childCount).flatMap { tumu(kok.getChildAt(it), c) } else emptyList())

    /** Lets the fake clock run (typing pauses), then the main looper. */
    fun zaman(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun yaz(e: EditText, t: String) { e.setText(t); zaman() }
    fun gor(kok: View, metin: String) = Harness.bekle { Harness.bul(kok, metin) != null }

    /** Opens what the last click started, the way the app would. */
    fun <A : Activity> ac(onceki: Activity, c: Class<A>): A {
        val i: Intent = shadowOf(onceki).nextStartedActivity
        check(i.component?.className == c.name) { "açılan: ${i.component?.className}" }
        return Robolectric.buildActivity(c, i).setup().get()
    }

    /** A search dialog (customer / stock picker): types, waits for rows, taps the row at [sira]. */
    fun aramaSec(q: String, sira: Int = 0) {
        val d = dlg()
        yaz(tumu(d.window!!.decorView, EditText::class.java).first(), q)
        val l = tumu(d.window!!.decorView, ListView::class.java).first()
        Harness.bekle { l.adapter.count > sira }
        l.performItemClick(null, sira, 0)
    }

    /** Picks row [sira] of a single-choice list dialog (secenekSec). */
    fun listedenSec(sira: Int) { val l = dlg().listView; l.performItemClick(null, sira, 0) }
}
