/*
 * Runs a foreground service only while a session key exists, registering CagriAlici at runtime for
 * phone-state broadcasts and running a daemon thread that first works the offline queue and then
 * polls the "bildirim" endpoint. When Fcm is inactive, each poll asks the server to hold the
 * request up to 45 seconds. When it is active, the server answers at once and the loop then sleeps
 * five minutes. Every returned item goes through bildirimGoster, which picks the screen to open
 * and posts on the high-priority channel. The loop, onStartCommand and baslat stop the service
 * when the key is blank, and a 401 also logs the user out.
 */
package com.telbelia.mobil

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.telbelia.mobil.saha.SahaBildirim
import org.json.JSONObject

/**
 * Ön plan servisi — arka planda çalışıp iki şeyi yapar:
 *  1. Telefon ÇALARKEN numarayı web ekranına iletir (BroadcastReceiver dinamik kaydı burada).
 *  2. Web'deki iş bildirimlerini (servis kaydının atanması vb.) çekip bildirim olarak gösterir.
 *
 * FCM aktifken döngü seyrek çalışır; değilken sunucuda bekleyen uzun çekim kullanılır.
 */
class CagriServisi : Service() {

    /**
     * Registered in onCreate and unregistered in onDestroy; kayitli makes the unregister run only
     * after registration has happened.
     */
    private val alici = CagriAlici()
    private var kayitli = false
    private var dongu: Thread? = null
    /**
     * Volatile because onDestroy clears it on the main thread while the polling thread reads it
     * after each sleep.
     */
    @Volatile private var calis = true

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Kuyruk.init(this)
        kanallar(this)

