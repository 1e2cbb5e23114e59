/*
 * Watches the accelerometer for a crash pattern and raises an alarm that is sent automatically
 * unless the user cancels it. baslat registers the listener once per start. onSensorChanged then
 * runs a small state machine held in the object's fields: it waits for an impact, skips the shock,
 * collects samples, tests them for stillness, and then calls uyar. uyar stores the pending g
 * value, schedules gonderici after SURE, posts a full-screen notification and tries to open
 * SosActivity. iptal or gonder clears that pending state. gonder hands the alarm to alarmGonder,
 * which posts it on a background thread and falls back to the front of SahaKuyruk.
 */
package com.telbelia.mobil.saha

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telbelia.mobil.Api
import com.telbelia.mobil.R
import java.util.Locale
import org.json.JSONObject

/**
 * İvmeölçerle çarpma/düşme algılar. Sahte alarmlara karşı zincir:
 * şiddetli darbe (yakın zamanda serbest düşüş varsa daha düşük eşik)
 * → ardından birkaç saniye hareketsizlik.
 */
object CarpmaServisi : SensorEventListener {
    private const val BILDIRIM = 77
    private const val KANAL = "saha_alarm"
    /**
     * SURE is both the auto-send delay and the notification timeout, so the notification
     * disappears when the alarm goes out.
     */
    private const val SURE = 45000L

    private var sm: SensorManager? = null
    private var ctx: Context? = null
    /**
     * durdur clears ctx but not uygulama. After stopping, uyar can no longer raise alarms, while
     * gonder can still send one that is already pending.
     */
    private var uygulama: Context? = null
    private val ana = Handler(Looper.getMainLooper())

    @Volatile var sonKonum: Location? = null
    /**
     * bekleyen is non-null only while an alarm waits for cancel or send. While it is set,
     * onSensorChanged raises no new alarm.
     */
    @Volatile var bekleyen: Float? = null
        private set

    private var sonDusus = 0L
    private var darbeZamani = 0L
    private var darbeG = 0f
    private val ornekler = ArrayList<Float>()
    private var sonAlarm = 0L

    /**
     * The runnable reads bekleyen when it runs, so if iptal has cleared it first, nothing is sent.
     */
    private val gonderici = Runnable { bekleyen?.let { gonder(it) } }

