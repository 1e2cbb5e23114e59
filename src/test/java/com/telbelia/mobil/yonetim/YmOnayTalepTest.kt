/*
 * Covers approvals and requests: deciding a pending approval opened by id, sending a new approval
 * with an amount and a receipt photo, and opening named and anonymous requests. Dialog buttons are
 * fetched once and clicked repeatedly. Each failed check shows a toast and leaves the dialog up,
 * and only a complete form closes it. The anonymous case follows the tracking code from the server
 * row to the clipboard.
 */
package com.telbelia.mobil.yonetim

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmOnayTalepTest {

    @Test fun bekleyenKararVeYeniOnayTalebi() {
        Harness.giris("ofis@firma.test")
        // a notification's route opens that request's dialog once
        val a = Ym.ac(YmOnaylarActivity::class.java, Intent(Ym.c, YmOnaylarActivity::class.java).putExtra("id", 1))
        Ym.dialogde("Kırtasiye alımı")
        // Rejecting without a reason is refused, and the same dialog is then used to approve.
        Ym.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("Gerekçe yazın.", Ym.toast())
        Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.bekle { Ym.toast() == "ON-1: Onaylandı." }
        assertEquals("onaylandi", Harness.sunucu.veri.bul("ym_onaylar", 1).getString("durum"))
        Ym.bekle(a)
        // After the approval, no request waits for this user's decision.
        Ym.gor(a, "Onayınızı bekleyen talep yok.")

        shadowOf(a).clickMenuItem(1)
        Ym.dialogde("Onaya gönder")
        val f = Ym.dialogKok()
        val gonder = Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        gonder.performClick()
        assertEquals("Konuyu yazın.", Ym.toast())
        Ym.yaz(f, "Konu", "Taksi ücreti")
        // The amount is typed with a comma as the decimal separator and is stored as 185.5.
        Ym.yaz(f, "Tutar (₺)", "185,50")
        // One receipt photo is attached through the dialog's own button label.
        Ym.foto(a, f, 1, "Belge / fiş fotoğrafı")
        gonder.performClick()
        // The reply numbers the new request ON-2, and its row holds the one attached file.
        Harness.bekle { Ym.toast() == "ON-2 onaya gönderildi." }
        val t = Harness.sunucu.veri.bul("ym_onaylar", 2)
        assertEquals(185.5, t.getDouble("tutar"), 0.001)
        assertEquals(1, t.getJSONArray("dosyalar").length())
        Ym.bekle(a)
        assertNotNull(Harness.bul(Ym.liste(a), "Taksi ücreti"))
    }

    @Test fun talepAcilirIsimsizdeTakipKodu() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmTaleplerActivity::class.java, YmKutu.intent(Ym.c, "ym_talepler")!!)
        assertNotNull(Harness.bul(Ym.liste(a), "Telsiz bataryası yenilensin"))
        Harness.tikla(Ym.liste(a), "Talep · öneri · şikâyet aç")
        Ym.dialogde("Gönder")
        var f = Ym.dialogKok()
        var gonder = Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        gonder.performClick()
        assertEquals("Hedef departmanı seçin.", Ym.toast())
        // The chooser matches the whole item label, so the department is given with its leading
        // spaces.
        Ym.sec(f, "Hedef departman", "   Operasyon")
        gonder.performClick()
        assertEquals("Konuyu yazın.", Ym.toast())
        Ym.yaz(f, "Konu", "Dinlenme odası")
        gonder.performClick()
        Harness.bekle { Ym.toast() == "T-2 açıldı." }
        Ym.bekle(a)
        assertNotNull(Harness.bul(Ym.liste(a), "Dinlenme odası"))

        // an anonymous suggestion is never queued: its tracking code is shown once, from the reply
        Harness.tikla(Ym.liste(a), "Talep · öneri · şikâyet aç")
        Ym.dialogde("Gönder")
        f = Ym.dialogKok()
        gonder = Ym.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        Ym.sec(f, "Kayıt türü", "Öneri")
        Ym.sec(f, "Hedef departman", "Yönetim")
        Ym.yaz(f, "Konu", "Esnek mesai")
        (Harness.bul(f, "İsimsiz gönder (yalnız öneri / şikâyet)") as CheckBox).isChecked = true
        gonder.performClick()
        Ym.dialogde("İsimsiz kaydınız alındı")
        // The tracking code is taken from the stored row so it can be compared with what lands on
        // the clipboard; acan_id stays 0 for the anonymous row.
        val kod = Ym.satir("ym_talepler", "baslik", "Esnek mesai")!!.getString("takip_kodu")
        assertEquals(0, Ym.satir("ym_talepler", "baslik", "Esnek mesai")!!.getInt("acan_id"))
        // The neutral button copies the code, and the clipboard is polled until a clip appears.
        Ym.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val pano = Ym.c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        Harness.bekle { pano.primaryClip != null }
        assertEquals(kod, pano.primaryClip!!.getItemAt(0).text.toString())
    }
}
