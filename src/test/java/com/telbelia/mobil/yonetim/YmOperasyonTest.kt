package com.telbelia.mobil.yonetim

import android.content.Intent
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmOperasyonTest {

    @Test fun alarmlarHaritadaAcilir() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(AlarmlarActivity::class.java)
        Ym.gor(a, "🚨 SOS — acil yardım çağrısı")
        assertNotNull(Harness.bul(Ym.liste(a), "Giriş kapısında şüpheli kişi."))
        Harness.tikla(Ym.liste(a), "Haritada aç / yol tarifi")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        Harness.tikla(Ym.liste(a), "Web panelde aç")
        assertEquals("https://panel.firma.test/alarmlar", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun personelKonumlari() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(KonumlarActivity::class.java)
        Ym.gor(a, "Saha Personeli")
        Ym.icerir(a, "Devriyede  ·  Merkez Ofis  ·  ")
        Harness.tikla(Ym.liste(a), "Haritada aç")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun operasyonOzetiVeYapayZekaOzeti() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(OpOzetActivity::class.java)
        Ym.gor(a, "Doluluk %80")
        assertNotNull(Harness.bul(Ym.liste(a), "Açık SOS / alarm:  1"))
        Harness.tikla(Ym.liste(a), "Özeti getir")
        Ym.icerir(a, "Vardiya doluluğu %80, eksik personel 2.")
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