    fun baslat(c: Context) {
        // Repeated calls are ignored until durdur resets ctx, which prevents registering the
        // listener twice.
        if (ctx != null) return
        val uyg = c.applicationContext
        ctx = uyg
        uygulama = uyg
        val s = c.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        sm = s
        s.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            s.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun durdur() {
        sm?.unregisterListener(this)
        sm = null
        ctx = null
        ornekler.clear()
        darbeZamani = 0L
    }

    override fun onSensorChanged(e: SensorEvent) {
        if (e.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        // This is the acceleration magnitude in units of gravity. A phone lying still reads about
        // 1.0.
        val g = kotlin.math.sqrt(
            e.values[0] * e.values[0] + e.values[1] * e.values[1]
                + e.values[2] * e.values[2]
        ) / SensorManager.GRAVITY_EARTH
        val simdi = SystemClock.elapsedRealtime()
        if (darbeZamani == 0L) {
            // Yakın zamandaki serbest düşüşten (<0.45 g) sonra
            // darbe eşiği 4 g'den 2.7 g'ye iner.
            if (g < 0.45f) sonDusus = simdi
            // A reading under 0.45 g marks a fall, which opens a 1200 ms window. For example, a
            // fall followed by 2.9 g after 800 ms counts as an impact, while the same 2.9 g after
            // 1300 ms does not, because 4 g is required by then.
            val dususSonrasi = simdi - sonDusus < 1200
            if ((dususSonrasi && g >= 2.7f) || g >= 4.0f) {
                darbeZamani = simdi
                darbeG = g
                ornekler.clear()
            }
        } else {
            // The reported peak can still rise during the first 600 ms after the trigger.
            if (g > darbeG && simdi - darbeZamani < 600) darbeG = g
            if (simdi - darbeZamani < 1500) return // darbe titreşimini es geç
            // Only samples from 1.5 s to 5.5 s after the impact are kept, which gives roughly a 4
            // s observation window.
            ornekler.add(g)
            if (simdi - darbeZamani >= 5500) { // darbeden 5.5 sn sonra gözlem biter
                val ort = ornekler.average().toFloat()
                val op = ornekler.map { (it - ort) * (it - ort) }.average()
                // This is the population standard deviation. For example, samples 1.0, 1.1 and 0.9
                // have mean 1.0, variance about 0.0067 and deviation about 0.08, which is below
                // 0.35, so the phone counts as still.
                val hareketsiz = kotlin.math.sqrt(op).toFloat() < 0.35f
                // The detector returns to idle whatever the result, so the next impact starts a
                // fresh chain.
                darbeZamani = 0L
                ornekler.clear()
                // Besides stillness, an alarm also needs no pending alarm and at least 2 minutes
                // since the last one raised.
                if (hareketsiz && bekleyen == null
                    && simdi - sonAlarm > 120_000L
                ) {
                    sonAlarm = simdi
                    uyar(darbeG)
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Kullanıcıya bildirim ve tam ekran alarm gösterir;
     *  iptal edilmezse 45 sn sonra alarm otomatik gönderilir. */
    private fun uyar(g: Float) {
        val c = ctx ?: return
        bekleyen = g
        // Removing the earlier callback first means the timer restarts, so two sends cannot be
        // scheduled.
        ana.removeCallbacks(gonderici)
        ana.postDelayed(gonderici, SURE)

        val nm = c.getSystemService(NotificationManager::class.java)
        if (nm != null) {
            // The channel is created on every alarm. Creating an existing channel id again is
            // allowed by Android and does not duplicate it.
            val ch = NotificationChannel(
                KANAL, c.getString(R.string.saha_kanal_alarm),
                NotificationManager.IMPORTANCE_HIGH
            )
            ch.enableVibration(true)
            nm.createNotificationChannel(ch)
        }
        val ac = Intent(c, SosActivity::class.java)
            .putExtra("carpma_g", g)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using a fixed request code with FLAG_UPDATE_CURRENT makes the latest carpma_g extra
        // replace an earlier one.
        val pi = PendingIntent.getActivity(
            c, BILDIRIM, ac,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val bildirim = NotificationCompat.Builder(c, KANAL)
            .setSmallIcon(R.drawable.ic_uyari)
            .setContentTitle(c.getString(R.string.saha_carpma_baslik))
            .setContentText(c.getString(R.string.saha_carpma_metin))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setColor(ContextCompat.getColor(c, R.color.kirmizi))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setTimeoutAfter(SURE)
            .build()
        // The notification is posted only when bildirimIzniVar returns true. Any error from notify
        // is swallowed so that the activity launch below still runs.
        if (bildirimIzniVar(c)) {
            try {
                NotificationManagerCompat.from(c).notify(BILDIRIM, bildirim)
            } catch (_: Exception) {}
        }
        // Arka plandan ekran açmayı bazı sürümler engelleyebilir; başarısızsa
        // tam ekran bildirimi zaten iş görür.
        try {
            c.startActivity(ac)
        } catch (_: Exception) {}
    }

    /** Alarm ekranından iptal: otomatik süreç susar. */
    fun iptal(c: Context) {
        bekleyen = null
        ana.removeCallbacks(gonderici)
        try {
            NotificationManagerCompat.from(c).cancel(BILDIRIM)
        } catch (_: Exception) {}
    }

    /**
     * Clearing bekleyen and the timer here means a manual send and the timer cannot both deliver
     * the same alarm.
     */
    fun gonder(g: Float) {
        val c = uygulama ?: return
        bekleyen = null
        ana.removeCallbacks(gonderici)
        try {
            NotificationManagerCompat.from(c).cancel(BILDIRIM)
        } catch (_: Exception) {}
        // Locale.US keeps a dot as the decimal separator. For example, 3.456 becomes "3.46".
        val ivme = String.format(Locale.US, "%.2f", g)
        alarmGonder(c, "carpma", sonKonum, mapOf("ivme_g" to ivme))
    }

    /** Alarmı sunucuya gönderir; geçici bir ağ hatasında ya da gönderim
     *  başarısız olursa alarm kuyruğun başına eklenir. Sonuç ana iş
     *  parçacığında bildirilir. */
    fun alarmGonder(
        c: Context, a: String, l: Location?, ek: Map<String, String> = emptyMap(),
        sonuc: ((Boolean) -> Unit)? = null
    ) {
        val app = c.applicationContext
        SahaPrefs.init(app)
        // The extras are copied, so the caller's map is not modified.
        val p = HashMap(ek)
        p.putAll(SahaApi.konumAlanlari(l))
        p["uuid"] = SahaApi.uuid()
        p["zaman"] = sahaSimdiMs().toString()
        // Etkin devriye varsa alarm ona bağlanır.
        devriyeAlanlari()?.let { p.putAll(it) }
        Thread {
            var iletildi = false
            try {
                SahaKuyruk.init(app)
                // A transient error becomes null and the alarm is queued. Any other error goes to
                // the outer catch, which queues it as well. iletildi is true only when postSenkron
                // returns a non-null result.
                val basarili = try {
                    Api.postSenkron(a, p)
                } catch (e: Exception) {
                    if (!SahaApi.gecici(e)) throw e
                    null
                }
                if (basarili == null) SahaKuyruk.ekle(a, p, basa = true) else iletildi = true
            } catch (_: Exception) {
                // kuyruk hatası asla alarmı sessize düşürmesin
                SahaKuyruk.ekle(a, p, basa = true)
            }
            // The callback, if given, runs on the main thread with whether the alarm was delivered
            // directly.
            sonuc?.let { f -> ana.post { f(iletildi) } }
        }.start()
    }

    private fun devriyeAlanlari(): Map<String, String>? {
        val d = SahaPrefs.devriye ?: return null
        return try {
            val j = JSONObject(d)
            when {
                // A positive numeric id is preferred over uuid. A blank uuid or malformed JSON
                // attaches no patrol fields.
                j.optInt("id") > 0 -> mapOf("devriye_id" to j.optInt("id").toString())
                j.optString("uuid").isNotBlank() -> mapOf("devriye_uuid" to j.optString("uuid"))
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }
}