        val dokun = Intent(this, MainActivity::class.java)
        val pi = PendingIntent.getActivity(this, 0, dokun,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val bildirim = NotificationCompat.Builder(this, KANAL_SERVIS)
            .setSmallIcon(R.drawable.ic_bildirim)
            .setContentTitle("Nora Yönetim çalışıyor")
            .setContentText("İş bildirimleri ve arama iletimi açık")
            .setOngoing(true).setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(ContextCompat.getColor(this, R.color.marka))
            .setContentIntent(pi)
            .build()
        // Android 14 ve üstünde "specialUse" türüyle başlatılır
        if (Build.VERSION.SDK_INT >= 34)
            // Foreground notification id is 1; job notifications are posted at id + 1000, so they
            // cannot replace it.
            ServiceCompat.startForeground(this, 1, bildirim,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else
            ServiceCompat.startForeground(this, 1, bildirim, 0)

        // Exported because the phone-state broadcast is sent by the system, not by this app.
        ContextCompat.registerReceiver(this, alici, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED)   // telefon servisinden (sistemden) gelen yayın
        kayitli = true

        // Daemon thread, so the loop never keeps the process alive on its own.
        dongu = Thread({ dinle() }, "nora-bildirim").apply { isDaemon = true; start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sticky restarts are requested only while logged in; with no key the service stops itself
        // instead.
        if (Prefs.anahtar.isNullOrBlank()) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    /** Bildirim döngüsü: çevrimdışı kuyruğu işle, web'deki bildirimleri çekip göster. */
    private fun dinle() {
        // Counts consecutive failures and returns to zero after any successful poll, so the
        // backoff restarts at 3 seconds.
        var hata = 0
        while (calis) {
            if (Prefs.anahtar.isNullOrBlank()) { stopSelf(); return }
            // Çevrimdışı kuyruk: bekleyen varsa işle
            try { if (Kuyruk.adet() > 0) Kuyruk.isle() } catch (_: Exception) {}
            try {
                // Fcm is read once per pass; the 75000 ms timeout stays above the 45 second server
                // hold, so a normal long poll does not time out.
                val fcm = Fcm.aktif()
                // FCM yoksa sunucu yanıtı 45 sn'ye kadar bekletir (uzun çekim).
                val j = Api.getSenkron("bildirim",
                    mapOf("bekle" to (if (fcm) "0" else "45")), 75000)
                hata = 0
                val liste = j.optJSONArray("bildirimler")
                if (liste != null) for (i in 0 until liste.length()) {
                    val b = liste.getJSONObject(i)
                    bildirimGoster(this, b)
                }
                // FCM varken yedek denetim seyrek (5 dk)
                if (fcm) { if (!uyuSure(300_000L)) return }
            } catch (e: ApiHata) {
                // A rejected key clears the session and ends the loop for good rather than
                // retrying.
                if (e.kod == 401) { Prefs.cikis(); stopSelf(); return }
                hata++; if (!uyu(hata)) return
            } catch (e: Exception) {
                hata++; if (!uyu(hata)) return
            }
        }
    }

    /** Bekleme: kesilirse false döner, yoksa servisin hâlâ çalışıp çalışmadığını döndürür. */
    private fun uyuSure(ms: Long): Boolean = try { Thread.sleep(ms); calis } catch (e: InterruptedException) { false }

    /** Hata sayısına göre 3→60 sn artan bekleme; kesilince anında çıkar. */
    private fun uyu(hata: Int): Boolean {
        // Linear backoff with a cap. For example, hata=1 waits 3 s, hata=5 waits 15 s, and hata=20
        // or more waits 60 s.
        val s = minOf(60_000L, 3_000L * hata)
        return try { Thread.sleep(s); calis } catch (e: InterruptedException) { false }
    }

    override fun onDestroy() {
        // The flag is cleared before the interrupt, so a sleep that is woken returns false, and a
        // sleep that finishes also returns false. Either way the loop exits.
        calis = false
        dongu?.interrupt()
        if (kayitli) try { unregisterReceiver(alici) } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object {
        private const val KANAL_SERVIS = "cagri"      // sessiz, ön servis bildirimi
        private const val KANAL_IS = "is_bildirim"    // yüksek öncelikli iş bildirimi

        /** Bildirim kanallarını kurar. */
        fun kanallar(c: Context) {
            // Called from onCreate and again before every job notification, so it must stay
            // harmless to repeat.
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // Sessiz ön-plan servis kanalı
            nm.createNotificationChannel(NotificationChannel(KANAL_SERVIS, "Arka plan servisi", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Nora Yönetim'in arka planda çalıştığını gösterir"; setShowBadge(false)
            })
            // Yüksek öncelikli, titreşimli iş bildirim kanalı
            nm.createNotificationChannel(NotificationChannel(KANAL_IS, "İş bildirimleri", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Size servis kaydı atandığında vb."; enableVibration(true)
            })
        }

        /** Bir iş bildirimini yüksek öncelikli bildirim olarak gösterir; dokununca ilgili ekranı açar. */
        fun bildirimGoster(c: Context, b: JSONObject) {
            kanallar(c)
            // Fallback id for items without a positive id: current millis mod 900000 plus 1,
            // giving 1 to 900000. It also serves as the PendingIntent request code, so each
            // notification keeps its own extras.
            var id = b.optInt("id"); if (id <= 0) id = ((System.currentTimeMillis() % 900000L).toInt() + 1)
            val servisId = b.optInt("servis_id")
            // Personnel get the SahaBildirim target or the role home screen. Other users go to
            // ServisActivity when servis_id > 0, to GelenActivity when tur is "gelen" or starts
            // with "denetim", and to MainActivity otherwise.
            val saha = if (Prefs.tip == "personel")
                SahaBildirim.intent(c, b.s("tur"), b.optInt("kayit_id"))
                    ?: Intent(c, RolAnaActivity::class.java) else null
            val dokun = saha
                ?: if (servisId > 0) Intent(c, ServisActivity::class.java).putExtra("id", servisId)
                else if (b.s("tur") == "gelen" || b.s("tur").startsWith("denetim")) Intent(c, GelenActivity::class.java)
                else Intent(c, MainActivity::class.java)
            // NEW_TASK is required because c may be a service or application context rather than
            // an activity.
            dokun.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pi = PendingIntent.getActivity(c, id, dokun,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The collapsed view shows only the first line; BigTextStyle shows the full text when
            // expanded.
            val metin = b.s("metin")
            val n = NotificationCompat.Builder(c, KANAL_IS)
                .setSmallIcon(R.drawable.ic_bildirim_is)
                .setContentTitle(b.s("baslik"))
                .setContentText(metin.lineSequence().firstOrNull() ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(metin))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(ContextCompat.getColor(c, R.color.marka))
                .setAutoCancel(true).setContentIntent(pi)
                .build()
            // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it the
            // notification is skipped silently.
            if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                NotificationManagerCompat.from(c).notify(id + 1000, n)
            }
        }

        /** Servisi başlat — yalnız giriş yapılmışsa ve tip "kullanici" ise; değilse servisi durdurur. */
        fun baslat(c: Context) {
            Prefs.init(c)
            if (Prefs.anahtar.isNullOrBlank()) return
            // Any other session type stops a running instance instead of merely not starting one.
            if (Prefs.tip != "kullanici") { durdur(c); return }
            // Start failures are swallowed, so callers never see an exception from baslat.
            try { ContextCompat.startForegroundService(c, Intent(c, CagriServisi::class.java)) } catch (_: Exception) {}
        }

        /** Servisi durdur. */
        fun durdur(c: Context) { c.stopService(Intent(c, CagriServisi::class.java)) }
    }
}
