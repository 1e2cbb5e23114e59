package com.telbelia.mobil.musteri

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaturalarTest {
    /** The card-payment provider's answer, which only a test gives here: the payment went through. */
    private fun odendi(o: JSONObject) {
        val v = Harness.sunucu.veri
        o.put("durum", "odendi")
        v.bul("faturalar", o.getInt("fatura_id"))?.let { it.put("odenen", it.optDouble("odenen", 0.0) + o.getDouble("tutar")) }
        v.tablo("cari_hareketler").put(JSONObject().put("cari_id", 1).put("tarih", "2026-12-16").put("belge_no", "KK-${o.getInt("id")}")
            .put("borc", 0).put("alacak", o.getDouble("tutar")).put("aciklama", "Kartla ödeme"))
    }

    @Test fun kartlaOdemeSayfasiVeSonucu() {
        val c = karodan<MFaturalarActivity>("Ödeme yap")
        val a = c.get()
        // the pay tile opens on the unpaid invoices
        assertTrue(gorunur(a.liste, "FTR-2026-0163") && gorunur(a.liste, "FTR-2026-0140"))
        assertFalse(gorunur(a.liste, "FTR-2026-0101"))
        // a partial amount outside 1 ₺ … debt starts nothing
        Harness.tikla(a.liste, "Kartla öde")
        var d = pencere()
        d.kok().hepsi<EditText>().single().setText("0,5")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "1 ₺ ile 960,00 ₺ arasında bir tutar girin." }
        assertTrue(Harness.sunucu.veri.satirlar("odemeler").isEmpty())
        // the full amount opens the provider's page in the app
        Harness.tikla(a.liste, "Kartla öde")
        d = pencere(d)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.bekle { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, i.component!!.className)
        assertEquals("Fatura ödemesi · FTR-2026-0163", i.getStringExtra("baslik"))
        val o = Harness.sunucu.veri.satirlar("odemeler").single()
        assertEquals(960.0, o.getDouble("tutar"), 0.001)
        assertEquals("bekliyor", o.getString("durum"))
        val w = Robolectric.buildActivity(WebActivity::class.java, i).setup().get()
        assertEquals(i.getStringExtra("url"), shadowOf(w.window.decorView.hepsi<WebView>().single()).lastLoadedUrl)
        assertEquals("Fatura ödemesi · FTR-2026-0163", w.supportActionBar!!.title)
        assertTrue(URL(i.getStringExtra("url")).readText().contains("ödeme alınmadı"))
        // back from the page: unpaid, the invoice still waits
        c.donus()
        assertTrue(gorunur(a.liste, "Kalan: 960,00 ₺"))
        // once the provider reports it paid, it leaves the unpaid list and the balance goes down
        odendi(o)
        c.donus()
        assertFalse(gorunur(a.liste, "FTR-2026-0163"))
        assertEquals("Bakiye: 1.850,50 ₺", a.findViewById<TextView>(R.id.ozet).text.toString())
    }

    @Test fun odenmisFaturaVeTumFaturalar() {
        val c = karodan<MFaturalarActivity>("Faturalar")
        val a = c.get()
        assertTrue(gorunur(a.liste, "✓ Ödendi"))
        assertTrue(gorunur(a.liste, "Kalan: 1.850,50 ₺  ·  vadesi geçti"))
        // paid meanwhile by bank transfer: the server refuses the card payment and says why
        Harness.sunucu.veri.bul("faturalar", 2).put("odenen", 1850.5)
        Harness.sunucu.veri.bul("faturalar", 3).put("odenen", 960.0)
        Harness.tikla(a.liste, "Kartla öde")
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Ödenecek borç yok." }
        Harness.tikla(a.liste, "Ödenmemiş")
        Harness.bekle { a.findViewById<TextView>(R.id.bos).text == "Ödenmemiş fatura yok." }
    }
}
