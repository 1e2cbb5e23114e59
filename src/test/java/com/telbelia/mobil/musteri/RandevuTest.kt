package com.telbelia.mobil.musteri

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RandevuTest {
    private fun AlertDialog.alan(ipucu: String) = kok().hepsi<TextInputLayout>().first { it.hint == ipucu }
    private fun AlertDialog.gonder() = getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun AlertDialog.sec(i: Int) = listView.performItemClick(null, i, 0)

    @Test fun randevuAlinirVeSaatDolar() {
        val a = karodan<MRandevuActivity>("Randevu").get()
        assertTrue(gorunur(a.liste, "Henüz talebiniz yok."))
        Harness.tikla(a.liste, "Randevu al")
        var d = pencere()
        d.sec(0)
        d = pencere(d)
        d.sec(0)                      // the first free hour, 10:00
        d = pencere(d)
        d.gonder()
        assertEquals("Arızayı kısaca yazın (en az 5 karakter).", d.alan("Arıza / şikâyet").error)
        d.alan("Arıza / şikâyet").editText!!.setText("Kombi su akıtıyor")
        d.alan("Marka").editText!!.setText("Vaillant")
        // another customer takes the hour meanwhile: the server says so and the form stays
        val v = Harness.sunucu.veri
        val gun = java.time.LocalDate.now().plusDays(1).let { if (it.dayOfWeek.value == 7) it.plusDays(1) else it }
        v.tablo("servis_talepleri").put(JSONObject().put("cari_id", 2).put("zaman", "$gun 10:00"))
        d.gonder()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Seçtiğiniz saat doldu, başka bir saat seçin." }
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // the next free hour is booked
        Harness.tikla(a.liste, "Randevu al")
        d = pencere(d); d.sec(0)
        d = pencere(d); d.sec(0)      // 11:00
        d = pencere(d)
        d.alan("Arıza / şikâyet").editText!!.setText("Kombi su akıtıyor")
        d.alan("Marka").editText!!.setText("Vaillant")
        d.gonder()
        d = pencere(d)
        assertTrue(d.kok().hepsi<TextView>().any { it.text.startsWith("Randevunuz alındı:") })
        val t = v.satirlar("servis_talepleri").single { it.optInt("cari_id") == 1 }
        assertEquals("$gun 11:00", t.getString("zaman"))
        assertEquals("atolye", t.getString("servis_tipi"))
        a.yuklendi()
        assertTrue(gorunur(a.liste, "Vaillant") && gorunur(a.liste, "Onay bekliyor"))
        // the day now has two hours left
        Harness.tikla(a.liste, "Randevu al")
        val l = pencere(d).listView.adapter
        assertTrue(l.getItem(0).toString().endsWith("·  2 boş saat"))
    }

    @Test fun talepFormuYerindeAdresIster() {
        val a = karodan<MRandevuActivity>("Talep").get()
        assertEquals("Arızayı yazın; firma inceleyip sizinle iletişime geçer.", a.findViewById<TextView>(R.id.ozet).text.toString())
        Harness.tikla(a.liste, "Talep oluştur")
        var d = pencere()
        Harness.tikla(d.kok(), "Yerinde servis")
        d.alan("Adres (yerinde servis için)").editText!!.setText("")
        d.alan("Arıza / şikâyet").editText!!.setText("Klima soğutmuyor")
        d.gonder()
        assertEquals("Yerinde servis için adres gerekli.", d.alan("Adres (yerinde servis için)").error)
        d.alan("Adres (yerinde servis için)").editText!!.setText("Atatürk Cad. 12, Kadıköy")
        d.alan("İletişim telefonu (isteğe bağlı)").editText!!.setText("05001112233")
        d.gonder()
        d = pencere(d)
        assertTrue(d.kok().hepsi<TextView>().any { it.text.startsWith("Talebiniz alındı.") })
        val t = Harness.sunucu.veri.satirlar("servis_talepleri").single()
        assertEquals("yerinde", t.getString("servis_tipi"))
        assertEquals("Atatürk Cad. 12, Kadıköy", t.getString("adres"))
        assertEquals("05001112233", t.getString("telefon"))
        a.yuklendi()
        assertTrue(gorunur(a.liste, "Klima soğutmuyor"))
    }
}
