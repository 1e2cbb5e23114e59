/*
 * Shows an emergency screen that can appear over the lock screen and sends an alarm in one of
 * three ways: a two-second hold on the SOS button, a tap followed by a confirmation dialog, or the
 * YARDIM button of a crash warning. The crash warning has a 40-second countdown and appears only
 * when the activity is opened with the crash extra while CarpmaServisi has a pending value.
 * Location starts as the service's cached fix and is then refreshed by Konum.al. gonder passes
 * that location and a payload to CarpmaServisi.alarmGonder. The gonderildi flag gates every send
 * path and is released 60 seconds after the send callback reports a result.
 */
package com.telbelia.mobil.saha

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Konum
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.databinding.SahaSosBinding
import com.telbelia.mobil.mesaj
import java.util.Locale

/**
 * SOS ekranı. Kilitli ekranın üzerinde de açılır.
 * carpma_g extra'sı ile açıldıysa ve bekleyen bir çarpma varsa çarpma uyarısı ile
 * 40 sn geri sayım gösterir; "İYİYİM" ile iptal, "YARDIM" ile alarm gönderilir.
 */
class SosActivity : AppCompatActivity() {

    companion object {
        /**
         * The presence of this extra, not its value, lets carpmaGoster show the crash box. Its
         * float value is only a fallback g-force for the YARDIM payload.
         */
        const val CARPMA = "carpma_g"
    }

    private lateinit var binding: SahaSosBinding
    private var konum: Location? = null
    private var basili: CountDownTimer? = null
    private var sayac: CountDownTimer? = null
    /**
     * Set by gonder before sending and cleared 60 seconds after the result callback. While it is
     * true, touch, click and gonder all do nothing.
     */
    private var gonderildi = false

