/*
 * Checks two office screens. The team screen should show the office user live, with a fresh
 * location row and battery level, and its buttons start a geo: intent and a view intent. The
 * performance screen's counts are read first. After one closed and one late open service are
 * added, a second instance should show each count one higher and six bars in the chart.
 */
package com.telbelia.mobil.ofis

import android.content.Intent
import android.widget.TextView
import com.telbelia.mobil.EkipActivity
import com.telbelia.mobil.Harness
import com.telbelia.mobil.PerformansActivity
import com.telbelia.mobil.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class EkipPerformansTest {
    @Test fun ekipDurumuVeKonum() {
        Harness.giris("ofis@firma.test")
        Harness.sunucu.veri.ekle("konumlar", JSONObject().put("hesap_id", 1).put("lat", 41.07).put("lng", 29.01)
            .put("pil", "80").put("zaman", LocalDateTime.now().toString()))
        val a = Robolectric.buildActivity(EkipActivity::class.java).setup().get()
        bekle { metin(a, "Ofis Kullanıcısı  ●") }
        assertTrue(a.findViewById<TextView>(R.id.ozet).text.contains("1 canlı"))
        val konum = hepsi(a.findViewById(R.id.liste), TextView::class.java).first { it.text.startsWith("📍 Konum: canlı") }
        assertTrue(konum.text.endsWith("🔋 %80"))
        Harness.tikla(a.findViewById(R.id.liste), "Konumu haritada aç")
        assertTrue(shadowOf(a).nextStartedActivity.data.toString().startsWith("geo:41.07,29.01"))
        Harness.tikla(a.findViewById(R.id.liste), "Haritayı aç")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun buAykiPerformansim() {
        val a = ac(PerformansActivity::class.java)
        val t = { id: Int -> a.findViewById<TextView>(id).text.toString() }
        bekle { t(R.id.pAcik).isNotEmpty() }
        assertEquals("Bu ay · Ofis Kullanıcısı", t(R.id.baslik))
        assertEquals("4,5 (2)", t(R.id.pMemnuniyet))
        val once = listOf(t(R.id.pTamam), t(R.id.pAcik), t(R.id.pGeciken)).map { it.toInt() }
        val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val simdi = LocalDateTime.now()
        Harness.sunucu.veri.ekle("servisler", JSONObject().put("kullanici_id", 1).put("kapali", true)
            .put("kabul", simdi.minusHours(2).format(f)).put("kapanis", simdi.format(f)))
        Harness.sunucu.veri.ekle("servisler", JSONObject().put("kullanici_id", 1).put("kapali", false).put("gecikti", true))
        // A new activity is built instead of reloading the first one, so the counts are read
        // afresh.
        val b = Robolectric.buildActivity(PerformansActivity::class.java).setup().get()
        val u = { id: Int -> b.findViewById<TextView>(id).text.toString() }
        bekle { u(R.id.pAcik).isNotEmpty() }
        // The second added row raises both open and late; the first raises completed.
        assertEquals(once.map { it + 1 }, listOf(u(R.id.pTamam), u(R.id.pAcik), u(R.id.pGeciken)).map { it.toInt() })
        assertEquals(6, b.findViewById<android.view.ViewGroup>(R.id.grafik).childCount)
    }
}
