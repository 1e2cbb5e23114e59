/*
 * Konum gets one location fix and delivers it to a callback. al first checks permission and
 * collects the enabled GPS and network providers. It returns the newest last-known fix at once if
 * that fix is fresh and accurate enough. Otherwise it registers a listener on every enabled
 * provider and finishes on the first update or after a 15-second timeout. At the end it removes
 * all listeners and falls back to the older fix. metin turns a fix into a coordinate string.
 */
package com.telbelia.mobil

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Bir kerelik konum alma. Önce son bilinen konum (taze ise anında döner),
 * yoksa tek seferlik güncelleme beklenir.
 */
object Konum {

    /**
     * Either fine or coarse permission is enough.
     */
    fun izinVar(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun al(c: Context, sonuc: (Location?) -> Unit) {
        if (!izinVar(c)) { sonuc(null); return }
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run { sonuc(null); return }
        val saglayicilar = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { try { lm.isProviderEnabled(it) } catch (e: Exception) { false } }
        // Son bilinen konum — taze ise anında kullanılır.
        val sonKonumlar = saglayicilar.mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: Exception) { null } }
        val taze = sonKonumlar.maxByOrNull { it.time }
        // A fix 90 s old with 50 m accuracy is returned immediately; a fix 3 minutes old or 150 m
        // accurate goes on to a fresh request.
        if (taze != null && System.currentTimeMillis() - taze.time < 2 * 60_000L && taze.accuracy < 100f) {
            sonuc(taze); return
        }
        // With no enabled provider, sonKonumlar is empty and taze is null, so the callback
        // receives null.
        if (saglayicilar.isEmpty()) { sonuc(taze); return }
        // Tek seferlik güncelleme — ilk gelen döner, izleme yapılmaz.
        val ana = Handler(Looper.getMainLooper())
        var bitti = false
        val dinleyiciler = mutableListOf<LocationListener>()
        // The bitti flag makes only the first caller deliver a result. Later updates from another
        // provider, or the timeout firing after success, do nothing.
        fun bitir(l: Location?) {
            if (bitti) return; bitti = true
            dinleyiciler.forEach { try { lm.removeUpdates(it) } catch (e: Exception) {} }
            sonuc(l ?: taze)
        }
        saglayicilar.forEach { p ->
            val d = object : LocationListener {
                override fun onLocationChanged(l: Location) = bitir(l)
                @Deprecated("Android 10 ve öncesi için")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            dinleyiciler.add(d)
            // Zero time and distance thresholds make the first update arrive as soon as possible.
            // A provider that fails to register is ignored, and the timeout still ends the
            // request.
            try { lm.requestLocationUpdates(p, 0L, 0f, d, Looper.getMainLooper()) } catch (e: Exception) {}
        }
        // This timer is not cancelled on success; bitti turns its later call into a no-op.
        ana.postDelayed({ bitir(null) }, 15_000)
    }

    /**
     * Locale.US keeps a decimal point in any device locale. For example, "41.012345,28.978901"
     * uses six decimals, and a null fix gives an empty string.
     */
    fun metin(l: Location?): String =
        if (l == null) "" else String.format(Locale.US, "%.6f,%.6f", l.latitude, l.longitude)
}
