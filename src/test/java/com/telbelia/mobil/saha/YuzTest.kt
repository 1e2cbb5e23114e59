/*
 * Covers face checks before the shift starts and face enrollment under consent. Both tests run
 * with Robolectric's native graphics mode and feed the screens JPEGs made by Saha.resim from
 * different seeds. In the first test, an approved enrollment is built from seed 1, so a seed 2
 * picture fails verification and a seed 1 picture passes. After a cancelled dialog or a cancelled
 * camera, the next start asks again. The second test goes through consent, a faceless picture, a
 * consent version raised mid-flow, a pending record and its deletion, and finally the feature
 * switched off.
 */
package com.telbelia.mobil.saha

import android.app.Activity
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YuzTest {
    /**
     * yuzAyar is the first row of yuz_ayar, and the tests change it in place to switch the
     * screen's behaviour: mesai_gerekli, riza_surum and acik.
     */
    private fun yuzAyar() = Saha.veri.tablo("yuz_ayar").getJSONObject(0)

    @Test fun mesaiOncesiYuzDogrulanirEslesmeyenYenidenCekilir() {
        Saha.giris()
        yuzAyar().put("mesai_gerekli", true)
        // The approved record's photo is the seed-1 JPEG, encoded as Base64 text for the server
        // table.
        Saha.veri.ekle("yuz_kayitlar", JSONObject().put("hesap_id", 2).put("durum", "onayli").put("riza_surum", "2")
            .put("foto", Base64.getEncoder().encodeToString(Saha.resim(1))))
        val a = Saha.kutu("Vardiyam", VardiyamActivity::class.java).get()
        Saha.var_(a, "Mesaiyi başlat")
        Harness.tikla(Saha.liste(a), "Mesaiyi başlat")
        Harness.bekle { Saha.baslik() == "Yüz doğrulama" }
        Saha.dugme()
        // the front camera is asked for
        val kamera = Saha.kamera(a, 2)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.action)
        assertTrue(kamera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
        Harness.bekle { Saha.baslik() == "Doğrulanamadı" }
        // dismissed with back: the next start asks again
        Saha.diyalog().cancel(); shadowOf(Looper.getMainLooper()).idle()
        Harness.tikla(Saha.liste(a), "Mesaiyi başlat")
        Harness.bekle { Saha.baslik() == "Yüz doğrulama" && Saha.diyalog().isShowing }
        Saha.dugme()
        // no photo taken, that question dismissed too: asked again as well
        val iptal = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }.first { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        shadowOf(a).receiveResult(iptal, Activity.RESULT_CANCELED, null)
        Harness.bekle { Saha.baslik() == "Fotoğraf çekilmedi" }
        Saha.diyalog().cancel(); shadowOf(Looper.getMainLooper()).idle()
        Harness.tikla(Saha.liste(a), "Mesaiyi başlat")
        Harness.bekle { Saha.baslik() == "Yüz doğrulama" && Saha.diyalog().isShowing }
        Saha.dugme()
        Saha.kamera(a, 1)
        // The seed-1 picture matches the enrollment, so the period is opened and the wait ends
        // once a row without bitis exists.
        Harness.bekle { Saha.veri.satirlar("mesailer").any { it.optString("bitis").isEmpty() } }
        val m = Saha.veri.satirlar("mesailer").first()
        assertTrue(m.optInt("yuz_dogrulama_id") > 0)
        // The period keeps the id of the verification it used, and that verification record is
        // marked as used.
        assertTrue(Saha.veri.bul("yuz_dogrulamalar", m.optInt("yuz_dogrulama_id")).optBoolean("kullanildi"))
    }

    @Test fun yuzKaydiRizaIleAlinirYenilenirSilinir() {
        Saha.giris()
        val c = Saha.kutu("Yüz kaydı", YuzActivity::class.java)
        val a = c.get()
        Saha.var_(a, "Yüz kaydınız yok")
        Harness.tikla(Saha.liste(a), "Yüzümü kaydet")
        Saha.dugme()
        // Pressing the positive button before ticking the consent box only shows this toast, and
        // the dialog stays open for the checkbox step.
        assertEquals("Devam etmek için metni onaylayın.", ShadowToast.getTextOfLatestToast())
        (Harness.bul(Saha.diyalog().window!!.decorView, "Okudum, onaylıyorum") as CheckBox).isChecked = true
        Saha.dugme()
        // a photo without a face is refused and can be retaken
        Saha.kamera(a, 0)
        Harness.bekle { Saha.baslik() == "Yüz algılanamadı" }
        Saha.dugme()
        // the consent text changed meanwhile: it is shown and asked again
        yuzAyar().put("riza_surum", "3")
        Saha.kamera(a, 5)
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Rıza metni güncellendi; lütfen yeniden okuyup onaylayın." }
        (Harness.bul(Saha.diyalog().window!!.decorView, "Okudum, onaylıyorum") as CheckBox).isChecked = true
        Saha.dugme()
        Saha.kamera(a, 5)
        Saha.var_(a, "Yöneticinizin onayı bekleniyor")
        val k = Saha.veri.satirlar("yuz_kayitlar").single()
        assertEquals("bekliyor", k.optString("durum"))
        // The record stores the consent version accepted in the second round.
        assertEquals("3", k.optString("riza_surum"))

        Harness.tikla(Saha.liste(a), "Kaydımı sil")
        Saha.dugme()
        Saha.var_(a, "Yüz kaydınız yok")
        assertTrue(Saha.veri.satirlar("yuz_kayitlar").isEmpty())

        // switched off by the firm: only the notice
        yuzAyar().put("acik", false)
        // A new instance is built so that the screen reads acik=false when it loads.
        val b = Robolectric.buildActivity(YuzActivity::class.java).setup().get()
        Harness.bekle { b.findViewById<View>(R.id.bos).visibility == View.VISIBLE }
        // The list gets no children, and only the empty-state view is shown.
        assertEquals(0, (Saha.liste(b) as android.view.ViewGroup).childCount)
    }
}
