package com.telbelia.mobil.ofis

import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.RotaActivity
import com.telbelia.mobil.SahaHaritaActivity
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RotaTest {
    private fun yolda(a: RotaActivity, cari: String, sira: Int) {
        val kart = hepsi(a.findViewById(R.id.liste), com.google.android.material.card.MaterialCardView::class.java)
            .first { Harness.bul(it, cari) != null }
        kart.findViewById<android.view.View>(R.id.btnYolda).performClick()
        val l: ListView = pencere().listView
        l.performItemClick(l.adapter.getView(sira, null, l), sira, sira.toLong())
    }

    @Test fun ziyaretlerVeYoldayim() {
        val a = ac(RotaActivity::class.java)
        bekle { metin(a, "Örnek Müşteri A.Ş.  ·  Selin Ak") }
        assertFalse(metin(a, "Kaya Mimarlık  ·  Can Kaya"))
        a.findViewById<ChipGroup>(R.id.kapsam).check(R.id.kTum)
        bekle { metin(a, "Kaya Mimarlık  ·  Can Kaya") }
        yolda(a, "Örnek Müşteri A.Ş.  ·  Selin Ak", 1)
        bekle { toast().contains("tahmini varış") }
        val varis = Harness.sunucu.veri.bul("servisler", 701).getString("yolda").substring(11)
        bekle { metin(a, "Yolda · $varis") }
        Harness.tikla(a.findViewById(R.id.liste), "Saha haritası")
        assertEquals(SahaHaritaActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun internetsizYoldayimSirayaAlinir() {
        Kuyruk.temizle(RuntimeEnvironment.getApplication())
        val a = ac(RotaActivity::class.java)
        bekle { metin(a, "Demir Eczanesi") }
        Prefs.sunucu = KAPALI
        yolda(a, "Demir Eczanesi", 0)
        bekle { toast() == "İnternet yok: bildirim sıraya alındı, bağlantı gelince gönderilecek." }
        assertEquals(1, Kuyruk.adet("yolda"))
        Prefs.sunucu = Harness.sunucu.adres()
        assertEquals(1, Kuyruk.isle())
        assertEquals(15, Harness.sunucu.veri.bul("servisler", 702).getInt("yolda_dk"))
        // an unknown record is refused with the server's message
        Harness.sunucu.veri.bul("servisler", 701).put("kapali", true)
        yolda(a, "Örnek Müşteri A.Ş.  ·  Selin Ak", 0)
        bekle { toast() == "Açık servis kaydı bulunamadı." }
        assertTrue(Kuyruk.adet("yolda") == 0)
    }
}
