/*
 * Robolectric tests for the customer account screen, logged in as the office user before each
 * test. Opened without an id, the screen shows search and the user's reminders; with an id it
 * shows one customer's card. kart opens the card and waits for its notes header, which carries
 * "(1)" only for customer 2. Tests act through visible text and dialogs, then check the screen and
 * the rows in the tables read through v.
 */
package com.telbelia.mobil.satis

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import com.telbelia.mobil.CariActivity
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CariTest {
    private val v get() = Harness.sunucu.veri

    @Before fun giris() = Harness.giris("ofis@firma.test")

    private fun kart(id: Int): CariActivity {
        val a = Robolectric.buildActivity(CariActivity::class.java, Intent().putExtra("id", id)).setup().get()
        // Waiting on the header makes sure the card has loaded before any tap; customer 2 is
        // expected to have one seeded note.
        Y.gor(Y.kok(a), "Notlar ve takip" + if (id == 2) " (1)" else "")
        return a
    }

    @Test fun aramaVeTakiplerim() {
        val a = Robolectric.buildActivity(CariActivity::class.java).setup().get()
        val kok = Y.kok(a)
        // my reminders: the seed's overdue promise, its customer opens on tap
        Y.gor(kok, "Takiplerim (1)")
        Harness.tikla(kok, "Demir Eczanesi")
        // The reminder row carries customer 2, so tapping it starts the card with id 2.
        assertEquals(2, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        // The first EditText on this screen is the search box.
        val ara = Y.tumu(kok, EditText::class.java).first()
        Y.yaz(ara, "kaya")
        Y.gor(kok, "Kaya Mimarlık")
        Harness.tikla(kok, "Kaya Mimarlık")
        assertEquals(3, Y.ac(a, CariActivity::class.java).intent.getIntExtra("id", 0))
        Y.yaz(ara, "yok böyle")
        Y.gor(kok, "Sonuç yok.")
        // under two letters the list empties and nothing is asked
        Y.yaz(ara, "k")
        // The "Sonuç yok." text disappearing shows the list was cleared, not given an empty
        // result.
        assertNull(Harness.bul(kok, "Sonuç yok."))
    }

    @Test fun kartBakiyeArama() {
        val a = kart(2)
        val kok = Y.kok(a)
        // The balance is shown in Turkish format, with a point for thousands and a comma for
        // decimals.
        Y.gor(kok, "Bakiye: 2.400,00 TL")
        Y.gor(kok, "⚠ 1 faturası 30 günü geçti")
        Harness.tikla(kok, "Ara")
        shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:05334445566", it.dataString) }
        Harness.tikla(kok, "WhatsApp")
        // The WhatsApp link turns the leading 0 into country code 90: 05334445566 becomes
        // 905334445566, with an empty text parameter.
        assertEquals("https://wa.me/905334445566?text=", shadowOf(a).nextStartedActivity.dataString)
        // the card lists the customer's quotes and contracts
        val b = kart(1)
        Y.gor(Y.kok(b), "Son teklifler (2)")
        Y.gor(Y.kok(b), "Aktif sözleşmeler (1)")
    }

    @Test fun notVeHatirlatma() {
        val a = kart(2)
        val kok = Y.kok(a)
        Harness.tikla(kok, "Not / hatırlatma ekle")
        // Confirming with no text is refused and the dialog stays usable for the next attempt.
        Y.dugme(Y.dlg())
        assertEquals("Not yazın.", Y.toast())
        Harness.tikla(kok, "Not / hatırlatma ekle")
        val d = Y.dlg()
        Y.tumu(d.window!!.decorView, EditText::class.java).first().setText("Yarın tekrar aranacak.")
        // a reminder: date, then time (the pickers' defaults)
        Harness.tikla(d.window!!.decorView, "Hatırlatma kur")
        repeat(2) {
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Y.zaman(0)
        }
        Y.dugme(d)
        // The header count goes from 1 to 2 once the new note is saved.
        Y.gor(kok, "Notlar ve takip (2)")
        val n = v.satirlar("cari_notlar").last()
        // The reminder is stored as assigned to user id 1, with a non-empty reminder time.
        assertEquals(1, n.getInt("atanan_id"))
        assertTrue(n.getString("hatirlat").isNotEmpty())
        // the seed's promise: postpone a day
        Harness.tikla(kok, "Cuma günü ödeme yapacağını söyledi.")
        // List option 1 postpones the seeded promise by a day, and the row is still marked
        // "gecikti".
        Y.listedenSec(1)
        Y.gor(kok, "⏰ 13.12.2026 10:00 · Ofis Kullanıcısı · gecikti")
        Harness.tikla(kok, "Cuma günü ödeme yapacağını söyledi.")
        // List option 0 marks the promise done, so its line switches to the ✓ form.
        Y.listedenSec(0)
        // a completed note can be reopened or deleted by its writer
        Y.gor(kok, "✓ 13.12.2026 10:00 · Ofis Kullanıcısı")
        Harness.tikla(kok, "Cuma günü ödeme yapacağını söyledi.")
        // A completed note offers exactly two actions, in this order.
        assertEquals(listOf("Yeniden aç", "Sil"), (0 until Y.dlg().listView.count).map { Y.dlg().listView.adapter.getItem(it).toString() })
        Y.listedenSec(1)
        // Choosing "Sil" removes note row 1 from cari_notlar.
        Harness.bekle { v.bul("cari_notlar", 1) == null }
    }

    @Test fun tahsilat() {
        val a = kart(2)
        val kok = Y.kok(a)
        Harness.tikla(kok, "Tahsilat al")
        // Confirming with an empty amount is refused before anything is sent.
        Y.dugme(Y.dlgGor("Tahsilat al"))
        assertEquals("Tutar girin.", Y.toast())
        fun al(tutar: String) {
            Harness.tikla(kok, "Tahsilat al")
            // The dialog title names the default account, "Merkez Kasa".
            val d = Y.dlgGor("Kasa / hesap: Merkez Kasa (kasa)")
            Y.tumu(d.window!!.decorView, EditText::class.java).first().setText(tutar)
            Harness.tikla(d.window!!.decorView, "Hesabı değiştir")
            Y.listedenSec(1)
            Y.dugme(d)
        }
        // "12,5,0" has two commas, so it is rejected as an amount.
        al("12,5,0")
        Harness.bekle { Y.toast() == "Geçerli bir tutar girin." }
        al("400")
        // 2.400,00 minus 400 leaves 2.000,00, which the toast ends with and the card then shows.
        Harness.bekle { Y.toast()?.endsWith("Güncel bakiye: 2.000,00 TL") == true }
        Y.gor(kok, "Bakiye: 2.000,00 TL")
        val h = v.satirlar("cari_hareketler").last()
        // Picking list option 1 in "Hesabı değiştir" stores hesap_id 2; the notify field is stored
        // as "sms".
        assertEquals(2, h.getInt("hesap_id"))
        assertEquals("sms", h.getString("bildir"))
        // no cash desk defined: the window does not open
        v.tablo("kasalar").let { while (it.length() > 0) it.remove(0) }
        Harness.tikla(kok, "Tahsilat al")
        Harness.bekle { Y.toast() == "Tanımlı kasa / hesap yok." }
    }
}
