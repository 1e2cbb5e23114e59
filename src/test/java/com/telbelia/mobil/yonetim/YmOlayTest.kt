/*
 * Follows an incident from report to closure. First comes the report form with chooser fields,
 * injury details and two gallery photos. Then the incident screen handles draft approval, severity
 * and status steps. Server rows are read back through Ym.satir and Harness.sunucu.veri.bul to
 * confirm what each step stored.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmOlayTest {

    @Test fun olayBildirilirFotograflaVeListedeCikar() {
        Harness.giris("ofis@firma.test")
        val l = Ym.ac(YmOlaylarActivity::class.java, YmKutu.intent(Ym.c, "ym_olaylar")!!)
        assertNotNull(Harness.bul(Ym.liste(l), "Taslak — onay bekliyor"))
        Harness.tikla(Ym.liste(l), "Olay bildir")
        val a = Ym.ac(YmOlayBildirActivity::class.java, shadowOf(l).nextStartedActivity)
        val k = Ym.liste(a)
        // Submitting the empty form stops at the missing description.
        Harness.tikla(k, "Olayı bildir")
        assertEquals("Olayı kısaca anlatın.", Ym.toast())
        Ym.sec(k, "Olay türü", "İş kazası")
        Ym.sec(k, "Proje (isteğe bağlı)", "Merkez Plaza")
        Ym.yaz(k, "Ne oldu? (zorunlu)", "Merdivenden düşme")
        // Ticking the injury option is what makes the row store yaralanma as true.
        Harness.tikla(k, "Yaralanma var")
        Ym.yaz(k, "Yaralanma ayrıntısı", "Bilek burkulması")
        Ym.foto(a, k, 2)
        Harness.tikla(k, "Olayı bildir")
        // A successful report finishes the form and starts the new incident's screen with id 2.
        Harness.bekle { a.isFinishing }
        val o = Ym.satir("ym_olaylar", "anlatim", "Merdivenden düşme")!!
        assertEquals(2, o.getJSONArray("dosyalar").length())
        assertTrue(o.getBoolean("yaralanma"))
        assertEquals(1, o.getInt("proje_id"))
        // The toast starts with the new code O-2, the count of attached photos, and the incident
        // type on the next line.
        assertTrue(Ym.toast()!!.startsWith("O-2 bildirildi. 2 fotoğraf eklendi.\nİş kazası"))
        assertEquals(2, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))
        // The list screen was created before the report, so it is reloaded by hand to show the new
        // row.
        l.yukle()
        Ym.bekle(l)
        assertNotNull(Harness.bul(Ym.liste(l), "İş kazası · Merkez Plaza"))
    }

    @Test fun taslakOnaylanirEleAlinirKapanir() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmOlayActivity::class.java, Intent(Ym.c, YmOlayActivity::class.java).putExtra("id", 1))
        // Severity is chosen before approval, so approval saves ciddiyet as kritik along with
        // taslak as false.
        Harness.tikla(Ym.liste(a), "Kritik")
        Harness.tikla(Ym.liste(a), "Taslağı onayla")
        Ym.gor(a, "Ele aldım")
        val o = Harness.sunucu.veri.bul("ym_olaylar", 1)
        assertFalse(o.getBoolean("taslak"))
        assertEquals("kritik", o.getString("ciddiyet"))
        Harness.tikla(Ym.liste(a), "Ele aldım")
        Ym.gor(a, "Ele alındı")
        Harness.tikla(Ym.liste(a), "Kapandı")
        // Waits for the stored status to reach kapandi before checking the toast.
        Harness.bekle { o.getString("durum") == "kapandi" }
        assertEquals("Kaydedildi.", Ym.toast())
    }
}
