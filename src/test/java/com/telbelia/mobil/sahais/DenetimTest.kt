/*
 * Tests inspections. It covers the firm's start rules and drafts, filling and finishing a form
 * with photos and staff attendance, and answers made offline. baslat opens a new start screen each
 * time, so each opening reads the current settings and location fix. kart finds a question's card
 * by the number at the start of its title, and the form helpers work inside that card. The offline
 * test first opens the form online, so that the later offline opening finds the copy on the phone.
 * Its answer stays in the Kuyruk until the server is reachable and the form is opened again.
 */
package com.telbelia.mobil.sahais

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.telbelia.mobil.Api
import com.telbelia.mobil.Harness
import com.telbelia.mobil.Kuyruk
import com.telbelia.mobil.R
import com.telbelia.mobil.saha.DenetimBaslatActivity
import com.telbelia.mobil.saha.DenetimFormActivity
import com.telbelia.mobil.saha.Saha
import com.telbelia.mobil.saha.TurActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DenetimTest {
    /**
     * Passes the project's id and name as extras. Each call builds a new instance that reloads the
     * settings and location.
     */
    private fun baslat(proje: Int = 1) = Robolectric.buildActivity(DenetimBaslatActivity::class.java,
        Intent(Saha.app, DenetimBaslatActivity::class.java).putExtra("proje_id", proje).putExtra("ad", "Merkez Plaza")).setup().get()

    /**
     * Collects the text of every TextView depth-first; buttons are TextViews, so their labels are
     * included too.
     */
    private fun yazilar(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { yazilar(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The card of the question whose title starts with this number. */
    private fun kart(a: Activity, no: String): View {
        var v: View = Saha.liste(a).let { l -> yazilar(l); Harness.bul(l, no)!! }
        // Climbs until the parent is the list itself, which returns the list's direct child
        // holding the matched title, that is, the whole question card.
        while ((v.parent as View).id != R.id.liste) v = v.parent as View
        return v
    }

    @Test fun denetimBaslatmaKurallariVeTaslak() {
        Is.giris()
        // the firm allows inspections only during a tour
        Saha.veri.bul("sahais_ayar", 1).put("zorunlu", true)
        var d = baslat()
        Saha.var_(d, "Önce devriye turuna çıkın")
        Saha.var_(d, "Konum alındı (±8 m)")
        Harness.tikla(Saha.liste(d), "Denetimi başlat")
        Harness.bekle { Saha.baslik() == "Devriye turu gerekli" }
        Saha.dugme()
        // The dialog's positive button starts TurActivity.
        assertEquals(TurActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)

        // outside the project's area, where the firm blocks it
        Saha.veri.bul("sahais_ayar", 1).put("zorunlu", false).put("alan_kural", "engelle")
        // Only the latitude changes, which moves the fix north of the project's point while the
        // accuracy stays ±8 m.
        Saha.konum(41.05, 28.9784)
        d = baslat()
        Saha.var_(d, "Konum alındı (±8 m)")
        assertTrue(yazilar(Saha.liste(d)).any { "alan dışı — başlatılamaz" in it })
        Harness.tikla(Saha.liste(d), "Denetimi başlat")
        Harness.bekle { Saha.baslik() == "Proje alanının dışındasınız" }

        // inside: a draft, then continued, or a second one on purpose
        Saha.konum(41.0082, 28.9784)
        d = baslat()
        Saha.var_(d, "Konum alındı (±8 m)")
        Harness.tikla(Saha.liste(d), "Yalnız projeye özel sorular  (1 soru)")
        Harness.tikla(Saha.liste(d), "Değiştir"); Saha.sec("Gece 16:00-24:00")
        Harness.tikla(Saha.liste(d), "Denetimi başlat")
        // Waits until a screen has been started, then takes that intent. id 1 is the first
        // denetimler row, which the next assertions read.
        Harness.bekle { shadowOf(d).peekNextStartedActivity() != null }
        assertEquals(1, shadowOf(d).nextStartedActivity.getIntExtra("id", 0))
        val x = Saha.veri.bul("denetimler", 1)
        // The option for project-specific questions only leaves sablon_id 0, and the shift picked
        // through Değiştir is saved as vardiya_id 2.
        assertEquals(0, x.getInt("sablon_id")); assertEquals(2, x.getInt("vardiya_id"))
        // A new start screen finds inspection 1 still unfinished and offers to continue it or
        // start a second one.
        d = baslat()
        Saha.var_(d, "Yarım kalan denetiminiz var")
        Harness.tikla(Saha.liste(d), "Devam et")
        assertEquals(1, shadowOf(d).nextStartedActivity.getIntExtra("id", 0))
        Harness.tikla(Saha.liste(d), "Yeni denetim başlat")
        Harness.bekle { Saha.baslik() == "Yeni denetim" }
        Saha.dugme()
        Harness.bekle { shadowOf(d).peekNextStartedActivity() != null }
        // Confirming the "Yeni denetim" dialog creates a second record with id 2.
        assertEquals(2, shadowOf(d).nextStartedActivity.getIntExtra("id", 0))
    }

    @Test fun formDoldurulurFotoYoklamaVeSonuc() {
        Is.giris()
        // a text question whose note is required: its answer stands for the note, and it is optional here
        Saha.veri.bul("denetim_sorular", 4).put("aciklama", "zorunlu")
        // The inspection is created through Api, so the form opens on a known id without going
        // through the start screen.
        val id = Api.postSenkron("denetim_basla", mapOf("proje_id" to "1", "sablon_id" to "1")).getInt("denetim_id")
        val c = Robolectric.buildActivity(DenetimFormActivity::class.java, Intent(Saha.app, DenetimFormActivity::class.java).putExtra("id", id)).setup()
        val a = c.get()
        Saha.var_(a, "Denetimi bitir")
        // finishing with gaps marks them and says what is missing
        Harness.tikla(Saha.liste(a), "Denetimi bitir")
        // The toast counts five missing items and names the first unanswered question.
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "5 eksik madde var. Cevaplanmadı: Personelin kıyafeti" }
        assertTrue(yazilar(Saha.liste(a)).contains("⚠ Fotoğraf ekleyin"))

        Harness.tikla(kart(a, "1. Personelin kıyafeti"), "2")                 // negative: the note becomes required
        Harness.tikla(kart(a, "2. Nöbet defteri güncel mi?"), "Evet")
        Harness.tikla(kart(a, "3. Kamera kayıtları"), "Tam  (10 p)")
        // substringBefore cuts off the percentage, so only the code and the answered count are
        // compared.
        assertEquals("DN-0001  ·  3/4 cevap", a.findViewById<TextView>(R.id.ozet).text.toString().substringBefore("  ·  %"))
        // Returns the n-th text field inside a question's card.
        fun alan(no: String, n: Int = 0): EditText {
            val l = ArrayList<EditText>()
            fun topla(v: View) { if (v is EditText) l.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) topla(v.getChildAt(i)) }
            topla(kart(a, no)); return l[n]
        }
        alan("1. Personelin kıyafeti").setText("Yaka kartı yok")
        alan("5. Yangın tüpü sayısı").setText("6")
        // photos from the gallery: one for question 5, one general (the camera's content URI can't be read on this JVM)
        fun galeri(kart: View, tohum: Int) {
            Harness.tikla(kart, "Galeriden")
            val g = File(Saha.app.cacheDir, "galeri$tohum.jpg").apply { writeBytes(Saha.resim(tohum)) }
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(g)))
        }
        fun resimVar(v: View): Boolean = v.contentDescription == "Fotoğraf" || (v is ViewGroup && (0 until v.childCount).any { resimVar(v.getChildAt(it)) })
        galeri(kart(a, "5. Yangın tüpü sayısı"), 3)
        Is.bekle { resimVar(kart(a, "5. Yangın tüpü sayısı")) }
        // The general photo area is the parent of its heading, because the heading text alone
        // holds no button.
        galeri(Harness.bul(Saha.liste(a), "Genel fotoğraflar")!!.parent as View, 5)
        Is.bekle { resimVar(Harness.bul(Saha.liste(a), "Genel fotoğraflar")!!.parent as View) }
        // staff attendance
        Harness.tikla(Saha.liste(a), "Yerinde")
        // finished while the queue may still be sending the answers: the finish waits for it
        Harness.tikla(Saha.liste(a), "Denetimi bitir")
        Is.bekle { Saha.baslik() == "Denetim bitirilsin mi?" }
        Saha.dugme()
        Is.bekle { ShadowToast.getTextOfLatestToast() == "Denetim tamamlandı." }
        // Photos are stored in upload order with their question ids, and 0 marks the general
        // photo.
        assertEquals(listOf(5, 0), Saha.veri.satirlar("denetim_fotolar").map { it.getInt("soru_id") })
        val x = Saha.veri.bul("denetimler", id)
        assertEquals("tamamlandi", x.getString("durum"))
        assertEquals("Yaka kartı yok", x.getJSONObject("cevaplar").getJSONObject("1").getString("aciklama"))
        assertEquals("6", x.getJSONObject("cevaplar").getJSONObject("5").getString("deger"))
        assertEquals("yerinde", x.getJSONObject("yoklama").getJSONObject("1").getString("durum"))
        // the result: (2 + 5 + 10) of 20 points, the report, shared as a link
        assertTrue(yazilar(Saha.liste(a)).any { it.endsWith(" puan") })
        // Per the existing worked figure, 2 + 5 + 10 gives 17, and 17 of 20 points is the 85
        // shown.
        Saha.var_(a, "%85")
        Saha.var_(a, "Olumsuz madde: 1   ·   Kritik: 0   ·   Açık uygunsuzluk: 0")
        Harness.tikla(Saha.liste(a), "Raporu aç")
        // Raporu aç starts a view of the report page named by the inspection code DN-0001.
        assertEquals("https://panel.firma.test/denetim/DN-0001", shadowOf(a).nextStartedActivity.dataString)
        Harness.tikla(Saha.liste(a), "Paylaş")
        val p = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, p.action)
        val m = p.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Paylaş wraps a text intent in a chooser. The message must contain the code with the
        // percent and end with the report link.
        assertTrue(m, "(DN-0001, %" in m && m.endsWith("): https://panel.firma.test/denetim/DN-0001"))
    }

    @Test fun cevrimdisiCevaplarSirayaAlinirBaglantiGelinceGider() {
        Is.giris()
        val id = Api.postSenkron("denetim_basla", mapOf("proje_id" to "1", "sablon_id" to "1")).getInt("denetim_id")
        val it = Intent(Saha.app, DenetimFormActivity::class.java).putExtra("id", id)
        // This first online opening is only there to leave a copy on the phone; the activity is
        // then finished.
        Robolectric.buildActivity(DenetimFormActivity::class.java, it).setup().get().also { Saha.var_(it, "Denetimi bitir") }.finish()
        Saha.kapat()
        val c = Robolectric.buildActivity(DenetimFormActivity::class.java, it).setup()
        val a = c.get()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Çevrimdışı — telefondaki kopya açıldı; cevaplar sıraya alınır." }
        Saha.var_(a, "Denetimi bitir")
        Harness.tikla(kart(a, "3. Kamera kayıtları"), "Yok  (0 p)")
        // The answer is queued when the screen pauses. With the server unreachable, the queue
        // holds one denetim_ entry and the server has no answers.
        c.pause()
        Harness.bekle { Kuyruk.adet("denetim_") == 1 }
        assertTrue(Saha.veri.bul("denetimler", id).getJSONObject("cevaplar").length() == 0)
        Saha.ac()
        c.resume()
        // The server is back, and a new form instance opens. The wait ends once the queue has
        // drained, and the answer "yok" for question 3 is then on the server.
        val b = Robolectric.buildActivity(DenetimFormActivity::class.java, it).setup().get()
        Harness.bekle { Kuyruk.adet("denetim_") == 0 }
        assertEquals("yok", Saha.veri.bul("denetimler", id).getJSONObject("cevaplar").getJSONObject("3").getString("deger"))
        Saha.var_(b, "3. Kamera kayıtları")
    }
}
