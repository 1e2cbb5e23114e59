/*
 * Checks the customer's account statement: the closing balance in the summary and the list, signed
 * credit and debit amounts, and paging in tens. Extra rows go into the server's cari_hareketler
 * table after the screen is first built, and donus reloads so they count.
 */
package com.telbelia.mobil.musteri

import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EkstreTest {
    @Test fun ekstreBakiyeVeHareketler() {
        val a = karodan<MEkstreActivity>("Hesap ekstresi").get()
        assertEquals("Son bakiye: 2.810,50 ₺", a.findViewById<TextView>(R.id.ozet).text.toString())
        assertTrue(gorunur(a.liste, "2.810,50 ₺"))
        assertTrue(gorunur(a.liste, "+960,00"))
        assertTrue(gorunur(a.liste, "−4.200,00"))
        assertTrue(gorunur(a.liste, "Bakiye: 2.810,50  ·  vade 01.01.2027"))
    }

    /** Ten movements a page; "Daha fazla göster" brings the next page below and goes when none is left. */
    @Test fun sayfaSayfaGelir() {
        val v = Harness.sunucu.veri
        val c = karodan<MEkstreActivity>("Hesap ekstresi")
        // Adds twelve rows, days 10 to 21. With the customer's other movements the list holds 16
        // in all: 10 on the first page and 6 on the second.
        for (i in 10..21) v.tablo("cari_hareketler").put(JSONObject().put("cari_id", 1).put("tarih", "2026-12-$i")
            .put("belge_no", "B$i").put("borc", 10.0).put("alacak", 0))
        val a = c.donus()
        // Counts movement rows by their "Bakiye:" line, one per movement.
        fun satir() = a.liste.hepsi<TextView>().count { it.text.startsWith("Bakiye:") }
        assertEquals(10, satir())
        Harness.tikla(a.liste, "Daha fazla göster")
        Harness.bekle { satir() == 16 }
        assertFalse(gorunur(a.liste, "Daha fazla göster"))
    }
}
