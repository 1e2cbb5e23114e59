/*
 * Drives the quote screens end to end under Robolectric against the server data that Harness
 * exposes as v. A quote is built either from a customer card or from the quote list, and its line
 * dialogs are checked for validation. The saved row in "teklifler" is then checked. Each test logs
 * in through the @Before method, opens the next activity from the intent the previous screen
 * started (Y.ac) and taps views by their visible text. Totals are asserted both as screen text and
 * as stored numbers.
 */
package com.telbelia.mobil.satis

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.telbelia.mobil.CariActivity
import com.telbelia.mobil.Harness
import com.telbelia.mobil.TeklifActivity
import com.telbelia.mobil.TeklifListeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeklifTest {
    /**
     * The getter runs on every access, so each use reads the current server data and never a
     * snapshot.
     */
    private val v get() = Harness.sunucu.veri

    /**
     * Runs before each test, so every activity starts logged in as the office account.
     */
    @Before fun giris() = Harness.giris("ofis@firma.test")

    @Test fun kariKartindanTaslakTeklifVeListesi() {
        // Customer 2 is the one the saved quote must point at, as the cari_id check shows.
        val c = Robolectric.buildActivity(CariActivity::class.java, Intent().putExtra("id", 2)).setup().get()
        Y.gor(Y.kok(c), "Teklif hazırla")
        Harness.tikla(Y.kok(c), "Teklif hazırla")
        // Y.ac fails unless the last started intent targets TeklifActivity, so this also checks
        // where the button leads.
        val a = Y.ac(c, TeklifActivity::class.java)
        val kok = Y.kok(a)
        // Saving with no lines is refused with a toast before anything else is checked.
        Harness.tikla(kok, "Teklifi kaydet")
        assertEquals("En az bir kalem ekleyin.", Y.toast())
        Harness.tikla(kok, "Serbest kalem")
        // Confirming the free-line dialog with nothing typed must show the name error, so the
        // dialog checks its input before adding a line.
        Y.dugme(Y.dlg())
        assertEquals("Ürün / hizmet adını yazın.", Y.toast())
        // a stock card with a required option: the option is asked first
        Harness.tikla(kok, "Stoktan ekle")
        Y.aramaSec("boru")
        val sec = Y.dlgGor("Çap *")
        // Confirming without a chip selected on the required "Çap" option is refused with a toast.
        Y.dugme(sec)
        assertEquals("“Çap” seçeneğini seçin.", Y.toast())
        // Chips are found by their tag, which holds the option value; the picked value then
        // appears in the line name.
        Y.tumu(sec.window!!.decorView, Chip::class.java).first { it.tag == "3/8" }.performClick()
        Y.dugme(sec)
        val k = Y.dlgGor("Kalem ekle")
        assertEquals("Bakır boru (Çap: 3/8)", Y.tumu(k.window!!.decorView, EditText::class.java).first().text.toString())
        // The second EditText of the line dialog is the quantity, and 2 units produce the 170,00
        // subtotal.
        Y.tumu(k.window!!.decorView, EditText::class.java)[1].setText("2")
        Y.dugme(k)
        // Worked: a 170,00 subtotal plus 34,00 KDV (20%) gives 204,00, the value later stored as
        // tutar.
        Y.gor(kok, "Ara toplam 170,00 TL\nKDV 34,00 TL\nGenel toplam 204,00 TL")
        // no channel: saved as a draft
        Y.tumu(kok, CheckBox::class.java).first { it.text == "WhatsApp" }.isChecked = false
        Harness.tikla(kok, "Teklifi kaydet")
        Y.dugme(Y.dlgGor("Teklif hazır"))
        assertTrue(a.isFinishing)
        // last() relies on the save appending its row at the end of the table.
        val t = v.satirlar("teklifler").last()
        assertEquals("taslak", t.getString("durum"))
        assertEquals(204.0, t.getDouble("tutar"), 0.001)
        assertEquals(2, t.getInt("cari_id"))
        // the staff list, draft filter (as the service screen opens it)
        val l = Robolectric.buildActivity(TeklifListeActivity::class.java,
            Intent().putExtra("yeni", false).putExtra("filtre", "taslak")).setup().get()
        // Under the draft filter the new quote for customer 2 is listed, and the sent TKL-00001
        // stays hidden until "Gönderilen" is chosen.
        Y.gor(Y.kok(l), "TKL-00003 · Demir Eczanesi")
        assertNull(Harness.bul(Y.kok(l), "TKL-00001 · Örnek Müşteri A.Ş."))
        Harness.tikla(Y.kok(l), "Gönderilen")
        Y.gor(Y.kok(l), "TKL-00001 · Örnek Müşteri A.Ş.")
        Harness.tikla(Y.kok(l), "TKL-00001 · Örnek Müşteri A.Ş.")
        // Tapping a sent quote opens a share chooser rather than another screen of the app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(l).nextStartedActivity.action)
    }

    @Test fun yeniTeklifListedenMusteriSecilerek() {
        val lc = Robolectric.buildActivity(TeklifListeActivity::class.java, Intent().putExtra("yeni", true)).setup()
        val l = lc.get()
        // The "yeni" extra makes the list start TeklifActivity at once, and Y.ac picks that intent
        // up.
        val a = Y.ac(l, TeklifActivity::class.java)
        val kok = Y.kok(a)
        Harness.tikla(kok, "Serbest kalem")
        val k = Y.dlg()
        // Index 0 is the name and index 2 the price; "1.250,5" uses Turkish separators and means
        // 1250.5, so 1250.5 × 1.2 = 1500.6, the tutar asserted later.
        Y.tumu(k.window!!.decorView, EditText::class.java).let { it[0].setText("Keşif"); it[2].setText("1.250,5") }
        Y.dugme(k)
        Harness.tikla(kok, "Teklifi kaydet")
        // Without a customer the save is refused, although the line itself was accepted.
        assertEquals("Müşteri seçin.", Y.toast())
        Harness.tikla(kok, "Müşteri seç")
        Y.aramaSec("örnek")
        Y.gor(kok, "Örnek Müşteri A.Ş.")
        Harness.tikla(kok, "Teklifi kaydet")
        Y.dugme(Y.dlgGor("Teklif hazır"))
        val t = v.satirlar("teklifler").last()
        // The channels are left as the screen set them, so this quote is stored as sent
        // ("gonderildi"), unlike the draft of the first test.
        assertEquals("gonderildi", t.getString("durum"))
        assertEquals(1500.6, t.getDouble("tutar"), 0.001)
        // back on the list, the new quote is there
        lc.pause().resume()
        Y.gor(Y.kok(l), "TKL-00003 · Örnek Müşteri A.Ş.")
    }
}
