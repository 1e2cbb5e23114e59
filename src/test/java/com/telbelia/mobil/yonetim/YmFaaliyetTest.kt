/*
 * Covers the daily activity report: form checks reported by toast, the row saved on the server,
 * and then the history and team views that open a detail screen. Each detail activity is built by
 * Ym.ac from the intent the list screen started, read back with shadowOf(...).nextStartedActivity.
 * For that reason the tap that opens a detail has to come right before that read.
 */
package com.telbelia.mobil.yonetim

import android.widget.CheckBox
import com.telbelia.mobil.Harness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YmFaaliyetTest {

    @Test fun raporYazilirGecmisteVeDetaydaGorunur() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmFaaliyetActivity::class.java, YmKutu.intent(Ym.c, "ym_faaliyet")!!)
        val l = Ym.liste(a)
        // Sending an empty form stops at the first required field, and the toast names it.
        Harness.tikla(l, "Gönder")
        assertEquals("Doldurulması gereken: Bugün yapılanlar", Ym.toast())
        // an urgent report needs its topic, even as a draft
        Harness.bul(l, "ACİL — amir zinciri ve yöneticilere hemen iletilsin")!!.let { (it as CheckBox).isChecked = true }
        // Saving a draft skips the required-field check but still enforces the urgent-topic rule.
        Harness.tikla(l, "Taslak kaydet")
        assertEquals("ACİL işaretli raporda acil konuyu yazın.", Ym.toast())
        Ym.yaz(l, "Acil konu (zorunlu)", "Depo kapısı açık kaldı")
        Ym.yaz(l, "Bugün yapılanlar *", "Depo denetimi yapıldı")
        Harness.tikla(l, "Liman Deposu")
        // The ticked project is saved by its id, 2 in this data, and the "Evet" answer is saved as
        // the string "1" under ek.arac_kullanildi.
        Ym.sec(l, "Araç kullanıldı mı?", "Evet")
        Harness.tikla(l, "Gönder")
        Harness.bekle { Ym.toast() == "Rapor gönderildi." }
        val r = Ym.satir("ym_faaliyet", "yapilan", "Depo denetimi yapıldı")!!
        assertEquals("gonderildi", r.getString("durum"))
        assertEquals(2, r.getJSONArray("projeler").getInt(0))
        assertEquals("1", r.getJSONObject("ek").getString("arac_kullanildi"))
        // After a successful send, the screen must offer "Yeniden gönder".
        Ym.gor(a, "Yeniden gönder")

        Harness.tikla(Ym.kok(a), "Geçmişim")
        Ym.bekle(a)
        // History rows are labelled with the date formatted by ymTarih, so today's report is found
        // by ymTarih(ymBugun()).
        Harness.tikla(Ym.liste(a), ymTarih(ymBugun()))
        val d = Ym.ac(YmFaaliyetDetayActivity::class.java, shadowOf(a).nextStartedActivity)
        assertNotNull(Harness.bul(Ym.liste(d), "Depo denetimi yapıldı"))
        assertNotNull(Harness.bul(Ym.liste(d), "Liman Deposu"))
        // In the detail view, the urgent topic shows with a ⚠ prefix.
        assertNotNull(Harness.bul(Ym.liste(d), "⚠ Depo kapısı açık kaldı"))
    }

    @Test fun ekipGunuVeKapsamYoksaUyari() {
        Harness.giris("ofis@firma.test")
        val a = Ym.ac(YmFaaliyetActivity::class.java)
        Harness.tikla(Ym.kok(a), "Ekibim")
        Ym.bekle(a)
        // Stepping back one day reloads the team list for yesterday.
        Harness.tikla(Ym.liste(a), "‹ Önceki gün")
        Ym.bekle(a)
        // yesterday's report by a colleague opens its detail, and reading it is recorded
        Harness.tikla(Ym.liste(a), "Ayşe Demir")
        val d = Ym.ac(YmFaaliyetDetayActivity::class.java, shadowOf(a).nextStartedActivity)
        assertNotNull(Harness.bul(Ym.liste(d), "Liman Deposu kapı motoru arızalı."))
        // Opening the detail records the reader in okuyanlar of report 2, so that array's length
        // becomes 1.
        assertEquals(1, Harness.sunucu.veri.bul("ym_faaliyet", 2).getJSONArray("okuyanlar").length())
        // Turning off ym_ekip for account 1 during the test makes the next day's load show the
        // no-scope notice instead of rows.
        Harness.sunucu.veri.bul("hesaplar", 1).put("ym_ekip", false)
        Harness.tikla(Ym.liste(a), "Sonraki gün ›")
        Ym.bekle(a)
        Ym.gor(a, "Ekip raporlarını görme kapsamınız yok.")
    }
}
