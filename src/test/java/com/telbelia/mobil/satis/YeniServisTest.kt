/*
 * Checks opening a new service record from a customer card and from the home screen, along with
 * the rows YeniServisActivity writes to "servisler" and "cihazlar". The kayitAc helper is shared
 * between the tests. It opens the form for customer 1, taps known device chips and checks the
 * fields they fill and the state of the serial warning. Each test then saves, confirms the "Kayıt
 * açıldı" dialog and follows the ServisActivity intent to the new record's id.
 */
package com.telbelia.mobil.satis

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.google.android.material.chip.Chip
import com.telbelia.mobil.CariActivity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.MainActivity
import com.telbelia.mobil.R
import com.telbelia.mobil.ServisActivity
import com.telbelia.mobil.YeniServisActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YeniServisTest {
    /**
     * The getter runs on every access, so assertions see rows written during the test.
     */
    private val v get() = Harness.sunucu.veri

    @Before fun giris() = Harness.giris("ofis@firma.test")

    /** From the customer card: pick a known device, save, open the new record. */
    private fun kayitAc(): YeniServisActivity {
        // Customer 1 has known devices, and the form shows them as chips in cihazGrup.
        val c = Robolectric.buildActivity(CariActivity::class.java, Intent().putExtra("id", 1)).setup().get()
        Y.gor(Y.kok(c), "Yeni servis")
        Harness.tikla(Y.kok(c), "Yeni servis")
        val a = Y.ac(c, YeniServisActivity::class.java)
        Y.gor(Y.kok(a), "Split klima 12000 BTU · ARC12K4471")
        // a serial with no record: no warning
        Y.tumu(a.cihazGrup, Chip::class.java)[1].performClick()
        assertEquals("VLX24-90812", a.seri.text.toString())
        // The visibility is polled rather than read once, as the warning can change after the
        // click returns.
        Harness.bekle { a.seriUyari.visibility == View.GONE }
        Y.tumu(a.cihazGrup, Chip::class.java)[0].performClick()
        assertEquals("Arçelik", a.marka.text.toString())
        assertTrue(a.garanti.isChecked)
        return a
    }

    @Test fun kariKartindanYeniServisVeSeriUyarisi() {
        val a = kayitAc()
        // The fault field is found by its TextInputLayout hint, through the tumu extension at the
        // end of the class.
        a.tumu().first { it.hint?.toString() == "Arıza / şikâyet" }.editText!!.setText("Soğutmuyor")
        Harness.tikla(Y.kok(a), "Kaydı aç")
        Y.dugme(Y.dlgGor("Kayıt açıldı"))
        val s = v.satirlar("servisler").last()
        // The record screen must open with the id of the row just written, which ties the saved
        // record to the navigation.
        assertEquals(s.getInt("id"), Y.ac(a, ServisActivity::class.java).intent.getIntExtra("id", 0))
        assertEquals(1, s.getInt("cari_id"))
        assertEquals("Soğutmuyor", s.getString("ariza"))
        assertTrue(a.isFinishing)
        // the same serial again: the open record is reported in red
        val b = kayitAc()
        Harness.bekle { b.seriUyari.visibility == View.VISIBLE }
        assertTrue(b.seriUyari.text.contains(s.getString("fis_no")))
        assertEquals(Color.parseColor("#DC2626"), b.seriUyari.currentTextColor)
    }

    @Test fun anaEkrandanMusteriSecilerekYeniServis() {
        // The controller is kept so the activity can be paused and resumed later.
        val mc = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = mc.get()
        // The floating action button starts the new-record form without a customer.
        m.findViewById<View>(R.id.fabYeni).performClick()
        val a = Y.ac(m, YeniServisActivity::class.java)
        val kok = Y.kok(a)
        Harness.tikla(kok, "Kaydı aç")
        // Validation runs in order: the customer first, then the product name.
        assertEquals("Müşteri seçin.", Y.toast())
        Harness.tikla(kok, "Müşteri seç")
        Y.aramaSec("kaya")
        Y.gor(kok, "Kaya Mimarlık")
        Harness.tikla(kok, "Kaydı aç")
        assertEquals("Ürün / cihaz adını yazın.", Y.toast())
        a.urunAdi.setText("Salon kliması")
        a.cihazTuru.setText("Klima")
        Harness.tikla(kok, "Kaydı aç")
        Y.dugme(Y.dlgGor("Kayıt açıldı"))
        val s = v.satirlar("servisler").last()
        // Customer 3 is the row that the "kaya" search returned.
        assertEquals(3, s.getInt("cari_id"))
        assertEquals(s.getInt("id"), Y.ac(a, ServisActivity::class.java).intent.getIntExtra("id", 0))
        // the new device is remembered for the customer
        assertTrue(v.satirlar("cihazlar").any { it.optInt("cari_id") == 3 && it.optString("urun_adi") == "Salon kliması" })
        // back on the home screen the record heads the list
        mc.pause().resume()
        val l = m.findViewById<RecyclerView>(R.id.liste)
        Harness.bekle {
            // On each poll the list is measured and laid out by hand so a view holder for position
            // 0 can exist. The poll ends once that row's fis number starts with the new record's.
            l.measure(0, 0); l.layout(0, 0, 1080, 4000)
            l.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.fisNo)?.text?.startsWith(s.getString("fis_no")) == true
        }
        // The top row must show the chosen customer.
        assertEquals("Kaya Mimarlık", l.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.cari).text.toString())
    }

    /**
     * Collects every TextInputLayout in the activity, so fields can be found by their hint.
     */
    private fun YeniServisActivity.tumu() = Y.tumu(Y.kok(this), com.google.android.material.textfield.TextInputLayout::class.java)
}
