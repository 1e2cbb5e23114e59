/*
 * Runs a foreground location service while a signed-in personnel account has tracking on.
 * onStartCommand shows the notification. Once per service it registers the GPS and network
 * listeners, the step counter and crash detection, then starts the tik loop on the main looper.
 * Every fix goes through yeni, which stores it in son and adds patrol distance. Each tik queues
 * son with the step count and calls gonder, which sends the queue on a worker thread; a false
 * result or a lost session posts stopSelf back to the main looper, and onDestroy undoes the setup.
 */
package com.telbelia.mobil.saha

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import org.json.JSONObject

/** Mesai (ve açık devriye) boyunca konum takibi.
 *
 *  - Ön planda bir bildirimle çalışır; her SahaPrefs.konumAralikSn saniyede son ölçümü adım
 *    sayısıyla SahaKuyruk'a ekler ve kuyruğu gönderir.
 *  - Sunucu konum_takip=false derse (ya da oturum düşerse) kendini durdurur.
 *  - Açık devriyede yürünen mesafeyi SahaPrefs.devriyeMesafe'ye ekler.
 *  - Çarpma algılamayı (CarpmaServisi) açar, kapatır ve son konumu ona verir. */
class SahaKonumServisi : Service() {

    /**
     * Set by the first start command that gets past the checks; while it is non-null, later start
     * commands skip the whole setup block and only refresh the notification.
     */
    private var lm: LocationManager? = null
    private var sm: SensorManager? = null
    /**
     * Main-thread handler that runs tik and the stopSelf calls posted from gonder's worker thread;
     * onDestroy clears everything queued on it.
     */
    private val ana = Handler(Looper.getMainLooper())
    /**
     * Latest fix from either provider or from Konum.al; it is never cleared, so tik queues it
     * again on every tick even when no new fix has arrived.
     */
    private var son: Location? = null
    /**
     * gonder checks and sets this on the main looper, since it is called only from tik, and the
     * worker clears it in finally, so at most one send thread runs at a time.
     */
    @Volatile private var gonderiliyor = false

