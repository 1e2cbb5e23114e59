/*
 * Drives the approvals screen against the test server's onaylar table. The first test approves one
 * item, rejects the next with a typed note and opens the linked service record, with the pending
 * count falling from 3 to 1. The second changes a row on the server while its confirm dialog is
 * open and expects the screen's refusal message.
 */
package com.telbelia.mobil.ofis

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.Harness
import com.telbelia.mobil.OnaylarActivity
import com.telbelia.mobil.R
import com.telbelia.mobil.ServisActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnaylarTest {
    /**
     * Reads an onaylar row straight from the test server's data, so assertions see what the screen
     * actually sent.
     */
    private fun satir(id: Int) = Harness.sunucu.veri.bul("onaylar", id)

    @Test fun onaylaNotlaReddetKaydiAc() {
        val a = ac(OnaylarActivity::class.java)
        val liste = a.findViewById<android.view.View>(R.id.liste)
        bekle { metin(a, "3 iş onayınızı bekliyor") }
        Harness.tikla(liste, "Onayla")
        pencere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle { metin(a, "2 iş onayınızı bekliyor") }
        assertEquals("Onaylandı: Saha Personeli · yıllık izin", toast())
        Harness.tikla(liste, "Reddet")
        // The note goes into the first text field of the reject dialog; row 2 on the server must
        // then hold durum red and this note.
        hepsi(pencere().window!!.decorView, TextInputEditText::class.java)[0].setText("Bütçe yok")
        pencere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle { metin(a, "1 iş onayınızı bekliyor") }
        assertEquals("red" to "Bütçe yok", satir(2).getString("durum") to satir(2).getString("not"))
        Harness.tikla(liste, "Kaydı aç")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ServisActivity::class.java.name to 701, i.component!!.className to i.getIntExtra("id", 0))
    }

    @Test fun baskasininIsledigiOnayinMesaji() {
        val a = ac(OnaylarActivity::class.java)
        bekle { metin(a, "3 iş onayınızı bekliyor") }
        Harness.tikla(a.findViewById(R.id.liste), "Onayla")
        satir(1).put("durum", "onay")
        pencere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle { toast() == "Bu iş artık onay beklemiyor." }
    }
}
