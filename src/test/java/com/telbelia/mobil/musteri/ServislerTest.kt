/*
 * Checks the customer's service records. The list shows only this customer's records, including
 * one the office opens through the API. Search filters the list once typing pauses, and an opened
 * record's share link and tracking page point to the same URL. A second test opens another
 * customer's record by id and expects an error toast and an empty list.
 */
package com.telbelia.mobil.musteri

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServislerTest {
    @Test fun servislerimAramaVeKayit() {
        val c = karodan<MServislerActivity>("Servislerim")
        val a = c.get()
        assertTrue(gorunur(a.liste, "S-00201"))
        assertFalse(gorunur(a.liste, "S-00101"))          // another customer's record
        // a record the office opens for this customer shows in the list
        baska("ofis@firma.test", "servis_ac", mapOf("cari_id" to "1", "urun_adi" to "Kombi",
            "marka" to "Vaillant", "model" to "EcoTec", "ariza" to "Su akıtıyor"))
        c.donus()
        assertTrue(gorunur(a.liste, "Kombi Vaillant EcoTec"))
        // search waits for typing to pause
        a.liste.hepsi<EditText>().single().setText("ARC12K")
        // Runs the main looper 600 ms ahead so the delayed search fires; a.yuklendi() then waits
        // for its reload.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        a.yuklendi()
        assertTrue(gorunur(a.liste, "S-00201"))
        assertFalse(gorunur(a.liste, "Kombi Vaillant EcoTec"))
        Harness.tikla(a.liste, "S-00201")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(201, i.getIntExtra("id", 0))
        // the record: summary, work items with the total, share the tracking link
        val d = Robolectric.buildActivity(MServisDetayActivity::class.java, i).setup().get().yuklendi()
        assertEquals("S-00201", d.supportActionBar!!.title)
        assertTrue(gorunur(d.liste, "Toplam: 600,00 ₺") && gorunur(d.liste, "○  Teslime hazır"))
        Harness.tikla(d.liste, "Bağlantıyı paylaş")
        val p = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, p.action)
        // The chooser wraps the share intent. Its EXTRA_TEXT is the tracking link, compared below
        // with the url the Takip sayfası button passes on.
        val link = p.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        Harness.tikla(d.liste, "Takip sayfası")
        assertEquals(link, shadowOf(d).nextStartedActivity.getStringExtra("url"))
        // Fetches the link over HTTP and checks that the page names the record.
        assertTrue(java.net.URL(link).readText().contains("S-00201"))
    }

    @Test fun baskasininKaydiAcilmaz() {
        Harness.giris("musteri@firma.test")
        val d = Robolectric.buildActivity(MServisDetayActivity::class.java,
            Intent().putExtra("id", 101)).setup().get().yuklendi()
        assertEquals("Kayıt bulunamadı.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, d.findViewById<android.widget.LinearLayout>(R.id.liste).childCount)
    }
}
