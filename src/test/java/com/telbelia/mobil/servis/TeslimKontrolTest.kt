/*
 * Covers the delivery and checklist screens reached from ServisActivity. It tests signing and
 * delivering a record, the checklist that must be filled before delivery, a checklist recreated
 * while a photo pick is pending, and adding a checklist from a template. The ac helper opens a
 * record by id, and teslimAc presses the delivery button and builds TeslimActivity from the intent
 * started for a result. imzala draws a single stroke on the signature pad. Returns to
 * ServisActivity are fed in by hand with receiveResult, and outcomes are read back from the server
 * rows in v.
 */
package com.telbelia.mobil.servis

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.Harness
import com.telbelia.mobil.KontrolActivity
import com.telbelia.mobil.R
import com.telbelia.mobil.ServisActivity
import com.telbelia.mobil.TeslimActivity
import com.telbelia.mobil.saha.Saha
import java.io.File
import java.time.Duration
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

/** Delivery (TeslimActivity with the signature pad) and checklists (KontrolActivity), opened from ServisActivity. */
@RunWith(RobolectricTestRunner::class)
class TeslimKontrolTest {
    private val v get() = Harness.sunucu.veri

    /**
     * Only the swipe refresh is waited on before returning.
     */
    private fun ac(id: Int): ServisActivity {
        Harness.giris("ofis@firma.test")
        val a = Robolectric.buildActivity(ServisActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ServisActivity::class.java).putExtra("id", id)).setup().get()
        Harness.bekle { !a.b.yenile.isRefreshing }
        return a
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    private fun teslimAc(a: ServisActivity): TeslimActivity {
        a.b.btnTeslim.performClick()
        // Delivery is started for a result, and the first test later feeds that result back to the
        // record screen.
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(TeslimActivity::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(TeslimActivity::class.java, i).setup().get()
    }

    private fun imzala(t: TeslimActivity) {
        // A down, move and up event at x 10, 60 and 90, with y at half of x and one shared
        // timestamp, are enough for the pad to stop being empty.
        val z = SystemClock.uptimeMillis()
        for ((k, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f))
            t.b.imza.dispatchTouchEvent(MotionEvent.obtain(z, z, k, x, x / 2, 0))
    }

    @Test fun imzaIleTeslimKaydiKapatir() {
        val a = ac(202)
        val t = teslimAc(a)
        assertEquals("S-00202", t.b.fisNo.text.toString())
        // bos is true while no stroke has been drawn.
        assertTrue(t.b.imza.bos)
        // unsigned: asks first
        t.b.btnTeslim.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(Harness.bul(d.window!!.decorView, "Müşteri imzası olmadan teslim edilsin mi?"))
        // Declining keeps the screen open so the customer can sign.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        imzala(t)
        assertFalse(t.b.imza.bos)
        assertEquals(View.GONE, t.b.imzaIpucu.visibility)
        // two photos from the gallery, uploaded after the delivery closed the record
        Harness.tikla(t.window.decorView, "Galeri")
        // Two JPEG files are built from Saha.resim bytes and returned together in clipData as a
        // multiple pick.
        val g = (1..2).map { n -> Uri.fromFile(File(t.cacheDir, "teslim$n.jpg").apply { writeBytes(Saha.resim(n)) }) }
        shadowOf(t).receiveResult(shadowOf(t).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", g[0]).apply { addItem(ClipData.Item(g[1])) } })
        t.b.btnTeslim.performClick()
        // no second delivery while the first is on its way
        assertFalse(t.b.btnTeslim.isEnabled)
        Harness.bekle { t.isFinishing }
        // One toast reports both the signature and the number of photos.
        assertEquals("Teslim edildi: S-00202 (imzalı).\n2 teslim fotoğrafı eklendi.", toast())
        // Both photos are stored for record 202 with the teslim stage.
        assertEquals(listOf("teslim", "teslim"), v.satirlar("servis_fotolar").filter { it.optInt("servis_id") == 202 }.map { it.getString("asama") })
        val s = v.bul("servisler", 202)
        assertTrue(s.getBoolean("kapali") && s.getBoolean("imza"))
        assertEquals("Teslim edildi", s.getString("durum"))
        assertEquals("Mehmet Demir", s.getString("teslim_alan"))
        // back on the record: reloaded, closed, no more actions
        shadowOf(a).receiveResult(Intent(a, TeslimActivity::class.java), Activity.RESULT_OK, Intent().putExtra("teslim", true))
        Harness.bekle { a.b.kapaliUyari.visibility == View.VISIBLE && !a.b.yenile.isRefreshing }
        // A closed record hides the delivery and status actions.
        assertEquals(View.GONE, a.b.btnTeslim.visibility)
        assertEquals(View.GONE, a.b.btnDurum.visibility)
    }

    @Test fun zorunluKontrolListesiDoldurulunacaTeslimEdilir() {
        val a = ac(201)
        var t = teslimAc(a)
        imzala(t)
        t.b.btnTeslim.performClick()
        // Record 201 still has its required checklist open, so delivery is refused and the record
        // stays open.
        Harness.bekle { toast().startsWith("Teslimden önce zorunlu kontrol listesi doldurulmalı") }
        assertFalse(v.bul("servisler", 201).getBoolean("kapali"))
        // fill the checklist: an out-of-range value is flagged, then a valid one completes it
        Harness.tikla(a.b.bilgiler, "○ Klima teslim öncesi kontrol")
        val i = shadowOf(a).nextStartedActivityForResult.intent
        // Checklist 1 belongs to record 201.
        assertEquals(1, i.getIntExtra("id", 0))
        val k = Robolectric.buildActivity(KontrolActivity::class.java, i).setup().get()
        val yenile = k.findViewById<SwipeRefreshLayout>(R.id.yenile)
        Harness.bekle { !yenile.isRefreshing }
        val liste = k.findViewById<View>(R.id.liste)
        // The required item's label ends with two spaces and a star. Its input is the first
        // TextInputEditText after the label inside the same card.
        val sayi = Harness.bul(liste, "Üfleme sıcaklığı  *")!!
        val kart = sayi.parent as android.view.ViewGroup
        fun alan(x: View): TextInputEditText? = if (x is TextInputEditText) x else (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { alan(g.getChildAt(it)) } }
        val e = (kart.indexOfChild(sayi) + 1 until kart.childCount).firstNotNullOf { alan(kart.getChildAt(it)) }
        e.setText("20")
        // 20 is flagged at once through the layout's error, while 10 is accepted and saved.
        assertEquals("Uygun aralık dışında", (e.parent.parent as com.google.android.material.textfield.TextInputLayout).error)
        e.setText("10")
        Harness.tikla(liste, "Kaydet")
        Harness.bekle { k.isFinishing }
        assertTrue(toast().startsWith("Kaydedildi:"))
        // The answer is stored as text in item 2 of the checklist's maddeler.
        assertEquals("10", v.bul("kontroller", 1).getJSONArray("maddeler").getJSONObject(2).getString("v"))
        // the device block shows the list complete after the return
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent())
        Harness.bekle { Harness.bul(a.b.bilgiler, "✓ Klima teslim öncesi kontrol") != null }
        t = teslimAc(a)
        imzala(t)
        // Turning payment on with an empty amount is refused. An amount of 250 then closes the
        // record and posts an alacak of 250 to customer 1's account movements.
        t.b.swTahsilat.isChecked = true
        t.b.tahsilatTutar.setText("")
        t.b.btnTeslim.performClick()
        assertEquals("Tahsilat tutarı ve ödeme yerini seçin.", toast())
        t.b.tahsilatTutar.setText("250")
        t.b.btnTeslim.performClick()
        Harness.bekle { t.isFinishing }
        assertTrue(v.bul("servisler", 201).getBoolean("kapali"))
        assertTrue(v.satirlar("cari_hareketler").any { it.optInt("cari_id") == 1 && it.optDouble("alacak") == 250.0 })
    }

    @Test fun yenidenKurulanListeyeDonenFotoCevaplariSilmez() {
        Harness.giris("ofis@firma.test")
        val c = Robolectric.buildActivity(KontrolActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), KontrolActivity::class.java).putExtra("id", 1)).setup()
        Harness.bekle { !c.get().findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        Harness.tikla(c.get().findViewById(R.id.liste), "Galeriden")
        val istek = shadowOf(c.get()).nextStartedActivityForResult
        // recreated while the gallery is open; the photo comes back before the list is loaded again
        Saha.kapat()
        // The activity is recreated while the gallery request is still pending, so the result must
        // reach the new instance.
        c.recreate()
        val k = c.get()
        Harness.bekle { !k.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        Saha.ac()
        val g = File(k.cacheDir, "kontrol.jpg").apply { writeBytes(Saha.resim(1)) }
        // The result is dispatched through the new instance's registry under the old request code.
        k.activityResultRegistry.dispatchResult(istek.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(g)))
        Harness.bekle { toast() == "1 fotoğraf eklendi." }
        val m = v.bul("kontroller", 1).getJSONArray("maddeler")
        // Item 6 receives the photo, while items 1 and 3 keep the answers uygun and evet.
        assertEquals(1, m.getJSONObject(6).getJSONArray("fotolar").length())
        assertEquals(listOf("uygun", "evet"), listOf(1, 3).map { m.getJSONObject(it).getString("v") })
    }

    @Test fun sablondanKontrolListesiEklenir() {
        val a = ac(201)
        Harness.tikla(a.b.bilgiler, "Kontrol listesi ekle")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        Harness.bekle { toast() == "Kontrol listesi eklendi: Kombi bakım formu" && Harness.bul(a.b.bilgiler, "○ Kombi bakım formu") != null }
        // A second checklist now exists alongside record 201's first one.
        assertEquals(2, v.satirlar("kontroller").size)
    }
}
