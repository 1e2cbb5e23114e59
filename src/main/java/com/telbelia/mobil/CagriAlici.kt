package com.telbelia.mobil

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Çağrı alıcı (BroadcastReceiver): telefon ÇALARKEN numarayı web'e iletir ve sonucu
 * olay kaydına (Prefs.sonOlay) yazar.
 */
class CagriAlici : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) return

        // Prefs is initialised here so this receiver does not depend on another component having
        // done it first.
        Prefs.init(ctx)
        if (!Prefs.cagri || Prefs.anahtar.isNullOrBlank() || Prefs.tip != "kullanici") return

        val saat = SimpleDateFormat("dd.MM HH:mm:ss", Locale("tr")).format(Date())
        // Numara alınamasa da (izin yok veya gizli numara) zilin çaldığı olay kaydına düşer.
        val tel = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        if (tel.isNullOrBlank()) {
            // A number-less ring within 5 s of the last send leaves the status of the number just
            // sent in place.
            if (System.currentTimeMillis() - sonGonderim > 5000)
                Prefs.sonOlay = saat + " · Telefon çaldı ama numara alınamadı (Arama kayıtları izni verilmemiş veya numara gizli)"
            return
        }

        // Aynı numara kısa süre içinde birden çok tetiklenirse yalnızca bir kez gönderilir.
        synchronized(kilit) {
            val simdi = System.currentTimeMillis()
            // The check and the update share one lock, so two broadcasts that arrive together
            // cannot both pass the 15 s window.
            if (tel == sonTel && simdi - sonGonderim < 15000) return
            sonTel = tel; sonGonderim = simdi
        }

        Prefs.sonOlay = saat + " · " + tel + " gönderiliyor…"
        // goAsync → ağ işi arka thread'de; alıcı iş bitince serbest bırakılır.
        val bekle = goAsync()
        Thread {
            val s = try {
                val j = Api.postSenkron("cagri", mapOf("tel" to tel, "kaynak" to "mobil"))
                saat + " · " + tel + " → web ekranına iletildi ✓ " + j.s("cari")
            } catch (e: Exception) {
                saat + " · " + tel + " → GÖNDERİLEMEDİ: " + hataMetni(e)
            }
            // The receiver is released only after the result is stored.
            try { Prefs.sonOlay = s } finally { bekle.finish() }
        }.start()
    }

    /**
     * These are shared by every instance of the class in the process, so the duplicate check holds
     * across broadcasts.
     */
    companion object {
        private val kilit = Any()
        @Volatile private var sonTel: String? = null
        @Volatile private var sonGonderim = 0L
    }
}
