/*
 * Robolectric tests that drive the secretary and file screens through the UI and check results
 * both on screen and in the data read through Harness.sunucu. brifingVeSoru taps a briefing row,
 * then sends two questions one after the other. sekreterKapaliysaSunucununMesaji switches
 * "sekreter" off in the ym_ayar row before the screen opens. dosyaAdimiVeNotu completes a step on
 * an overdue file, adds a note to another file, then reloads the list it started from. Each test
 * calls Harness.giris with the same address before any screen is opened.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmSekreterTest {

    @Test fun brifingVeSoru() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmSekreterActivity::class.java, YmKutu.intent(Ym.c, "ym_sekreter")!!)
        val satir = "● G-1 Aylık güvenlik raporu hazırla — 2 gün gecikti"
        Harness.tikla(Ym.liste(a), satir)
        // A started intent without an "id" extra gives the default 0 here and fails against 1.
        assertEquals(1, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        // a second question before the first answer: each answer takes its own place
        Harness.tikla(Ym.liste(a), "Onay bekleyenler")
        Ym.yaz(Ym.liste(a), "Sorunuzu yazın", "Duyurular")
        Harness.tikla(Ym.liste(a), "Sor")
        // The approval answer and the "Duyurular" answer must both be on screen, so the second
        // answer did not overwrite the first.
        Ym.gor(a, "• ON-1 Kırtasiye alımı kararınızı bekliyor")
        Ym.gor(a, "• Yılbaşı vardiya planı — okundu onayı bekleniyor")
        // No row with the text "…" may be left once both answers are in.
        assertNull(Harness.bul(Ym.liste(a), "…"))
    }

    @Test fun sekreterKapaliysaSunucununMesaji() {
        Harness.giris("ofis@firma.test")
        // Row 1 of ym_ayar is changed before the screen is created, so its first load already
        // reads "sekreter" as false. This screen is also opened without the YmKutu intent.
        Harness.sunucu.veri.bul("ym_ayar", 1).put("sekreter", false)
        val a = Ym.ac(YmSekreterActivity::class.java)
        Ym.gor(a, "Sanal sekreter firmanızda kapalı.")
    }

    @Test fun dosyaAdimiVeNotu() {
        Harness.giris("ofis@firma.test")
        val l = Ym.ac(SsDosyalarActivity::class.java)
        // "Gecikmede" is tapped on Ym.kok(l), not on Ym.liste(l), and Ym.bekle(l) runs before the
        // rows are searched.
        Harness.tikla(Ym.kok(l), "Gecikmede")
        Ym.bekle(l)
        Harness.tikla(Ym.liste(l), "● Araç muayenesi — 34 ABC 123")
        // The file screen is built from the intent the list screen started when the row was
        // tapped.
        val a = Ym.ac(SsDosyaActivity::class.java, shadowOf(l).nextStartedActivity)
        Ym.yaz(Ym.liste(a), "Kısa not (isteğe bağlı)", "Cuma 10:00")
        Harness.tikla(Ym.liste(a), "Tamam")
        // The completion toast is polled with Harness.bekle rather than read at once, and its text
        // says the step also closed the file.
        Harness.bekle { Ym.toast() == "Adım tamamlandı; dosya kapandı." }
        // The step line carries the note typed before "Tamam" was tapped.
        Ym.gor(a, "Muayene randevusu alındı tamamlandı: Cuma 10:00")
        // a closed file takes no notes; the open one does
        assertNull(Harness.bul(Ym.liste(a), "Notu kaydet"))
        // File id 1 is opened through a hand-made intent, not from the list.
        val b = Ym.ac(SsDosyaActivity::class.java, Intent(Ym.c, SsDosyaActivity::class.java).putExtra("id", 1))
        Harness.tikla(Ym.liste(b), "Notu kaydet")
        // With the note field still empty, this toast is read at once, without Harness.bekle,
        // unlike the saved-note toast below.
        assertEquals("Notu yazın.", Ym.toast())
        Ym.yaz(Ym.liste(b), "Notunuz", "Zimmet formu imzalatılacak")
        Harness.tikla(Ym.liste(b), "Notu kaydet")
        Harness.bekle { Ym.toast() == "Not eklendi." }
        Ym.gor(b, "Zimmet formu imzalatılacak")
        // The hint about adding photos on the web still shows on this open file's screen.
        assertNotNull(Harness.bul(Ym.liste(b), "Fotoğrafı web’deki dosya sayfasından ekleyin."))
        // After yukle() the list shows the empty message for Gecikmede, so the file closed above
        // no longer appears there.
        l.yukle()
        Ym.bekle(l)
        Ym.gor(l, "Gecikmede dosya yok.")
    }
}
