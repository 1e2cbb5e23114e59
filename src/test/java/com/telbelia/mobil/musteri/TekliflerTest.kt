/*
 * Checks offer approval. The list summarises offers and those awaiting a reply, filters to the
 * waiting one, and opens its page in WebActivity. Requesting the page URL with &yanit=onay, as its
 * Onayla link does, sets the offer to onaylandi on the server, and donus shows the waiting count
 * drop to zero.
 */
package com.telbelia.mobil.musteri

import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TekliflerTest {
    @Test fun teklifSayfadaOnaylanir() {
        val c = karodan<MTekliflerActivity>("Teklifler")
        val a = c.get()
        val ozet = a.findViewById<TextView>(R.id.ozet)
        assertEquals("2 teklif · 1 yanıt bekliyor", ozet.text.toString())
        assertTrue(gorunur(a.liste, "Teklifi görüntüle"))
        Harness.tikla(a.liste, "Yanıt bekleyen")
        a.yuklendi()
        // TKL-00002 is not waiting for a reply, so the filter hides it.
        assertFalse(gorunur(a.liste, "TKL-00002"))
        // approval happens on the offer's page, opened in the app
        Harness.tikla(a.liste, "İncele ve onayla")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, i.component!!.className)
        assertEquals("TKL-00001", i.getStringExtra("baslik"))
        val sayfa = i.getStringExtra("url")!!
        assertTrue(URL(sayfa).readText().contains(">Onayla</a>"))
        URL("$sayfa&yanit=onay").readText()                    // the page's "Onayla" link
        assertEquals("onaylandi", Harness.sunucu.veri.bul("teklifler", 1).getString("durum"))
        c.donus()
        assertEquals("2 teklif · 0 yanıt bekliyor", ozet.text.toString())
        // With the only waiting offer approved, the Yanıt bekleyen filter leaves the list empty.
        assertEquals("Teklif yok.", a.findViewById<TextView>(R.id.bos).text.toString())
    }
}
