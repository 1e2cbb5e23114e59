/*
 * Tests the stock count screen end to end. Scanning or typing a code adds one to that item on the
 * server, the plus button and a typed count change it, and unknown codes fall back to a name
 * search. Offline counts wait in Kuyruk until a network callback sends them. Counts are checked
 * both on the screen (the uncounted header, the summary and the percentage) and in the server's
 * sayim_kalemleri rows, found by stok_id.
 */
package com.telbelia.mobil.ofis

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.inputmethod.EditorInfo
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.SayimActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class SayimTest {
    /**
     * Server-side count of the line with this stok_id; first throws if no such line exists.
     */
    private fun sayilan(stok: Int) = Harness.sunucu.veri.satirlar("sayim_kalemleri").first { it.optInt("stok_id") == stok }.optInt("sayilan")

    /**
     * Opens the screen and waits until all 3 lines are listed as uncounted with a zero summary,
     * the starting point each test here shares.
     */
    private fun acik(): SayimActivity {
        val a = ac(SayimActivity::class.java)
        bekle { a.b.listeBaslik.text.toString() == "Sayılmayanlar (3)" }
        assertEquals("0 / 3 kalem sayıldı  ·  0 adet", a.b.ozet.text.toString())
        return a
    }

    /**
     * Types a code and fires the IME search action, the same path the keyboard's search key takes.
     */
    private fun okut(a: SayimActivity, kod: String) {
        a.b.ara.setText(kod)
        a.b.ara.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test fun okutArtirYazVeKalanlar() {
        val a = acik()
        okut(a, "8690000070101")
        bekle { sayilan(701) == 1 && a.b.listeBaslik.text.toString() == "Sayılmayanlar (2)" }
        assertEquals("Güvenlik kamerası 4 MP", a.b.sonAd.text.toString())
        // After a successful scan the field is cleared for the next code.
        assertEquals("", a.b.ara.text.toString())
        assertTrue(a.b.kayitDurum.text.startsWith("✓ Kaydedildi"))
        a.b.btnArti.performClick()
        bekle { sayilan(701) == 2 && a.b.sonSay.text.toString() == "2" }
        // typing the count
        a.b.sonSay.performClick()
        // The count dialog's first text field takes the new value, which replaces the count rather
        // than adding to it: 2 becomes 7.
        hepsi(pencere().window!!.decorView, TextInputEditText::class.java)[0].setText("7")
        pencere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle { sayilan(701) == 7 }
        bekle { a.b.ozet.text.toString() == "1 / 3 kalem sayıldı  ·  7 adet" }
        // One of three lines counted gives %33.
        assertEquals("%33", a.b.yuzde.text.toString())
        // the camera scanner fails here: its message shows
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        a.b.btnTara.performClick()
        bekle { toast().startsWith("Tarayıcı açılamadı") }
    }

    @Test fun bilinmeyenKodAramayaDuserAramadanSayilir() {
        val a = acik()
        okut(a, "adaptör")
        // An unknown code switches the screen to mod ara and lists name matches; mesgul must be
        // false so the header is final.
        bekle { !a.mesgul && a.b.listeBaslik.text.toString() == "Arama: adaptör (1)" }
        assertEquals("ara", a.mod)
        okut(a, "XYZ-404")
        bekle { !a.mesgul && a.b.listeBaslik.text.toString() == "“XYZ-404” için sonuç yok" }
        // a card found by name, not in the count yet, is added by counting it
        a.b.ara.setText("adaptör")
        bekle { metin(a, "Kamera adaptörü 12V") }
        Harness.tikla(a.b.liste, "Kamera adaptörü 12V")
        a.b.btnArti.performClick()
        // Counting the card adds it as a fourth line: 1 / 4 with 1 unit.
        bekle { a.b.ozet.text.toString() == "1 / 4 kalem sayıldı  ·  1 adet" }
        a.b.sonSay.performClick()
        // A non-numeric value such as - is rejected with a toast instead of being sent.
        hepsi(pencere().window!!.decorView, TextInputEditText::class.java)[0].setText("-")
        pencere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle { toast() == "Geçerli bir adet yazın." }
    }

    @Test fun internetsizTelefondaSurerBaglantiGelinceGider() {
        val a = acik()
        Prefs.sunucu = KAPALI
        okut(a, "KBL-100")
        bekle { a.b.sonSay.text.toString() == "1" && a.b.listeBaslik.text.toString() == "Sayılmayanlar (2)" }
        assertEquals("1 sayım telefonda bekliyor; bağlantı gelince gönderilecek.", a.b.kayitDurum.text.toString())
        assertEquals("1 / 3 kalem sayıldı  ·  1 adet", a.b.ozet.text.toString())
        // The server still holds 0 for item 702 while the phone shows 1.
        assertEquals(0, sayilan(702))
        // a code the phone does not know is searched among the phone's lines
        okut(a, "9999")
        bekle { a.b.listeBaslik.text.toString() == "“9999” için sonuç yok" }
        // leaving keeps what is not sent
        a.b.btnKaydet.performClick()
        // Leaving with unsent counts shows a dialog and keeps the save button enabled instead of
        // finishing.
        bekle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && a.b.btnKaydet.isEnabled }
        // a screen opened offline shows the phone's copy
        val b = org.robolectric.Robolectric.buildActivity(SayimActivity::class.java).setup().get()
        bekle { b.b.hata.text.startsWith("İnternet yok") }
        // The second screen's summary matches the first, since both read the same phone copy.
        assertEquals("1 / 3 kalem sayıldı  ·  1 adet", b.b.ozet.text.toString())
        // the network comes back
        Prefs.sunucu = Harness.sunucu.adres()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Calling onAvailable on each registered network callback signals that the connection is
        // back; the queued count then reaches the server and Kuyruk empties.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        bekle { sayilan(702) == 1 && Kuyruk.adet("sayim") == 0 }
        // With nothing left to send, saving finishes the screen with a confirmation toast.
        a.b.btnKaydet.performClick()
        bekle { a.isFinishing }
        assertEquals("Sayım kaydedildi.", toast())
    }
}
