/*
 * Tests crash detection. While the location service runs, CarpmaServisi listens to the
 * accelerometer, and a hard knock followed by stillness opens SosActivity and posts a saha_alarm
 * notification. Answering iyiyim clears the pending alarm so none is stored, while an unanswered
 * one is stored as a carpma alarm after the wait. Destroying the service removes the listener.
 */
package com.telbelia.mobil.saha

import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CarpmaTest {
    private val sm get() = Saha.app.getSystemService(SensorManager::class.java)

    /**
     * Sends one accelerometer reading of g times standard gravity on the z axis, so values are in
     * m/s² as SensorEvent expects; 5f gives about 49 m/s².
     */
    private fun ivme(g: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, 0f, g * 9.80665f)).build())

    /** A hard knock, then the phone lies still for six seconds. */
    private fun carp() {
        // Each call first moves the clock three minutes on, so the second knock comes well after
        // the first one's readings.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        ivme(5f)
        // 30 readings 200 ms apart make six seconds of stillness at 1 g.
        repeat(30) { ShadowSystemClock.advanceBy(Duration.ofMillis(200)); ivme(1f) }
    }

    @Test fun darbeVeHareketsizlikAlarmAcarIyiyimSusturur() {
        Saha.giris()
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // An open working period for hesap_id 2, with an empty bitis.
        Saha.veri.ekle("mesailer", JSONObject().put("hesap_id", 2).put("baslangic", "2026-01-01 08:00:00").put("bitis", ""))
        // crash detection runs with the tracking of a working period
        SahaPrefs.konumTakip = true
        val servis = Robolectric.buildService(SahaKonumServisi::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(sm).hasListener(CarpmaServisi))

        carp()
        val i = shadowOf(Saha.app).nextStartedActivity
        assertEquals(SosActivity::class.java.name, i.component!!.className)
        // The knock's strength travels in the CARPMA extra; the 5 g knock must give at least 4.
        assertTrue(i.getFloatExtra(SosActivity.CARPMA, 0f) >= 4f)
        assertTrue(shadowOf(Saha.app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.channelId == "saha_alarm" })
        val sos = Robolectric.buildActivity(SosActivity::class.java, i).setup().get()
        assertEquals(View.VISIBLE, sos.findViewById<View>(R.id.carpmaKutu).visibility)
        sos.findViewById<View>(R.id.iyiyim).performClick()
        assertNull(CarpmaServisi.bekleyen)
        // 50 s is past the 45 s automatic send, so finding no carpma alarm shows the dismissal
        // held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertTrue(Saha.veri.satirlar("alarmlar").none { it.optString("tur") == "carpma" })

        // nobody answers: the alarm goes by itself after 45 s
        carp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        Harness.bekle { Saha.veri.satirlar("alarmlar").any { it.optString("tur") == "carpma" } }

        // tracking ends, detection with it
        servis.destroy()
        assertFalse(shadowOf(sm).hasListener(CarpmaServisi))
    }
}