    /**
     * Runs konumAl whatever the user grants or denies.
     */
    private val izin = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { konumAl() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before Prefs.anahtar is read below and before the buttons can reach
        // CarpmaServisi.
        Prefs.init(this)
        SahaPrefs.init(this)
        SahaKuyruk.init(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            eskiKilitBayragi()
        }

        binding = SahaSosBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // With no key the activity finishes before any button is wired, so nothing can be sent.
        if (Prefs.anahtar.isNullOrBlank()) {
            mesaj("Önce giriş yapın.")
            finish()
            return
        }

        sosDugmesi()

        binding.ara112.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
            } catch (e: Exception) {
                mesaj("Telefon uygulaması açılamadı.")
            }
        }

        binding.iyiyim.setOnClickListener {
            CarpmaServisi.iptal(this)
            sayac?.cancel()
            binding.carpmaKutu.visibility = View.GONE
            binding.durum.text = "Tamam, alarm gönderilmedi."
        }

        binding.yardim.setOnClickListener {
            sayac?.cancel()
            // The service's pending value wins and the intent extra is the fallback, with 0 if
            // both are absent. Locale.US keeps a dot as the decimal mark, so 3.456 becomes "3.46".
            val g = CarpmaServisi.bekleyen ?: intent.getFloatExtra(CARPMA, 0f)
            CarpmaServisi.iptal(this)
            binding.carpmaKutu.visibility = View.GONE
            gonder("carpma", mapOf("ivme_g" to String.format(Locale.US, "%.2f", g)))
        }

        if (Konum.izinVar(this)) konumAl() else izin.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )

        carpmaGoster(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the YARDIM listener's intent.getFloatExtra reads the
        // newest extra.
        setIntent(intent)
        carpmaGoster(intent)
    }

    private fun konumAl() {
        // Önce servisin önbelleği (anlık), ardından taze ölçüm.
        konum = CarpmaServisi.sonKonum
        Konum.al(this) { l ->
            if (l != null) {
                konum = l
                CarpmaServisi.sonKonum = l
            }
        }
    }

    /** Çarpma yolundan açıldıysa: titreşim, 40 sn geri sayım, İYİYİM/YARDIM kutusu. */
    private fun carpmaGoster(i: Intent) {
        // Needs both conditions, so an intent with the extra whose crash was already cancelled
        // shows nothing.
        if (!i.hasExtra(CARPMA) || CarpmaServisi.bekleyen == null) return
        binding.carpmaKutu.visibility = View.VISIBLE
        // No delay, then three 400 ms pulses separated by 200 ms gaps.
        titret(longArrayOf(0, 400, 200, 400, 200, 400))
        // Cancels any running countdown so repeated intents never leave two timers writing the
        // same label.
        sayac?.cancel()
        sayac = object : CountDownTimer(40_000, 1000) {
            override fun onTick(k: Long) {
                // Integer division truncates, so k = 39_980 shows 39.
                binding.geriSayim.text = "${k / 1000} saniye içinde " +
                    "yöneticinize alarm gidecek."
            }

            override fun onFinish() {
                binding.geriSayim.text = "Alarm gönderiliyor…"
            }
        }.start()
    }

    /** SOS butonu basılı tutma + onay diyaloğu; sahte basmaya karşı. */
    private fun sosDugmesi() {
        binding.sosDugme.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Consuming the press here starts no hold timer, and the later release also
                    // skips the reset and click because gonderildi is still true.
                    if (gonderildi) return@setOnTouchListener true
                    binding.durum.text = getString(R.string.saha_sos_basili)
                    binding.basiliCubuk.visibility = View.VISIBLE
                    titret(longArrayOf(0, 60))
                    basili?.cancel()
                    basili = object : CountDownTimer(2000, 50) {
                        override fun onTick(k: Long) {
                            // Maps elapsed milliseconds onto 0–100. For example, k = 1500 gives
                            // (2000 − 1500) / 20 = 25.
                            binding.basiliCubuk.progress = ((2000 - k) / 20).toInt()
                        }

                        override fun onFinish() {
                            binding.basiliCubuk.progress = 100
                            titret(longArrayOf(0, 500))
                            // gonder sets gonderildi, so the later release leaves the bar and
                            // status text as they are.
                            gonder("sos", mapOf("tip" to "sos"))
                        }
                    }.start()
                    v.isPressed = true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    if (!gonderildi) {
                        basili?.cancel()
                        binding.basiliCubuk.visibility = View.INVISIBLE
                        binding.basiliCubuk.progress = 0
                        binding.durum.text = ""
                        // Basılı tutma tamamlanmadan bırakılıyorsa değmiş say
                        if (e.action == MotionEvent.ACTION_UP) v.performClick()
                    }
                }
            }
            // Every event is consumed, so the click listener runs only through the explicit
            // performClick above.
            true
        }
        binding.sosDugme.setOnClickListener {
            if (gonderildi) return@setOnClickListener
            // Basılı tutma yerine onay diyaloğu
            MaterialAlertDialogBuilder(this)
                .setTitle("SOS gönderilsin mi?")
                .setMessage(
                    "Konumunuzla birlikte acil durum alarmı gönderilecek. " +
                        "(Onaysız göndermek için düğmeye 2 saniye basılı tutun.)"
                )
                .setPositiveButton("Gönder") { _, _ -> gonder("sos", mapOf("tip" to "manuel")) }
                .setNegativeButton("Vazgeç", null)
                .show()
        }
    }

    /** Alarmı gönder; çift tıklamayı kilitle; sonucu ekrana yaz. */
    private fun gonder(tur: String, ek: Map<String, String>) {
        if (gonderildi) return
        gonderildi = true
        binding.durum.text = getString(R.string.saha_sos_gonderiliyor)
        val mesajAlani = binding.mesaj.text?.toString()?.trim().orEmpty()
        val payload = ek.toMutableMap()
        // The typed message is attached only to "sos" alarms, from either the hold or the dialog,
        // and is capped at 500 characters. Crash alarms never carry it.
        if (mesajAlani.isNotEmpty() && tur == "sos") payload["mesaj"] = mesajAlani.take(500)

        // Falls back to the service's cached location when no fix has reached this screen.
        CarpmaServisi.alarmGonder(this, tur, konum ?: CarpmaServisi.sonKonum, payload) { ok ->
            if (isFinishing || isDestroyed) return@alarmGonder
            binding.durum.text =
                getString(if (ok) R.string.saha_sos_iletildi else R.string.saha_sos_kuyrukta)
            binding.durum.setTextColor(if (ok) SAHA_YESIL else SAHA_KIRMIZI)
            binding.basiliCubuk.visibility = View.INVISIBLE
            // Yanlış dokunuşta yeniden gönderebilmek için bir süre sonra kilidi aç.
            binding.sosDugme.postDelayed({ gonderildi = false }, 60_000)
        }
    }

    @Suppress("DEPRECATION")
    private fun eskiKilitBayragi() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }

    private fun titret(desen: LongArray) {
        try {
            // On API 31 and above the vibrator comes from VibratorManager. On older versions it
            // comes from the legacy service.
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as? Vibrator
            }
            // A repeat index of -1 plays the pattern once. Exceptions are swallowed so a vibration
            // failure never interrupts the SOS flow.
            v?.vibrate(VibrationEffect.createWaveform(desen, -1))
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        // Cancels both timers so their ticks stop updating the views once the activity is
        // destroyed.
        sayac?.cancel()
        basili?.cancel()
        super.onDestroy()
    }
}
