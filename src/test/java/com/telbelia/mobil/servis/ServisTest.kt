package com.telbelia.mobil.servis

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.R
import com.telbelia.mobil.ServisActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ServisActivity's jobs against the stand-in (record 201: open, with a checklist; 202: ready for delivery). */
@RunWith(RobolectricTestRunner::class)
class ServisTest {
    private val v get() = Harness.sunucu.veri

    private fun ac(id: Int = 201): ServisActivity {
        Harness.giris("ofis@firma.test")
        val a = Robolectric.buildActivity(ServisActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ServisActivity::class.java).putExtra("id", id)).setup().get()
        bekle(a)
        return a
    }

    /** Waits until the record is loaded and no work is running; lets delays (debounce, polling) pass. */
    private fun bekle(a: ServisActivity, kosul: () -> Boolean = { true }) = try {
        Harness.bekle {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            !a.b.yenile.isRefreshing && a.b.ilerleme.visibility != View.VISIBLE && kosul()
        }
    } catch (e: AssertionError) { throw AssertionError("${e.message}; son mesaj: ${toast()}") }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun <T : View> dialogView(id: Int): T = dialog().findViewById(id)
    private fun satir(id: Int) = v.bul("servisler", id)
    private fun metin(kok: View, m: String) = Harness.bul(kok, m)
    private fun girdi(kok: View, ipucu: String): TextInputEditText {
        fun ara(x: View): TextInputEditText? = when {
            x is TextInputEditText && (x.hint?.toString() == ipucu || (x.parent?.parent as? com.google.android.material.textfield.TextInputLayout)?.hint?.toString() == ipucu) -> x
            x is android.view.ViewGroup -> (0 until x.childCount).firstNotNullOfOrNull { ara(x.getChildAt(it)) }
            else -> null
        }
        return checkNotNull(ara(kok)) { "alan yok: $ipucu" }
    }

    /** A real JPEG (or other file), as a picker would hand it over. */
    private fun dosya(a: Activity, ad: String, jpeg: Boolean): android.net.Uri {
        val f = File(File(a.cacheDir, "foto").apply { mkdirs() }, ad)
        if (jpeg) javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f)
        else f.writeText("rapor içeriği")
        return android.net.Uri.fromFile(f)
    }

    private fun sonuc(a: Activity, veri: Intent) {
        val i = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(i.intent, Activity.RESULT_OK, veri)
    }

    @Test fun kaydiAcarVeCevrimdisiKayitliKopyayiGosterir() {
        val a = ac()
        assertEquals("S-00201", a.b.fisNo.text.toString())
        assertEquals("İşlemde", a.b.durum.text.toString())
        assertEquals("Onay limiti: 2.500,00 TL", a.b.limitBilgi.text.toString())
        assertNotNull(metin(a.b.islemler, "Arıza tespiti  ·  1"))
        assertEquals("Toplam: 600,00 TL", a.b.toplam.text.toString())
        assertNotNull(metin(a.b.notlar, "Dış ünite fanı dönmüyor."))
        assertNotNull(metin(a.b.bilgiler, "✓ Klima teslim öncesi kontrol") ?: metin(a.b.bilgiler, "○ Klima teslim öncesi kontrol"))
        assertEquals(View.VISIBLE, a.b.btnTeslim.visibility)
        // offline: the copy cached by the last load is shown with its time
        Prefs.sunucu = "https://127.0.0.1:1"
        val b = Robolectric.buildActivity(ServisActivity::class.java, a.intent).setup().get()
        bekle(b) { toast().startsWith("İnternet yok:") }
        assertEquals("S-00201", b.b.fisNo.text.toString())
    }

    @Test fun durumDegisirVeInternetYokkenKuyruga() {
        val a = ac()
        a.b.btnDurum.performClick()
        dialogView<View>(R.id.btnKaydet).performClick()
        assertEquals("Yeni durumu seçin.", toast())
        Harness.tikla(dialog().window!!.decorView, "Teslime hazır")
        dialogView<View>(R.id.btnKaydet).performClick()
        bekle(a) { a.b.durum.text.toString() == "Teslime hazır" }
        assertTrue(satir(201).getBoolean("hazir"))
        assertNotNull(metin(a.b.gecmis, "Teslime hazır"))
        // offline the change waits in the queue with the screen's message
        Prefs.sunucu = "https://127.0.0.1:1"
        a.b.btnDurum.performClick()
        Harness.tikla(dialog().window!!.decorView, "Parça bekliyor")
        dialogView<View>(R.id.btnKaydet).performClick()
        bekle(a) { toast().startsWith("İnternet yok: işlem telefona kaydedildi") }
        assertEquals(1, Kuyruk.adet("durum"))
    }

    @Test fun galeridenFotografYukler() {
        val a = ac()
        a.b.btnGaleri.performClick()
        sonuc(a, Intent().setData(dosya(a, "g1.jpg", true)))
        dialogView<View>(R.id.aKabul).performClick()
        dialogView<View>(R.id.musteriGorur).performClick()
        dialogView<View>(R.id.btnYukle).performClick()
        bekle(a) { toast() == "1 fotoğraf yüklendi." }
        val f = v.satirlar("servis_fotolar").single()
        assertEquals("kabul", f.getString("asama"))
        assertEquals(1, satir(201).getJSONArray("fotolar").length())
        assertEquals("Fotoğraflar (1) · Belgeler (0)", a.b.fotoBaslik.text.toString())
    }

    @Test fun belgeYuklerVeAcar() {
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        val a = ac()
        Harness.tikla(a.b.fotolar, "Belge ekle")
        sonuc(a, Intent().setData(dosya(a, "rapor.txt", false)))
        Harness.tikla(dialog().window!!.decorView, "Rapor")
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle(a) { toast() == "Belge yüklendi: rapor.txt" }
        Harness.tikla(a.b.fotolar, "📄 rapor.txt  ·  Rapor")
        bekle(a) { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("text/plain", shadowOf(a).nextStartedActivity.type)
        assertEquals("rapor içeriği", File(a.cacheDir, "belge/belge_1.txt").readText())
    }

    @Test fun stoktanKalemEklerFiyatiDegistirirYetkisizFiyatGizli() {
        val a = ac()
        a.b.btnKalem.performClick()
        val s = dialog()
        s.findViewById<View>(R.id.btnKaydet).performClick()
        assertEquals("Açıklama yazın.", s.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.aciklamaKutu).error)
        s.findViewById<TextInputEditText>(R.id.stokAra).setText("filtre")
        bekle(a) { metin(s.window!!.decorView, "Kombi filtresi") != null }
        Harness.tikla(s.window!!.decorView, "Kombi filtresi")
        assertEquals("Kombi filtresi", s.findViewById<TextInputEditText>(R.id.aciklama).text.toString())
        s.findViewById<TextInputEditText>(R.id.miktar).setText("2")
        s.findViewById<View>(R.id.btnKaydet).performClick()
        bekle(a) { metin(a.b.islemler, "Kombi filtresi  ·  2") != null }
        val k = v.satirlar("servis_islemler").last()
        assertEquals(1, k.getInt("stok_id")); assertEquals(450.0, k.getDouble("birim_fiyat"), 0.0)
        // price edit of a line
        Harness.tikla(a.b.islemler, "Arıza tespiti  ·  1")
        val d = dialog() as AlertDialog
        girdi(d.window!!.decorView, "Birim fiyat (KDV hariç)").setText("")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(d.isShowing)
        girdi(d.window!!.decorView, "Birim fiyat (KDV hariç)").setText("1000")
        girdi(d.window!!.decorView, "İskonto %").setText("10")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle(a) { toast().startsWith("Fiyat güncellendi") }
        assertEquals(1000.0, v.bul("servis_islemler", 1).getDouble("birim_fiyat"), 0.0)
        assertNotNull(metin(a.b.islemler, "1.080,00 TL"))
        // without the price permission: no price field, no price dialog, the server refuses too
        v.bul("hesaplar", 1).put("servis_yetki", JSONObject().put("fiyat", false))
        a.yukle(); bekle(a)
        assertFalse((metin(a.b.islemler, "Arıza tespiti  ·  1")!!.parent as View).isClickable)
        a.b.btnKalem.performClick()
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.fiyatKutu).visibility)
    }

    @Test fun notlariKaydeder() {
        val a = ac()
        a.b.btnNot.performClick()
        val s = dialog()
        assertEquals("Dış ünite fanı dönmüyor.", s.findViewById<TextInputEditText>(R.id.tespit).text.toString())
        s.findViewById<View>(R.id.btnKaydet).performClick()
        assertEquals("Değişiklik yok.", toast())
        s.findViewById<TextInputEditText>(R.id.yapilan).setText("Fan kondansatörü değişti.")
        s.findViewById<View>(R.id.btnKaydet).performClick()
        bekle(a) { toast() == "Notlar kaydedildi." }
        assertEquals("Fan kondansatörü değişti.", satir(201).getString("yapilan"))
        assertEquals("Müşteri öğleden sonra aranmalı.", satir(201).getString("ic_not"))
        assertNotNull(metin(a.b.notlar, "Fan kondansatörü değişti."))
    }

    @Test fun yapayZekaYorumuVeTespiteEkleme() {
        val a = ac()
        a.b.btnAi.performClick()
        val s = dialog()
        Harness.tikla(s.window!!.decorView, "Yorumla")
        bekle(a) { metin(s.window!!.decorView, "Tekrar yorumla") != null }
        assertNotNull(metin(s.window!!.decorView, "Arıza, kütüphanedeki E5 (İç-dış ünite iletişim hatası) kaydıyla örtüşüyor."))
        Harness.tikla(s.window!!.decorView, "Tespite ekle")
        bekle(a) { toast() == "Notlar kaydedildi." }
        assertTrue(satir(201).getString("tespit").endsWith("kaydıyla örtüşüyor."))
        // an empty fault text is refused before asking
        a.b.btnAi.performClick()
        val s2 = dialog()
        girdi(s2.window!!.decorView, "Arıza").setText("")
        Harness.tikla(s2.window!!.decorView, "Yorumla")
        assertNotNull(metin(s2.window!!.decorView, "Arızayı yazın."))
        assertEquals(1, v.satirlar("ai_isler").size)
    }

    @Test fun hataKoduAramaKaydetmeDogrulamaVeYapayZeka() {
        val a = ac()
        a.b.btnAi.performClick()
        var s = dialog()
        Harness.tikla(s.window!!.decorView, "Kütüphanede ara")
        assertNotNull(metin(s.window!!.decorView, "Hata kodunu yazın."))
        girdi(s.window!!.decorView, "Hata kodu").setText("e5")
        Harness.tikla(s.window!!.decorView, "Kütüphanede ara")
        bekle(a) { metin(s.window!!.decorView, "E5 — İç-dış ünite iletişim hatası") != null }
        Harness.tikla(s.window!!.decorView, "Servise kaydet")
        bekle(a) { toast() == "Hata kodu kayda eklendi." && metin(a.b.bilgiler, "Doğrula") != null }
        Harness.tikla(a.b.bilgiler, "Doğrula")
        bekle(a) { toast() == "Doğrulandı: E5" && metin(a.b.bilgiler, "✓ Doğrulandı") != null }
        // an unknown code: nothing in the library, ask the AI stand-in, save it to the record and the library
        a.b.btnAi.performClick()
        s = dialog()
        girdi(s.window!!.decorView, "Hata kodu").setText("X99")
        Harness.tikla(s.window!!.decorView, "Kütüphanede ara")
        bekle(a) { metin(s.window!!.decorView, "Kütüphanede yok.") != null }
        Harness.tikla(s.window!!.decorView, "Yapay zekâya sor")
        bekle(a) { metin(s.window!!.decorView, "Servise kaydet ve kütüphaneye ekle") != null }
        Harness.tikla(s.window!!.decorView, "Servise kaydet ve kütüphaneye ekle")
        bekle(a) { toast() == "Hata kodu kayda ve kütüphaneye eklendi." }
        assertTrue(v.satirlar("hata_kutuphane").any { it.getString("kod") == "X99" })
        assertEquals(2, v.satirlar("servis_hatalar").size)
    }

    @Test fun tnyTaslakTeklifHazirlar() {
        val a = ac()
        Harness.tikla(a.b.islemler, "TNY teklifi")
        val d = dialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("En az bir ürün seçin.", toast())
        girdi(d.window!!.decorView, "Ürün ara").setText("filtre")
        bekle(a) { metin(d.window!!.decorView, "Kombi filtresi  ·  450,00 TL") != null }
        Harness.tikla(d.window!!.decorView, "Kombi filtresi  ·  450,00 TL")
        girdi(d.window!!.decorView, "Takas bedeli").setText("100")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle(a) { (dialog() as? AlertDialog)?.let { it !== d && it.isShowing } == true }
        val t = v.satirlar("teklifler").last()
        assertEquals("taslak", t.getString("durum"))
        assertEquals(440.0, t.getDouble("tutar"), 0.001)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals("com.telbelia.mobil.TeklifListeActivity", i.component!!.className)
        assertEquals("taslak", i.getStringExtra("filtre"))
    }

    @Test fun parcaTalebiStokBaginiAdDegisinceBirakir() {
        val a = ac()
        a.b.btnKalem.performClick()
        val s = dialog()
        s.findViewById<TextInputEditText>(R.id.stokAra).setText("filtre")
        bekle(a) { metin(s.window!!.decorView, "Kombi filtresi") != null }
        Harness.tikla(s.window!!.decorView, "Kombi filtresi")
        Harness.tikla(s.window!!.decorView, "Tedarikçiden iste")
        val d = dialog() as AlertDialog
        val bilgi = metin(d.window!!.decorView, "Stok kartı: KF-01")!!
        assertEquals(View.VISIBLE, bilgi.visibility)
        val ad = girdi(d.window!!.decorView, "Parça")
        ad.requestFocus(); ad.setText("Kombi filtresi (muadil)")
        assertEquals(View.GONE, bilgi.visibility)
        // the supplier comes from the customer search
        girdi(d.window!!.decorView, "Tedarikçi ara").setText("Demir")
        bekle(a) { metin(d.window!!.decorView, "1 sonuç") != null }
        fun liste(x: View): android.widget.ListView? = x as? android.widget.ListView
            ?: (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { liste(g.getChildAt(it)) } }
        liste(d.window!!.decorView)!!.performItemClick(null, 0, 0)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle(a) { toast() == "Parça talebi kaydedildi." }
        val t = v.satirlar("parca_talepleri").single()
        assertEquals(0, t.getInt("stok_id"))
        assertEquals(2, t.getInt("tedarikci_id"))
        assertNotNull(metin(a.b.gecmis, "Parça talebi"))
    }
}
