/*
 * Checks the offline queue for management writes, counted with Kuyruk.adet on the "ym_" prefix. A
 * connection failure is forced by pointing Prefs.sunucu at an unreachable server, and the real
 * address is put back before the retry. The queue drains when the screen's yukle() runs its next
 * load.
 */
package com.telbelia.mobil.yonetim

import android.content.DialogInterface
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Management writes without a connection: held on the phone (at most one photo), sent on the next load. */
@RunWith(RobolectricTestRunner::class)
class YmKuyrukTest {

    @Test fun baglantiYokkenKayitBekletilirSonraGonderilir() {
        Harness.giris("ofis@firma.test")
        // Keeps the working server address so it can be restored before the queued write is sent.
        val adres = Prefs.sunucu
        val a = Ym.ac(YmGorevlerActivity::class.java)
        shadowOf(a).clickMenuItem(1)
        Ym.dialogde("Görevi ata")
        Ym.yaz(Ym.dialogKok(), "Görev başlığı", "Jeneratör yakıtını kontrol et")
        Prefs.sunucu = "https://127.0.0.1:1"
        Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.bekle { Ym.toast() == "Bağlantı yok — kayıt telefonda bekliyor, bağlantı gelince gönderilecek." }
        // Exactly one write is queued, and no task row reached the server table.
        assertEquals(1, Kuyruk.adet("ym_"))
        assertNull(Ym.satir("ym_gorevler", "baslik", "Jeneratör yakıtını kontrol et"))
        Prefs.sunucu = adres
        // Reloading sends the queued write, so after the wait the queue is empty and the task is
        // listed.
        a.yukle()
        Ym.bekle(a)
        assertEquals(0, Kuyruk.adet("ym_"))
        assertNotNull(Harness.bul(Ym.liste(a), "Jeneratör yakıtını kontrol et"))
    }

    @Test fun birdenCokFotografBekletilemez() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmOlayBildirActivity::class.java)
        Ym.yaz(Ym.liste(a), "Ne oldu? (zorunlu)", "Cam kırıldı")
        // Two photos are more than a queued write may carry, so the failed send shows a retry
        // dialog and queues nothing.
        Ym.foto(a, Ym.liste(a), 2)
        Prefs.sunucu = "https://127.0.0.1:1"
        Harness.tikla(Ym.liste(a), "Olayı bildir")
        Ym.dialogde("Yeniden dene")
        assertEquals(0, Kuyruk.adet("ym_"))
    }
}
