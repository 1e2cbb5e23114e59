package com.telbelia.mobil.yonetim

import android.content.Intent
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import org.json.JSONObject
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmOperasyonTest {

    @Test fun sahadanGelenSosAlarmlardaCikar() {
        Harness.giris("ofis@firma.test")
        val ofis = Prefs.anahtar
        // the field staff's SOS, sent as their app sends it
        Prefs.anahtar = Api.postSenkron("giris", mapOf("kimlik" to "saha@firma.test", "sifre" to "1234")).getString("anahtar")
        Api.postSenkron("sos", mapOf("tip" to "sos", "mesaj" to "Depoda yangın", "lat" to "40.9901", "lng" to "29.0203", "uuid" to "u-sos-1"))
        Prefs.anahtar = ofis
        val a = Ym.ac(AlarmlarActivity::class.java)
        assertEquals("2 açık alarm · son 7 gün", a.findViewById<TextView>(R.id.ozet).text.toString())
        assertNotNull(Harness.bul(Ym.liste(a), "Depoda yangın"))
        Harness.tikla(Ym.liste(a), "Haritada aç / yol tarifi")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        Harness.tikla(Ym.liste(a), "Web panelde aç")
        assertEquals("https://panel.firma.test/alarmlar", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun personelKonumlari() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(KonumlarActivity::class.java)
        Ym.gor(a, "Saha Personeli")
        Ym.icerir(a, "Devriyede  ·  Merkez Plaza  ·  ")
        Harness.tikla(Ym.liste(a), "Haritada aç")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun operasyonOzetiVeYapayZekaOzeti() {
        Harness.giris("ofis@firma.test")
        val ilk = Ym.ac(OpOzetActivity::class.java)
        Ym.gor(ilk, "Doluluk %0")
        assertNotNull(Harness.bul(Ym.liste(ilk), "Açık SOS / alarm:  1"))
        // a field check-in at a project today fills the shift
        Harness.sunucu.veri.ekle("mesailer", JSONObject().put("hesap_id", 2).put("proje_id", 1)
            .put("baslangic", ymBugun() + " 08:00:00").put("bitis", ""))
        val a = Ym.ac(OpOzetActivity::class.java)
        Ym.gor(a, "Doluluk %33")
        Harness.tikla(Ym.liste(a), "Özeti getir")
        Ym.icerir(a, "Vardiya doluluğu %33, eksik personel 2.")
        assertEquals(0, Ym.metinler(Ym.liste(a)).count { "önbellekten" in it })
        // asked again, the summary comes from the server's cache; "Yenile" makes a new one
        Harness.tikla(Ym.liste(a), "Özeti getir")
        Ym.icerir(a, " · önbellekten")
        Harness.tikla(Ym.liste(a), "Yenile")
        Harness.bekle { Ym.metinler(Ym.liste(a)).none { "önbellekten" in it || "Hazırlanıyor" in it } }
    }

    @Test fun yakitKaydi() {
        Harness.giris("ofis@firma.test")
        val l = Ym.ac(YmMerkezActivity::class.java)
        Harness.tikla(Ym.liste(l), "Yakıt kaydı")
        val a = Ym.ac(YmYakitActivity::class.java, shadowOf(l).nextStartedActivity)
        Harness.tikla(Ym.liste(a), "Yakıtı kaydet")
        assertEquals("Plakayı ve litreyi yazın.", Ym.toast())
        Ym.yaz(Ym.liste(a), "Araç plakası", "34 abc 123")
        Ym.yaz(Ym.liste(a), "Kilometre", "85400")
        Ym.yaz(Ym.liste(a), "Litre", "42,5")
        Ym.yaz(Ym.liste(a), "Tutar (₺)", "1912,50")
        Ym.foto(a, Ym.liste(a), 1, "Fiş fotoğrafı")
        Harness.tikla(Ym.liste(a), "Yakıtı kaydet")
        Harness.bekle { a.isFinishing }
        assertEquals("Yakıt kaydı alındı: 34 ABC 123, 42.5 L.", Ym.toast())
        val y = Harness.sunucu.veri.bul("ym_yakit", 1)
        assertEquals(85400, y.getInt("km"))
        assertEquals(1, y.getJSONArray("dosyalar").length())
    }
}
