package com.telbelia.mobil.saha

import android.location.Location
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.Prefs
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SahaKuyrukTest {
    private val gun = 24 * 60 * 60_000L

    /** Moves the creation time of every item in one of the queue's files back. */
    private fun eskit(dosya: String, ms: Long) {
        val f = File(Saha.app.filesDir, "saha/$dosya")
        val l = JSONArray(f.readText())
        for (i in 0 until l.length()) l.getJSONObject(i).put("olusturma", System.currentTimeMillis() - ms)
        f.writeText(l.toString())
    }

    @Test fun kuyrukSirayiKorurEskiyiAtarUstKaydiBekler() {
        Saha.giris()
        val plan = Saha.veri.tablo("vardiya_plan")
        while (plan.length() > 0) plan.remove(0)
        // an alarm older than seven days is dropped unsent (at the first try to send)
        SahaKuyruk.ekle("sos", mapOf("tip" to "sos", "mesaj" to "eski"))
        eskit("islemler.json", 8 * gun)
        Saha.kapat()
        // offline writes wait, in order: start, end, start again
        for (a in listOf("mesai_basla", "mesai_bitir", "mesai_basla"))
            assertNull(SahaApi.yazSenkron(Saha.app, a, mapOf("lat" to "41.0", "lng" to "29.0")))
        assertEquals(3, SahaKuyruk.adet())
        // a location older than a day is not kept
        SahaKuyruk.konumEkle(Location("gps").apply { latitude = 41.0; longitude = 29.0; time = System.currentTimeMillis() - 2 * gun }, null)
        SahaKuyruk.konumEkle(Location("gps").apply { latitude = 41.1; longitude = 29.1; time = System.currentTimeMillis() }, 120)
        assertEquals(1, SahaKuyruk.konumAdet())
        // a photo of a scan the server does not know yet
        val f = File(Saha.app.cacheDir, "x.jpg").apply { writeBytes(Saha.resim(3)) }
        SahaKuyruk.fotoEkle(f, 0, "okutma-yok")

        Saha.ac()
        assertEquals(true, SahaKuyruk.gonder())
        assertEquals(0, SahaKuyruk.adet())
        val m = Saha.veri.satirlar("mesailer")
        assertEquals(2, m.size); assertFalse(m[0].optString("bitis").isEmpty()); assertTrue(m[1].optString("bitis").isEmpty())
        assertTrue(Saha.veri.satirlar("alarmlar").none { it.optString("metin") == "eski" })
        val k = Saha.veri.satirlar("konumlar").single { it.has("adim") }
        assertEquals(41.1, k.optDouble("lat"), 1e-9)
        assertEquals(120, k.optInt("adim"))
        // the photo waits for its scan for a day, then is dropped
        assertEquals(1, SahaKuyruk.fotoAdet())
        assertTrue(SahaKuyruk.sonHata.startsWith("Fotoğraf yüklenemedi"))
        eskit("foto.json", gun + 60_000)
        SahaKuyruk.gonder()
        assertEquals(0, SahaKuyruk.fotoAdet())

        // a batch refused for one bad record (no uuid) behind a good one: only the bad one is dropped
        SahaKuyruk.ekle("sos", mapOf("tip" to "sos", "mesaj" to "once"))
        SahaKuyruk.ekle("sos", mapOf("tip" to "sos", "mesaj" to "bozuk", "uuid" to ""))
        SahaKuyruk.ekle("sos", mapOf("tip" to "sos", "mesaj" to "sonra"))
        SahaKuyruk.gonder()
        assertEquals(0, SahaKuyruk.adet())
        assertEquals(listOf("once", "sonra"), Saha.veri.satirlar("alarmlar").map { it.optString("metin") }.filter { it in setOf("once", "bozuk", "sonra") })

        // a lost session stops the queue and reaches the screen, which logs out
        Prefs.anahtar = "gecersiz"
        SahaKuyruk.ekle("sos", mapOf("tip" to "sos"))
        val e = try { SahaKuyruk.gonder(); null } catch (x: Exception) { x }
        assertTrue(e != null && SahaApi.oturumDustu(e))
        assertEquals(1, SahaKuyruk.adet())
        assertTrue(SahaApi.oturumDustu(ApiHata("", 403, JSONObject().put("kod", "personel_pasif"))))
        assertFalse(SahaApi.oturumDustu(ApiHata("", 403, JSONObject().put("kod", "yetki_yok"))))
    }
}
