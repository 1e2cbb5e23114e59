/*
 * Exercises task assignment from the task list, then status changes and comments on a single task,
 * checking both the screens and the task rows on the server. Assignment happens in a dialog opened
 * from the options menu. Its positive button is kept in a variable and clicked again after each
 * correction, because a failed check shows a toast and leaves the dialog open.
 */
package com.telbelia.mobil.yonetim

import android.content.DialogInterface
import android.content.Intent
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmGorevTest {

    @Test fun gorevAtanirVeSorumlununListesindeCikar() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmGorevlerActivity::class.java, YmKutu.intent(Ym.c, "ym_gorevler")!!)
        assertNotNull(Harness.bul(Ym.liste(a), "Aylık güvenlik raporu hazırla"))
        // Menu item 1 opens the assignment dialog.
        shadowOf(a).clickMenuItem(1)
        Ym.dialogde("Görevi ata")
        val f = Ym.dialogKok()
        val ata = Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        ata.performClick()
        // An empty title is rejected with a toast, and the dialog stays up.
        assertEquals("Görev başlığını yazın.", Ym.toast())
        Ym.yaz(f, "Görev başlığı", "Yangın tatbikatı planı")
        Ym.sec(f, "Sorumlu", "Mehmet Kaya · Saha Ekibi")
        ata.performClick()
        // The new task is the third one, so the reply reads G-3 and the sorumlu_id saved is the id
        // of the person picked in the chooser.
        Harness.bekle { Ym.toast() == "G-3 atandı." }
        assertEquals(902, Ym.satir("ym_gorevler", "baslik", "Yangın tatbikatı planı")!!.getInt("sorumlu_id"))
        // After assignment, the screen starts the new task's own screen and passes its id, 3, as
        // the "id" extra.
        assertEquals(3, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        // The team tab must list the task that was just assigned.
        Harness.tikla(Ym.kok(a), "Ekibim")
        Ym.bekle(a)
        assertNotNull(Harness.bul(Ym.liste(a), "Yangın tatbikatı planı"))
    }

    @Test fun gorevDurumuVeYorum() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmGorevActivity::class.java, Intent(Ym.c, YmGorevActivity::class.java).putExtra("id", 1))
        Harness.tikla(Ym.liste(a), "Başladım")
        Ym.gor(a, "Devam ediyor")
        // "Başladım" moves the stored status to devam.
        assertEquals("devam", Harness.sunucu.veri.bul("ym_gorevler", 1).getString("durum"))
        // postponing needs a reason
        Harness.tikla(Ym.liste(a), "Ertele")
        // Confirming a postponement with no reason is refused by toast.
        Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Gerekçe yazın.", Ym.toast())
        Ym.yaz(Ym.dialogKok(), "Gerekçe / not (zorunlu)", "Veri bekleniyor")
        Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Ym.gor(a, "Ertelendi")
        // A successful postponement raises erteleme to 1.
        assertEquals(1, Harness.sunucu.veri.bul("ym_gorevler", 1).getInt("erteleme"))
        Ym.yaz(Ym.liste(a), "Yorum yaz", "Taslak hazır")
        Harness.tikla(Ym.liste(a), "Yorumu gönder")
        Harness.bekle { Ym.toast() == "Yorum eklendi." }
        Ym.bekle(a)
        // The new comment sits at index 1 of yorumlar, behind the comment already stored at index
        // 0.
        assertEquals("Taslak hazır", Harness.sunucu.veri.bul("ym_gorevler", 1).getJSONArray("yorumlar").getJSONObject(1).getString("metin"))
    }
}
