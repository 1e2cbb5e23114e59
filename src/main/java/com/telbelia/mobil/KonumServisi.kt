package com.telbelia.mobil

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
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Arka planda konum paylaşımı.
 *
 * Tasarım notları:
 *  - "Paylaş" anahtarı açıkken ön planda bir bildirimle çalışır (Android zorunluluğu). Kullanıcı
 *    bildirimdeki "Durdur" ile veya uygulama içinden kapatınca durur.
 *  - Sürekli yayın DEĞİL: sağlayıcıdan en çok dakikada bir / 30 m yer değişiminde ölçüm ister; son
 *    gönderimden 50 sn geçmediyse ve 150 m'den az yer değiştiyse yollamaz, hareketsizken de yaklaşık
 *    4 dakikada bir yollar. Ağ ölçümü, yakın zamandaki daha isabetli GPS ölçümünün üzerine yazılmaz.
 *  - Sunucudan HTTP 401 gelirse paylaşımı kapatıp, 403 gelirse yalnızca servis kendini durdurur.
 */
class KonumServisi : Service() {

    private var locationManager: LocationManager? = null
    private val ana = Handler(Looper.getMainLooper())

    private var son: Location? = null            // alınan son ölçüm
    private var sonGonderim: Long = 0L
    @Volatile private var gonderiliyor = false