    /**
     * Both providers deliver to this one listener on the main looper, so yeni receives GPS and
     * network fixes interleaved.
     */
    private val dinleyici = object : LocationListener {
        override fun onLocationChanged(location: Location) = yeni(location)
        @Deprecated("Android 10 ve öncesi için")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /** Adım sayacı açılıştan beri toplamı verir; başlangıç SahaPrefs'te tutulur. */
    private val adimlar = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val v = e.values[0]
            // İlk okuma ya da cihaz yeniden başladı (sayaç sıfırlandı): sayım kaldığı yerden sürer.
            if (SahaPrefs.adimBaslangic < 0f || v < SahaPrefs.adimBaslangic) SahaPrefs.adimBaslangic = v - SahaPrefs.adimSon
            // A negative start means unset. For example, with the start unset and adimSon 0, a
            // reading of 5000 sets the start to 5000 and adimSon to 0, and a later reading of 5120
            // gives adimSon 120.
            SahaPrefs.adimSon = (v - SahaPrefs.adimBaslangic).toInt()
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * The delay is reread from SahaPrefs on every run, so a changed konumAralikSn applies from the
     * next tick, while the location request keeps the interval it was registered with.
     */
    private val tik = object : Runnable {
        override fun run() {
            // A failure to queue the point is swallowed so the send and the rescheduling below
            // still happen.
            son?.let { try { SahaKuyruk.konumEkle(it, SahaPrefs.adimSon) } catch (_: Exception) {} }
            gonder()
            ana.postDelayed(this, SahaPrefs.konumAralikSn * 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The stores are initialised before anything else, because onStartCommand, the listeners
        // and tik all read them.
        Prefs.init(this); SahaPrefs.init(this); SahaKuyruk.init(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(KANAL, "Mesai konumu", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Rechecked on every start, including a sticky restart with a null intent; if the key, the
        // personnel role, the tracking flag or the permission is missing, the service stops and
        // asks not to be restarted.
        if (!calisabilir(this)) { stopSelf(); return START_NOT_STICKY }
        // Tapping the notification opens VardiyamActivity; newer Android versions require a
        // PendingIntent to declare its mutability, hence FLAG_IMMUTABLE.
        val ac = PendingIntent.getActivity(this, 0, Intent(this, VardiyamActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val bildirim = NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_m_konum)
            .setContentTitle("Mesai konumu paylaşılıyor")
            .setContentText("Mesai süresince konumunuz yöneticinizle paylaşılır.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(ac)
            .build()
        try {
            // The location service type is passed only from Android 10 on; if the foreground start
            // throws, the service stops instead of running without a notification.
            ServiceCompat.startForeground(this, BILDIRIM_ID, bildirim,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        } catch (_: Exception) { stopSelf(); return START_NOT_STICKY }
        // Dinleyiciler servis başına bir kez kurulur.
        if (lm == null) {
            lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // Only providers enabled at this moment are registered, so one turned on later is not
            // used until the service is created again; a minimum distance of 0 limits updates by
            // time only.
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (lm?.isProviderEnabled(p) == true)
                        lm?.requestLocationUpdates(p, SahaPrefs.konumAralikSn * 1000L, 0f, dinleyici, Looper.getMainLooper())
                } catch (_: Exception) {}
            }
            sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            // On a device without a step counter nothing is registered, and adimSon keeps its last
            // stored value.
            sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
                sm?.registerListener(adimlar, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
            CarpmaServisi.baslat(this)
            // An initial fix is requested so son can be set before the first tik; a null result is
            // ignored.
            Konum.al(this) { ilk -> if (ilk != null) yeni(ilk) }
            // The first tik runs one interval after setup, not at once.
            ana.postDelayed(tik, SahaPrefs.konumAralikSn * 1000L)
        }
        // Lets the system recreate the service after killing it, and that restart goes through
        // calisabilir again.
        return START_STICKY
    }

    private fun yeni(l: Location) {
        val onceki = son
        // Açık devriyede yürünen yol birikir.
        if (onceki != null && !SahaPrefs.devriye.isNullOrBlank())
            // distanceTo gives metres, so each step adds metres; nothing is added for the first
            // fix or while no patrol is open.
            SahaPrefs.devriyeMesafe = SahaPrefs.devriyeMesafe + onceki.distanceTo(l)
        son = l
        // Crash detection gets every fix, whether or not a patrol is open.
        CarpmaServisi.sonKonum = l
    }

    private fun gonder() {
        if (gonderiliyor) return
        gonderiliyor = true
        Thread {
            try {
                // Sunucu takibi kapattıysa servis durur.
                if (SahaKuyruk.gonder() == false) ana.post { stopSelf() }
            } catch (e: Exception) {
                // Only a lost session stops the service; any other error is dropped, and the next
                // tik tries the send again.
                if (SahaApi.oturumDustu(e)) ana.post { stopSelf() }
            } finally { gonderiliyor = false }
        }.start()
    }

    override fun onDestroy() {
        // Cancels the pending tik and any stopSelf still queued from a send thread; a send thread
        // that is already running still finishes.
        ana.removeCallbacksAndMessages(null)
        try { lm?.removeUpdates(dinleyici) } catch (_: Exception) {}
        sm?.unregisterListener(adimlar)
        CarpmaServisi.durdur()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val KANAL = "saha_konum"
        /**
         * Differs from TurKonumServisi's id, so both notifications can be shown at the same time.
         */
        private const val BILDIRIM_ID = 3

        private fun calisabilir(c: Context): Boolean {
            // Initialises the stores itself because baslat and guncelle can be called while no
            // instance of the service exists.
            Prefs.init(c); SahaPrefs.init(c); SahaKuyruk.init(c)
            return !Prefs.anahtar.isNullOrBlank() && Prefs.tip == "personel" &&
                SahaPrefs.konumTakip && Konum.izinVar(c)
        }

        /** Takip açıksa ve izin varsa servisi başlatır. */
        fun baslat(c: Context) {
            if (!calisabilir(c)) return
            // An error from the platform start call is swallowed, and the service then does not
            // run.
            try { ContextCompat.startForegroundService(c, Intent(c, SahaKonumServisi::class.java)) }
            catch (_: Exception) {}
        }

        fun durdur(c: Context) {
            c.stopService(Intent(c, SahaKonumServisi::class.java))
        }

        /** Sunucunun mesai bilgisindeki konum_takip'e (null ise saklı değere) göre başlatır ya da durdurur. */
        fun guncelle(c: Context, mesai: JSONObject?) {
            SahaPrefs.init(c)
            // optBoolean gives false when konum_takip is absent, so a mesai object without it
            // stops tracking; only a null mesai keeps the stored value.
            if (mesai != null) SahaPrefs.konumTakip = mesai.optBoolean("konum_takip")
            if (SahaPrefs.konumTakip) baslat(c) else durdur(c)
        }
    }
}
