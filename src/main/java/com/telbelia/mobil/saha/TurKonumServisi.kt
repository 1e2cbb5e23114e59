/*
 * Records the route of an open mobile tour in a foreground service. Each location fix becomes a
 * JSON point appended to the TurPrefs buffer. A new thread then calls tamponuGonder, which posts
 * the buffered points to tur_iz and drops them only after the post returns. A failed post leaves
 * the points for the next fix or for TurIzleme to send. The service runs until durdur is called or
 * the system stops it.
 */
package com.telbelia.mobil.saha

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.telbelia.mobil.Api
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import java.util.Locale
import org.json.JSONObject

/** Açık mobil tur boyunca izi kaydeder: her TurPrefs.aralikSn saniyede ya da TurPrefs.mesafeM metrede bir nokta
 *  TurPrefs tamponuna eklenir ve tampon sunucuya gönderilir (ağ yoksa tamponda bekler). */
class TurKonumServisi : Service() {

    /**
     * While non-null, later start commands skip registering the listener, so aralikSn and mesafeM
     * are read only once per service.
     */
    private var lm: LocationManager? = null

    private val dinleyici = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            // Locale.US keeps '.' as the decimal mark under any device locale, so 41.0082 is sent
            // as "41.0082000". zaman is the fix time in Unix seconds, and acc is the accuracy in
            // metres with its fraction dropped.
            TurPrefs.ekle(JSONObject().put("lat", String.format(Locale.US, "%.7f", l.latitude))
                .put("lng", String.format(Locale.US, "%.7f", l.longitude))
                .put("acc", l.accuracy.toInt()).put("zaman", l.time / 1000))
            // Every fix starts its own thread, and the synchronized tamponuGonder makes them post
            // one at a time; any error leaves the points for a later send.
            Thread { try { tamponuGonder() } catch (_: Exception) {} }.start()
        }
        @Deprecated("Android 10 ve öncesi için")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this); TurPrefs.init(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(KANAL, "Mobil tur", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // turId 0 means no open tour, so the service stops and asks not to be restarted.
        if (TurPrefs.turId == 0 || !Konum.izinVar(this)) { stopSelf(); return START_NOT_STICKY }
        val bildirim = NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_m_konum)
            .setContentTitle("Mobil tur sürüyor · ${TurPrefs.turNo}")
            .setContentText("Tur boyunca güzergâhınız kaydedilir.")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, TurActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        try {
            ServiceCompat.startForeground(this, BILDIRIM_ID, bildirim,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        } catch (_: Exception) { stopSelf(); return START_NOT_STICKY }
        if (lm == null) {
            lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // Only providers enabled now are registered; a SecurityException is skipped for that
            // provider alone.
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) try {
                if (lm?.isProviderEnabled(p) == true) lm?.requestLocationUpdates(p, TurPrefs.aralikSn * 1000L,
                    TurPrefs.mesafeM.toFloat(), dinleyici, Looper.getMainLooper())
            } catch (_: SecurityException) {}
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Only the location updates are removed; points still in the TurPrefs buffer stay there.
        try { lm?.removeUpdates(dinleyici) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val KANAL = "tur_konum"
        private const val BILDIRIM_ID = 4

        fun baslat(c: Context) {
            // Only the permission is checked here; a missing tour is caught in onStartCommand.
            if (!Konum.izinVar(c)) return
            try { ContextCompat.startForegroundService(c, Intent(c, TurKonumServisi::class.java)) } catch (_: Exception) {}
        }

        fun durdur(c: Context) {
            c.stopService(Intent(c, TurKonumServisi::class.java))
        }

        /** Tampondaki noktaları sunucuya gönderir (tur_iz) ve gönderilenleri tampondan düşer; hata fırlatabilir. */
        @Synchronized
        fun tamponuGonder() {
            // The snapshot is what gets posted, and dus receives the snapshot's count rather than
            // the buffer's size after the post, which can grow through fixes that arrive
            // meanwhile.
            val t = TurPrefs.tampon()
            if (t.length() == 0) return
            // If the post throws, dus is skipped and the buffer is left unchanged; an empty buffer
            // never reaches the server.
            Api.postSenkron("tur_iz", mapOf("tur_id" to TurPrefs.turId.toString(), "noktalar" to t.toString()))
            TurPrefs.dus(t.length())
        }
    }
}
