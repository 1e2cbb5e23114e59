package com.telbelia.mobil.saha

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.widget.RadioButton
import android.widget.TextView
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DevriyeTest {
    private fun devriye(): JSONObject = Saha.veri.satirlar("devriyeler").last()
    private fun nokta(i: Int): JSONObject = devriye().getJSONArray("noktalar").getJSONObject(i)


    @Test fun devriyeBaslarOkutulurCevaplanirFotografNotAtlaBitir() {
        Saha.giris()
        shadowOf(Saha.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(Saha.app)).setEnabled(true)
        MlKitContext.initializeIfNeeded(Saha.app)
        // Ana Kapı's card is the NFC tag at hand
        val kart = ShadowNfcAdapter.createMockTag()
        Saha.veri.bul("noktalar", 1).put("kart_no", kart.id.joinToString("") { "%02X".format(it) })
        val c = Saha.kutu("Devriye", DevriyeActivity::class.java)
        val a = c.get()
        Saha.var_(a, "Merkez Plaza")
        Harness.tikla(Saha.liste(a), "Merkez Plaza")
        Saha.var_(a, "1. Ana Kapı")
        assertEquals(1, Saha.veri.satirlar("devriyeler").count { it.optString("bitis").isEmpty() })

        // the card of Ana Kapı by NFC, its question (a critical "no"), then the photo it wants
        shadowOf(NfcAdapter.getDefaultAdapter(a)).dispatchTagDiscovered(kart)
        Harness.bekle { Saha.baslik() == "Ana Kapı" }
        (Harness.bul(Saha.diyalog().window!!.decorView, "Hayır") as RadioButton).performClick()
        Saha.dugme()
        Harness.bekle { Saha.baslik() == "Fotoğraf gerekli" }
        assertEquals("⚠ Kritik cevap yöneticinize bildirildi. Puan %0", ShadowToast.getTextOfLatestToast())
        Saha.dugme()
        Saha.kamera(a, 7)
        Harness.bekle { Saha.veri.satirlar("devriye_medya").size == 1 }
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Fotoğraf yüklendi." }
        assertTrue(nokta(0).optBoolean("okundu")); assertEquals(true, nokta(0).opt("gecerli"))
        assertTrue(nokta(0).getJSONObject("cevap_durumu").optBoolean("tamam"))
        assertEquals("kritik_cevap", Saha.veri.satirlar("alarmlar").single().optString("tur"))

        // the QR scanner can't open here: its own message; a typed code goes on
        a.findViewById<TextView>(R.id.qr).performClick()
        Harness.bekle { ShadowToast.getTextOfLatestToast()?.startsWith("Tarayıcı açılamadı") == true }
        a.findViewById<TextView>(R.id.elle).performClick()
        Saha.yaz("mp-otopark"); Saha.dugme()
        Harness.bekle { nokta(1).optBoolean("okundu") }
        assertTrue(nokta(1).optBoolean("manuel"))
        // a card of no point of this patrol
        a.findViewById<TextView>(R.id.elle).performClick()
        Saha.yaz("BASKA-KART"); Saha.dugme()
        assertEquals("Bu kart bu devriyenin noktalarından biri değil.", ShadowToast.getTextOfLatestToast())

        // a note on the scan, a skipped point, the progress
        Saha.var_(a, "2. Otopark")
        Saha.kartDugme(a, "2. Otopark", "Not")
        Saha.yaz("Işık yanmıyor"); Saha.dugme()
        Harness.bekle { nokta(1).optString("not") == "Işık yanmıyor" }
        Saha.kartDugme(a, "3. Arka Kapı", "Atla")
        Saha.yaz("Alan kilitli"); Saha.dugme()
        Harness.bekle { nokta(2).optBoolean("atlandi") }
        Harness.bekle { a.findViewById<TextView>(R.id.ilerlemeYazi).text == "2 / 3 nokta okundu  ·  1 atlandı" }
        assertTrue(SahaPrefs.devriye!!.contains("Işık yanmıyor"))

        a.findViewById<TextView>(R.id.bitir).performClick()
        Saha.dugme()
        Harness.bekle { devriye().optString("bitis").isNotEmpty() }
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Devriye bitti — uyum %67." }
        assertNull(SahaPrefs.devriye)
        Saha.var_(a, "Liman Deposu")
    }

    @Test fun cevrimdisiDevriyeBaglantiGelinceSiraylaGider() {
        Saha.giris()
        val c = Saha.kutu("Devriye", DevriyeActivity::class.java)
        val a = c.get()
        Saha.var_(a, "Merkez Plaza")
        Saha.kapat()
        Harness.tikla(Saha.liste(a), "Merkez Plaza")
        Saha.var_(a, "3. Arka Kapı")
        assertEquals("İnternet yok: devriye başladı, bağlantı gelince gönderilecek.", ShadowToast.getTextOfLatestToast())
        a.findViewById<TextView>(R.id.elle).performClick()
        Saha.yaz("04-ff-ee-00-11"); Saha.dugme()
        Harness.bekle { Saha.baslik() == "Arka Kapı" }
        Saha.yaz("Kapı aralık"); Saha.dugme()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Cevaplar kaydedildi (çevrimdışı)." }
        Saha.kartDugme(a, "3. Arka Kapı", "Fotoğraf")
        Saha.kamera(a, 9)
        Harness.bekle { SahaKuyruk.fotoAdet() == 1 }
        assertEquals(3, SahaKuyruk.adet())
        assertTrue(Saha.veri.satirlar("devriyeler").none { it.optString("bitis").isEmpty() })

        // back online: the screen sends the queue before it loads
        Saha.ac()
        c.pause().resume()
        Harness.bekle { SahaKuyruk.bekleyen() == 0 }
        val d = devriye()
        assertEquals(JSONObject(SahaPrefs.devriye!!).optString("uuid"), d.optString("uuid"))
        val n = d.getJSONArray("noktalar").getJSONObject(2)
        assertTrue(n.optBoolean("okundu")); assertTrue(n.optBoolean("cevrimdisi")); assertTrue(n.optBoolean("manuel"))
        assertEquals("Kapı aralık", n.getJSONArray("cevaplar").getJSONObject(0).optString("cevap"))
        assertEquals(1, n.getJSONArray("medya").length())
        Harness.bekle { JSONObject(SahaPrefs.devriye!!).optInt("id") == d.optInt("id") }
        assertFalse(a.findViewById<TextView>(R.id.ozet).text.contains("bekliyor"))
    }
}