    private val dinleyici = object : LocationListener {
        override fun onLocationChanged(location: Location) = yeni(location)
        @Deprecated("Android 10 ve öncesi için")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    // Hareketsiz kalsa da seyrekçe yolla.
    private val nabiz = object : Runnable {
        override fun run() {
            val cur = son
            // The timer fires every 240 s, but the check uses 230 s. This 10 s margin means a send
            // made by the previous tick never blocks the next one, so a device standing still
            // reports about every 4 minutes.
            if (cur != null && System.currentTimeMillis() - sonGonderim > 230_000L) gonder(cur)
            // This always reschedules itself. Only the removeCallbacksAndMessages call in
            // onDestroy ends the loop.
            ana.postDelayed(this, NABIZ_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        kanal(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DURDUR) {
            // Clearing the preference keeps baslat from starting the service again after the user
            // taps "Durdur".
            Prefs.konumPaylas = false
            stopSelf()
            return START_NOT_STICKY
        }
        // Paylaşım kapalı / oturum yok / izin yok → çalışma, çık.
        if (Prefs.anahtar.isNullOrBlank() || Prefs.tip != "kullanici" || !Prefs.konumPaylas ||
            !Konum.izinVar(this)
        ) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Request codes 0 and 1 keep the two PendingIntents apart. Android 12+ requires
        // FLAG_IMMUTABLE or FLAG_MUTABLE to be set.
        val acum = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val durdurum = PendingIntent.getService(
            this, 1, Intent(this, KonumServisi::class.java).setAction(DURDUR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val bildirim = NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_m_konum)
            .setContentTitle("Canlı konum paylaşılıyor")
            .setContentText("Yöneticiniz sahadaki konumunuzu haritada görebilir.")
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(ContextCompat.getColor(this, R.color.marka))
            .setContentIntent(acum)
            .addAction(0, "Durdur", durdurum)
            .build()

        // startForeground can throw on newer Android versions, for example when a foreground start
        // is not allowed at that moment.
        try {
            // Android 10+: konum tipiyle bildir.
            val tur = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else 0
            ServiceCompat.startForeground(this, BILDIRIM_ID, bildirim, tur)
        } catch (e: Exception) {
            // Ön plana geçilemedi → çalışmadan çık.
            stopSelf()
            return START_NOT_STICKY
        }

        // Providers and the heartbeat are registered once per service instance. A repeated
        // onStartCommand, such as a second baslat call, only re-posts the notification and never
        // adds a second listener or timer.
        if (locationManager == null) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // A provider disabled at this moment is skipped and is not registered later for this
            // instance.
            for (saglayici in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (locationManager?.isProviderEnabled(saglayici) == true) {
                        locationManager?.requestLocationUpdates(
                            saglayici, MIN_SURE_MS, MIN_MESAFE_M, dinleyici, Looper.getMainLooper(),
                        )
                    }
                } catch (e: SecurityException) {
                    // izin yok — yoksay
                } catch (e: Exception) {
                    // sağlayıcı yok → öteki dener
                }
            }
            // İlk konumu hemen al.
            // A lookup that answers after the service stopped (onDestroy clears locationManager)
            // sends nothing.
            Konum.al(this) { ilk -> if (ilk != null && locationManager != null) yeni(ilk) }
            ana.postDelayed(nabiz, NABIZ_MS)
        }
        // The system may restart the service with a null intent. The preference and permission
        // checks above then run again.
        return START_STICKY
    }

    private fun yeni(l: Location) {
        // Ağ konumunu yakın zamandaki daha isabetli GPS ölçümünün üzerine yazma.
        val cur = son
        // Accuracy is a radius in metres, so a larger value is worse. Example: GPS at 8 m, then
        // network at 40 m 60 s later is dropped. The same network fix 130 s later is kept.
        if (cur != null && l.provider == LocationManager.NETWORK_PROVIDER &&
            cur.provider == LocationManager.GPS_PROVIDER &&
            l.time - cur.time < 120_000 && l.accuracy > cur.accuracy
        ) return
        son = l
        val now = System.currentTimeMillis()
        val gon = sonGonderilen
        // Distance is measured from the last sent fix, not the last received one. Example: 20 s
        // after a send and 200 m away, it sends. 40 s after and 100 m away, it waits. The first
        // fix always sends because gon is null.
        if (gon != null && (now - sonGonderim) < MIN_GONDERIM_MS &&
            l.distanceTo(gon) < 150f
        ) return
        gonder(l)
    }

    private var sonGonderilen: Location? = null

    private fun gonder(l: Location) {
        // Only one request is in flight at a time. A fix that arrives meanwhile is still kept in
        // son, and the heartbeat can carry it later.
        if (gonderiliyor) return
        gonderiliyor = true
        // These are set before the request completes, so a failed send still restarts both the 50
        // s window and the heartbeat clock.
        sonGonderim = System.currentTimeMillis()
        sonGonderilen = l
        val pil = try {
            (getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) { -1 }
        val alan = mutableMapOf(
            "lat" to l.latitude.toString(),
            "lng" to l.longitude.toString(),
            "dogruluk" to l.accuracy.toInt().toString(),
            "hiz" to if (l.hasSpeed()) l.speed.toString() else "",
        )
        // The -1 sentinel and any other value outside 0–100 leave the "pil" field out.
        if (pil in 0..100) alan["pil"] = pil.toString()
        // The request runs off the main thread. stopSelf and the preference change are posted back
        // to the main looper.
        Thread {
            try {
                Api.postSenkron("konum", alan)
            } catch (e: ApiHata) {
                if (e.kod == 401) {
                    // Oturum düştü / paylaşım yetkisi yok → paylaşımı kapat ve dur.
                    ana.post { Prefs.konumPaylas = false; stopSelf() }
                } else if (e.kod == 403) {
                    // Yetkisiz gönderici → yalnızca dur.
                    ana.post { stopSelf() }
                }
            } catch (_: Exception) {
                // geçici hata — sonraki ölçüm/nabız dener
            } finally {
                // This runs whatever the outcome, so one failure cannot block all later sends.
                gonderiliyor = false
            }
        }.start()
    }

    override fun onDestroy() {
        ana.removeCallbacksAndMessages(null)
        try { locationManager?.removeUpdates(dinleyici) } catch (_: Exception) {}
        locationManager = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val KANAL = "konum"
        private const val BILDIRIM_ID = 2
        private const val DURDUR = "com.telbelia.mobil.KONUM_DURDUR"
        private const val MIN_SURE_MS = 60_000L   // sağlayıcı iste: en çok dakikada bir
        private const val MIN_MESAFE_M = 30f      // veya 30 m yer değişiminde
        private const val MIN_GONDERIM_MS = 50_000L
        private const val NABIZ_MS = 240_000L     // en az 4 dakikada bir

        private fun kanal(c: Context) {
            val man = c.getSystemService(NotificationManager::class.java) ?: return
            // This runs on every onCreate. Recreating a channel with the same id keeps the user's
            // importance setting.
            man.createNotificationChannel(
                NotificationChannel(KANAL, "Canlı konum", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Konum paylaşımı açıkken görünür"
                    setShowBadge(false)
                },
            )
        }

        /** Uygun koşullar tamamsa servisi başlat. */
        fun baslat(c: Context) {
            Prefs.init(c)
            // The same checks as onStartCommand: a foreground start that the service would stop
            // without calling startForeground crashes the app on Android 8+.
            if (Prefs.anahtar.isNullOrBlank() || Prefs.tip != "kullanici" || !Prefs.konumPaylas || !Konum.izinVar(c)) return
            try { ContextCompat.startForegroundService(c, Intent(c, KonumServisi::class.java)) }
            catch (_: Exception) { /* başlatılamadı — yoksay */ }
        }

        fun durdur(c: Context) {
            // This leaves konumPaylas unchanged, so a later baslat call can start sharing again.
            c.stopService(Intent(c, KonumServisi::class.java))
        }
    }
}
