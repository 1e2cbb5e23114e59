/*
 * Tests the personal-info screen after Is.giris. The first test reaches the password mode from the
 * home tile, is refused a wrong current password, and then changes the password, which leaves one
 * session for the account. The second test rejects an invalid e-mail, saves the phone and address,
 * and uploads a photo returned by the picker. Form fields are located by order through alanlar,
 * not by id.
 */
package com.telbelia.mobil.sahais

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import com.telbelia.mobil.RolAnaActivity
import com.telbelia.mobil.saha.BilgilerimActivity
import com.telbelia.mobil.saha.Saha
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BilgilerimTest {
    /**
     * The walk is depth-first, so the indices follow layout order. In the first test, [0] is the
     * current password and [1] the new one; in the second, [0] is the phone, [1] the e-mail and
     * [2] the address.
     */
    private fun alanlar(a: Activity): List<EditText> {
        val l = ArrayList<EditText>()
        fun topla(v: View) { if (v is EditText) l.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) topla(v.getChildAt(i)) }
        topla(Saha.liste(a)); return l
    }
    private fun toast(t: String) = Harness.bekle { ShadowToast.getTextOfLatestToast() == t }
    private fun hesap() = Saha.veri.bul("hesaplar", 2)

    @Test fun sifreDegisinceDigerOturumlarKapanir() {
        Is.giris()
        // A second session for account 2 under another key is added, so a count of one afterwards
        // shows that the other session was removed and the current one kept.
        Saha.veri.tablo("oturumlar").put(JSONObject().put("anahtar", "baska-cihaz").put("hesap_id", 2))
        val ana = Robolectric.buildActivity(RolAnaActivity::class.java).setup().get()
        Harness.bekle { !ana.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
        Harness.tikla(ana.findViewById(R.id.liste), "Şifre değiştir")
        val i = shadowOf(ana).nextStartedActivity
        // The home tile marks the intent with sifre=true, and that same intent builds the screen
        // so it opens in password mode.
        assertTrue(i.getBooleanExtra("sifre", false))
        val a = Robolectric.buildActivity(BilgilerimActivity::class.java, i).setup().get()
        Saha.var_(a, "Şifreyi değiştir")
        // 9999 is refused as the current password; after 1234 is entered, the change to 5678 goes
        // through.
        alanlar(a)[0].setText("9999"); alanlar(a)[1].setText("5678")
        Harness.tikla(Saha.liste(a), "Şifreyi değiştir")
        toast("Mevcut şifre hatalı.")
        alanlar(a)[0].setText("1234")
        Harness.tikla(Saha.liste(a), "Şifreyi değiştir")
        toast("Şifreniz değiştirildi; diğer cihazlardaki oturumlar kapandı.")
        assertEquals("5678", hesap().getString("sifre"))
        assertEquals(1, Saha.veri.satirlar("oturumlar").count { it.optInt("hesap_id") == 2 })
    }

    @Test fun bilgilerKaydedilirFotografYuklenir() {
        Is.giris()
        val a = Saha.kutu("Bilgilerim", BilgilerimActivity::class.java).get()
        Saha.var_(a, "Saha Personeli")
        assertEquals("05001110002", alanlar(a)[0].text.toString())
        // This e-mail fails validation, so nothing is saved before the valid values are entered.
        alanlar(a)[1].setText("saha-firma")
        Harness.tikla(Saha.liste(a), "Kaydet")
        toast("E-posta adresi geçersiz.")
        alanlar(a)[0].setText("05009998877"); alanlar(a)[1].setText("saha@firma.test"); alanlar(a)[2].setText("Kadıköy")
        Harness.tikla(Saha.liste(a), "Kaydet")
        toast("Bilgileriniz kaydedildi.")
        assertEquals("05009998877", hesap().getString("telefon")); assertEquals("Kadıköy", hesap().getString("adres"))

        Harness.tikla(Saha.liste(a), "Fotoğraf seç")
        val f = File(Saha.app.cacheDir, "ben.jpg").apply { writeBytes(Saha.resim(7)) }
        // The picker's result carries a file Uri of a JPEG written to the cache, and the screen
        // uploads from it.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        toast("Fotoğrafınız yüklendi.")
        Saha.var_(a, "Fotoğraf yüklü")
    }
}
