/*
 * Exercises the SOS screen: a short touch asks for confirmation, and the confirmed alarm reaches
 * the fake server with its message and the simulated location. A second tap inside the following
 * minute opens no dialog. A hold longer than two seconds while offline sends without asking and
 * leaves the alarm in SahaKuyruk until gonder runs. dokun makes the touches and moves the main
 * looper's clock between down and up, so the screen sees the intended press length.
 */
package com.telbelia.mobil.saha

import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SosTest {
    /**
     * Only alarm rows that have a tip field are counted, so single() below expects exactly one
     * such row.
     */
    private fun alarmlar() = Saha.veri.satirlar("alarmlar").filter { it.has("tip") }

    /**
     * Sends DOWN at time 0, advances the looper by sure milliseconds, then sends UP stamped at
     * sure. A value of 100 therefore acts as a tap, and 2100 is longer than the two-second hold.
     */
    private fun dokun(v: TextView, sure: Long) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sure))
        v.dispatchTouchEvent(MotionEvent.obtain(0, sure, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun sosOnaylaGiderKilitlenirBasiliTutunaKuyrugaGirer() {
        Saha.giris()
        val a = Saha.kutu("SOS", SosActivity::class.java).get()
        val sos = a.findViewById<TextView>(R.id.sosDugme)
        val durum = a.findViewById<TextView>(R.id.durum)
        a.findViewById<EditText>(R.id.mesaj).setText("Depoda duman var")
        // a short tap asks first
        dokun(sos, 100)
        assertEquals("SOS gönderilsin mi?", Saha.baslik())
        Saha.dugme()
        Harness.bekle { durum.text == a.getString(R.string.saha_sos_iletildi) }
        val x = alarmlar().single()
        assertEquals("sos", x.optString("tur")); assertEquals("manuel", x.optString("tip"))
        // The latitude is the 41.0082 fix from Saha.giris, written with seven decimals.
        assertEquals("Depoda duman var", x.optString("metin")); assertEquals("41.0082000", x.optString("lat"))
        // locked for a minute: a tap asks nothing
        val onceki = ShadowDialog.getLatestDialog()
        dokun(sos, 100)
        // The latest dialog is still the same object, which proves the locked tap created no new
        // confirmation.
        assertSame(onceki, ShadowDialog.getLatestDialog())

        // a minute later, offline, holding 2 s sends at once; it waits in the queue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Saha.kapat()
        dokun(sos, 2100)
        Harness.bekle { durum.text == a.getString(R.string.saha_sos_kuyrukta) }
        assertEquals(1, SahaKuyruk.adet())
        Saha.ac()
        SahaKuyruk.gonder()
        assertEquals(2, alarmlar().size)
        // The second alarm's tip is "sos", unlike the "manuel" of the confirmed tap, so this row
        // is the one sent by the hold.
        assertEquals("sos", alarmlar()[1].optString("tip"))
    }
}
