/*
 * Robolectric tests for the sales screen reached from customer 2's card. ac opens the card, taps
 * "Satış yap" and returns the started SatisActivity; koduEkle types a code into the first text
 * field and taps "Ekle". One test fills a basket, signs and picks a warehouse, then checks the
 * saved sale, per-warehouse and per-variant stock, and the customer's debit. The other checks that
 * after the server refuses a sale, the screen forgets the chosen warehouse, so it asks again on
 * the next save.
 */
package com.telbelia.mobil.satis

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import com.telbelia.mobil.CariActivity
import com.telbelia.mobil.Harness
import com.telbelia.mobil.ImzaView
import com.telbelia.mobil.SatisActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SatisTest {
    private val v get() = Harness.sunucu.veri

    @Before fun giris() = Harness.giris("ofis@firma.test")

    private fun ac(): SatisActivity {
        val c = Robolectric.buildActivity(CariActivity::class.java, Intent().putExtra("id", 2)).setup().get()
        Y.gor(Y.kok(c), "Satış yap")
        Harness.tikla(Y.kok(c), "Satış yap")
        return Y.ac(c, SatisActivity::class.java)
    }

    private fun koduEkle(a: SatisActivity, kod: String) {
        Y.tumu(Y.kok(a), EditText::class.java).first().setText(kod)
        Harness.tikla(Y.kok(a), "Ekle")
    }

    @Test fun sepetImzaVeDepoIleSatis() {
        val a = ac()
        val kok = Y.kok(a)
        Harness.tikla(kok, "Satışı kaydet")
        // Saving with an empty basket is refused before any warehouse is asked.
        assertEquals("Sepete ürün ekleyin.", Y.toast())
        koduEkle(a, "YOK-1")
        Harness.bekle { Y.toast() == "Ürün bulunamadı: YOK-1" }
        // a variant's own barcode brings its option with it
        koduEkle(a, "8690000000317")
        // The variant barcode alone brings the total to 102,00.
        Y.gor(kok, "Genel toplam 102,00 TL")
        Harness.tikla(kok, "Ara")
        Y.aramaSec("filtre")
        // The item picked from search adds 540,00, so the total becomes 642,00.
        Y.gor(kok, "Genel toplam 642,00 TL")
        val imza = Y.tumu(kok, ImzaView::class.java).first()
        val t = SystemClock.uptimeMillis()
        // Three touch events with the same start time draw one stroke from 10 to 90. The signature
        // is then not empty, and the sale stores imza as true.
        for ((e, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f))
            imza.dispatchTouchEvent(MotionEvent.obtain(t, t, e, x, x, 0))
        Harness.tikla(kok, "Satışı kaydet")
        Y.dlgGor("Depo seç")
        // List option 1 is the second warehouse, stored as depo_id 2.
        Y.listedenSec(1)
        Y.dugme(Y.dlgGor("Satış kaydedildi"))
        assertTrue(a.isFinishing)
        val s = v.satirlar("satislar").single()
        assertEquals(2, s.getInt("depo_id"))
        assertTrue(s.getBoolean("imza"))
        val boru = v.bul("stoklar", 3)
        // Stock is kept per warehouse under the key "2" and per variant under "Çap: 3/8". The
        // variant count is stored as the string "9".
        assertEquals(4.0, boru.getJSONObject("depolar").getDouble("2"), 0.0)
        assertEquals("9", boru.getJSONObject("sec").getJSONObject("stok").getString("Çap: 3/8"))
        // the sale is owed by the customer
        assertEquals(642.0, v.satirlar("cari_hareketler").last().getDouble("borc"), 0.001)
    }

    @Test fun reddedilenSatistaDepoYenidenSorulur() {
        val a = ac()
        val kok = Y.kok(a)
        koduEkle(a, "KF-01")
        Y.gor(kok, "Genel toplam 540,00 TL")
        // the customer is removed meanwhile: the server refuses, the warehouse is asked again next time
        val cari = v.bul("cariler", 2)
        // Removes the customer's row but keeps it in cari, so it can be put back at the end of the
        // table later.
        v.tablo("cariler").remove(1)
        Harness.tikla(kok, "Satışı kaydet")
        Y.dlgGor("Depo seç")
        Y.listedenSec(0)
        Harness.bekle { Y.toast() == "Müşteri bulunamadı." }
        // After the refusal, seciliDepo is back to 0 and no sale row was written.
        assertEquals(0, a.seciliDepo)
        assertTrue(v.satirlar("satislar").isEmpty())
        v.tablo("cariler").put(cari)
        Harness.tikla(kok, "Satışı kaydet")
        Y.dlgGor("Depo seç")
        Y.listedenSec(0)
        Y.dlgGor("Satış kaydedildi")
        // This time option 0 was chosen, so the saved sale carries depo_id 1.
        assertEquals(1, v.satirlar("satislar").single().getInt("depo_id"))
    }
}
