/*
 * Robolectric tests for the field-staff record screens: monthly timesheet, leave requests,
 * material requests, assigned items and documents. Each test first calls Is.giris, which logs in,
 * empties the tour buffer, zeroes the tour id and points the queue files and FileProvider roots at
 * the current application, so no test inherits another's files. Each test taps visible text and
 * then polls, because loads and sends finish later than the tap. yazilar and icerir read the
 * list's text, and toast waits for one exact message. Expected strings and counts come from the
 * seed rows read and edited through Saha.veri.
 */
package com.telbelia.mobil.sahais

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import com.telbelia.mobil.saha.BelgelerimActivity
import com.telbelia.mobil.saha.IzinActivity
import com.telbelia.mobil.saha.PuantajimActivity
import com.telbelia.mobil.saha.Saha
import com.telbelia.mobil.saha.SahaKuyruk
import com.telbelia.mobil.saha.TaleplerimActivity
import com.telbelia.mobil.saha.ZimmetlerimActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SahaKayitlarTest {
    /**
     * Collects the text of every TextView under v, depth-first in child order. Any other leaf view
     * adds nothing, so a view with no text gives an empty list.
     */
    private fun yazilar(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { yazilar(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Matches a substring of any row's text, so rows with extra words around parca still count. It
     * has no assertion of its own and passes only once Harness.bekle sees the condition hold.
     */
    private fun icerir(a: Activity, parca: String) = Harness.bekle { yazilar(Saha.liste(a)).any { parca in it } }
    /**
     * Compares the latest toast exactly, so a different message, or a later toast that replaces
     * this one, keeps it waiting.
     */
    private fun toast(t: String) = Harness.bekle { ShadowToast.getTextOfLatestToast() == t }

    @Test fun puantajAylarArasindaGezerVeOnbellektenGosterir() {
        Is.giris()
        val a = Saha.kutu("Puantajım", PuantajimActivity::class.java).get()
        icerir(a, "Normal"); icerir(a, "08:02–16:05")
        // Keeps the current month's summary so the next step can show that "next month" at the
        // newest month leaves the screen unchanged.
        val buAy = a.findViewById<TextView>(R.id.ozet).text.toString()
        Harness.tikla(Saha.liste(a), "Sonraki ay ›")            // no month after this one
        assertEquals(buAy, a.findViewById<TextView>(R.id.ozet).text.toString())
        Harness.tikla(Saha.liste(a), "‹ Önceki ay")
        // The previous month has a shift that crosses midnight, shown with "(+1)", and a
        // sick-leave status.
        icerir(a, "22:00–06:00 (+1)"); icerir(a, "Raporlu")
        // offline, this month comes from its cache
        Saha.kapat()
        Harness.tikla(Saha.liste(a), "Sonraki ay ›")
        // With the network closed, the summary line becomes the offline notice. That proves the
        // rows below come from the stored copy of the month, not a fresh load.
        Harness.bekle { a.findViewById<TextView>(R.id.ozet).text.toString() == "Çevrimdışı — son alınan bilgiler gösteriliyor." }
        icerir(a, "08:02–16:05")
    }

    @Test fun izinTalebiListeyeGelirKuyruktaBekler() {
        Is.giris()
        val c = Saha.kutu("İzin", IzinActivity::class.java)
        val a = c.get()
        icerir(a, "Kalan: 11 gün")
        Harness.tikla(Saha.liste(a), "İzin talep et")
        val f = Saha.diyalog()
        // The option lives in the dialog's own window, so the search starts from its decorView and
        // not from the activity.
        Harness.tikla(f.window!!.decorView, "Yarım gün")
        Saha.yaz("Banka işi"); Saha.dugme()
        // The toast prints the amount with a point ("0.5"), while the list rows below use the
        // Turkish comma ("0,5").
        toast("İzin talebiniz yöneticinize iletildi (0.5 gün).")
        icerir(a, "Yıllık izin  ·  0,5 gün (yarım)"); icerir(a, "onay bekleyen: 0,5")

        // with a document it is sent as a file
        Harness.tikla(Saha.liste(a), "İzin talep et")
        Harness.tikla(Saha.diyalog().window!!.decorView, "Yarım gün")
        Harness.tikla(Saha.diyalog().window!!.decorView, "Belge ekle (rapor vb.)")
        // The file holds the five characters "rapor", which is why the stored belge_boyut must be
        // 5.
        val dosya = File(Saha.app.cacheDir, "rapor.pdf").apply { writeText("rapor") }
        // Tapping "Belge ekle" starts a picker for a result. The test takes that request and
        // answers it with a file Uri, in place of a real picker.
        val istek = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(istek.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dosya)))
        Saha.dugme()
        // The row count reaching 3 signals that the second request, the one with a document, has
        // been stored.
        Harness.bekle { Saha.veri.satirlar("izinler").size == 3 }
        assertEquals(5, Saha.veri.satirlar("izinler").last().optInt("belge_boyut"))

        // without network the request waits in the queue, then arrives
        Saha.kapat()
        Harness.tikla(Saha.liste(a), "İzin talep et")
        Harness.tikla(Saha.diyalog().window!!.decorView, "Yarım gün"); Saha.dugme()
        toast("İnternet yok: izin talebiniz kaydedildi, bağlantı gelince gönderilecek.")
        // Exactly one queued item shows that the offline request was kept once and not sent.
        assertEquals(1, SahaKuyruk.adet())
        // After the network is reopened, sending the queue directly delivers the stored request,
        // which becomes the fourth row.
        Saha.ac(); SahaKuyruk.gonder()
        assertEquals(4, Saha.veri.satirlar("izinler").size)

        // the server's refusal is shown
        Saha.veri.bul("izin_hak", 1).put("hak", 4.5)
        Harness.tikla(Saha.liste(a), "İzin talep et")
        Harness.tikla(Saha.diyalog().window!!.decorView, "Yarım gün"); Saha.dugme()
        toast("Yıllık izin bakiyeniz yetersiz (kalan 0.0 gün).")
    }

    @Test fun malzemeTalebiFormuDenetlerVeAcilir() {
        Is.giris()
        val a = Saha.kutu("Taleplerim", TaleplerimActivity::class.java).get()
        icerir(a, "MT-0001  ·  Zimmet talebi")
        Harness.tikla(Saha.liste(a), "Yeni talep")
        val f = Saha.diyalog()
        // Clicks the positive button directly, which keeps the dialog open after a failed check.
        // The checks are then met in order: purpose, a description for "Kayıp", at least one item.
        fun gonder() = f.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        gonder(); toast("Talep amacını seçin.")
        Harness.tikla(f.window!!.decorView, "Talep amacı seç *"); Saha.sec("Kayıp")
        gonder(); toast("“Kayıp” için açıklama yazın.")
        // Tapping the shown choice "Kayıp" reopens the purpose list, and "Yıpranma" is picked
        // instead.
        Harness.tikla(f.window!!.decorView, "Kayıp"); Saha.sec("Yıpranma")
        gonder(); toast("En az bir malzeme ekleyin.")
        Harness.tikla(f.window!!.decorView, "Listeden ekle"); Saha.sec("Güvenlik montu · Kıyafet")
        // The index picks the field in the item dialog: quantity "2" goes to the first field and
        // size "XL" to the second.
        Saha.yaz("2", 0); Saha.yaz("XL", 1); Saha.dugme()
        Harness.tikla(f.window!!.decorView, "Listede yok")
        Saha.yaz("Yağmurluk", 0); Saha.dugme()
        // The new number follows the seeded MT-0001.
        gonder(); toast("Talebiniz MT-0002 numarasıyla açıldı.")
        icerir(a, "MT-0002  ·  Zimmet talebi")
        val k = Saha.veri.bul("talepler", 2).getJSONArray("kalemler")
        // The quantity typed as text "2" is stored as the number 2.0.
        assertEquals("Güvenlik montu", k.getJSONObject(0).getString("ad")); assertEquals(2.0, k.getJSONObject(0).getDouble("miktar"), 0.0)
        assertEquals("Yağmurluk", k.getJSONObject(1).getString("ad"))

        // a notification opens a request's detail once
        Robolectric.buildActivity(TaleplerimActivity::class.java, Intent(Saha.app, TaleplerimActivity::class.java).putExtra("id", 1)).setup()
        // The title changing to the request number confirms that the detail for id 1 opened from
        // the intent extra.
        Harness.bekle { Saha.baslik() == "MT-0001" }
    }

    @Test fun zimmetlerGecmisiVeYeniTalep() {
        Is.giris()
        val a = Saha.kutu("Zimmetlerim", ZimmetlerimActivity::class.java).get()
        icerir(a, "Güvenlik montu")
        // The returned radio shows only after the return/exchange history is opened.
        assertTrue(yazilar(Saha.liste(a)).none { "Telsiz" in it })
        Harness.tikla(Saha.liste(a), "İade / değişim geçmişi")
        icerir(a, "Telsiz")
        Harness.tikla(Saha.liste(a), "Yeni talep")
        // On this screen "Yeni talep" opens no dialog. It starts TaleplerimActivity with the YENI
        // flag, which the test then launches to see the new-request dialog.
        val i = shadowOf(a).nextStartedActivity
        assertTrue(i.getBooleanExtra(TaleplerimActivity.YENI, false))
        Robolectric.buildActivity(TaleplerimActivity::class.java, i).setup()
        Harness.bekle { Saha.baslik() == "Yeni talep" }
        // a module switched off closes the screen with the server's message
        Saha.veri.bul("sahais_ayar", 1).getJSONArray("kapali").put("zimmetlerim")
        // After "zimmetlerim" is added to the closed list, a freshly created screen finishes by
        // itself and shows the server's message as a toast.
        val b = Robolectric.buildActivity(ZimmetlerimActivity::class.java).setup().get()
        Harness.bekle { b.isFinishing }
        assertEquals("Bu bölüm firmanızda kapalı.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun belgeIndirilipAcilirSuresiGecenBaglantiYenilenir() {
        Is.giris()
        val a = Saha.kutu("Belgelerim", BelgelerimActivity::class.java).get()
        // One document expires in 12 days and another has already expired.
        icerir(a, "Özel güvenlik kimlik kartı"); icerir(a, "12 gün kaldı")
        icerir(a, "Süresi doldu")
        // The paperclip marks a document that has a file. Tapping it should start a viewer with
        // ACTION_VIEW and type text/plain.
        Harness.tikla(Saha.liste(a), "📎 İş sözleşmesi")
        Is.bekle { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("text/plain", i.type)
        // an expired link: the list is fetched again with a new one
        val d = Saha.veri.bul("belge_dosyalar", 1)
        val eski = d.optString("belirtec")
        // With "son" at 0, the stored link already counts as expired.
        d.put("son", 0L)
        Harness.tikla(Saha.liste(a), "Özel güvenlik kimlik kartı")
        toast("Bağlantının süresi doldu; liste yenileniyor, belgeye yeniden dokunun.")
        // Waits for a new token and for the refresh to end, so the next tap hits the refreshed
        // row.
        Harness.bekle { d.optString("belirtec") != eski && !a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        Harness.tikla(Saha.liste(a), "Özel güvenlik kimlik kartı")
        Harness.bekle { shadowOf(a).peekNextStartedActivity() != null }
        assertNotNull(shadowOf(a).nextStartedActivity.data)
        // Reading the next started activity consumes it. A null on the second read proves that the
        // second tap started exactly one viewer.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
