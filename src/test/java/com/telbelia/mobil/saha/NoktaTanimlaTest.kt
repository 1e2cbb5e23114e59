/*
 * Drives the point-definition screen under Robolectric, first as field staff and then as an office
 * user, and checks each action against the fake server's noktalar table. The first test opens the
 * screen from the field-staff home tile through Saha.kutu and picks the Merkez Plaza project. It
 * then adds points with a hand-typed code and with a server-made QR code, and renames one point.
 * Next it tries a card code that is taken, and last it edits offline so that the change lands in
 * SahaKuyruk. The second test starts the screen from MainActivity's quick tile and switches one
 * point passive and back to active. Every dialog step goes through Saha's helpers, which idle the
 * main looper after each click.
 */
package com.telbelia.mobil.saha

import android.content.DialogInterface
import com.telbelia.mobil.Harness
import com.telbelia.mobil.MainActivity
import com.telbelia.mobil.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoktaTanimlaTest {
    /**
     * Only points of project 1 are kept, which is the project both tests open, so last() is the
     * point added most recently and index 3 is that project's fourth point.
     */
    private fun noktalar() = Saha.veri.satirlar("noktalar").filter { it.optInt("proje_id") == 1 }

    /**
     * Reads every entry label of the latest list dialog. An absent option can be asserted this
     * way, whereas Saha.sec throws from first() when no entry matches.
     */
    private fun secenekler(): List<String> = Saha.diyalog().listView.let { lv -> (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() } }

    @Test fun noktaKartKontroluylaEklenirKodUretilirDuzenlenir() {
        Saha.giris()
        val a = Saha.kutu("Nokta tanımla", NoktaTanimlaActivity::class.java).get()
        Saha.var_(a, "Merkez Plaza")
        Harness.tikla(Saha.liste(a), "Merkez Plaza")
        Saha.var_(a, "1. Ana Kapı")

        // a card already used by a point of the project is stopped before the name is asked
        Harness.tikla(Saha.liste(a), "Yeni nokta")
        Saha.sec("Kodu elle yaz")
        Saha.yaz("04a1b2c3d4"); Saha.dugme()
        Harness.bekle { Saha.baslik() == "Bu kart zaten kayıtlı" }
        Saha.dugme()

        Harness.tikla(Saha.liste(a), "Yeni nokta")
        Saha.sec("Kodu elle yaz")
        Saha.yaz("KAPI-9"); Saha.dugme()
        // Once the code is accepted, the name prompt's title carries the project's name.
        Harness.bekle { Saha.baslik() == "Yeni nokta — Merkez Plaza" }
        Saha.yaz("Yangın Merdiveni"); Saha.dugme()
        Harness.bekle { Saha.baslik() == "Nokta kaydedildi" }
        val n = noktalar().last()
        assertEquals("Yangın Merdiveni", n.optString("ad")); assertEquals("KAPI-9", n.optString("kart_no"))
        // The stored latitude is the 41.0082 fix that Saha.giris simulated, so the new point takes
        // the phone's location.
        assertEquals("mobil", n.optString("kaynak")); assertEquals(41.0082, n.optDouble("enlem"), 1e-6)
        Saha.dugme()

        // a new QR code made by the server
        Saha.var_(a, "4. Yangın Merdiveni")
        Harness.tikla(Saha.liste(a), "Yeni nokta")
        Saha.sec("Yeni QR kodu üret")
        Saha.yaz("Kazan Dairesi"); Saha.dugme()
        Harness.bekle { Saha.baslik() == "Nokta kaydedildi" }
        val qr = noktalar().last().optString("kart_no")
        assertTrue(qr.startsWith("QR"))
        // After a server-made QR point, the saved dialog shows its neutral button; the test only
        // checks that the button is visible.
        assertEquals(android.view.View.VISIBLE, Saha.diyalog().getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        Saha.dugme()

        // edit: personnel get no active/passive choice
        Saha.var_(a, "5. Kazan Dairesi")
        // kartDugme climbs from this card's text up to the nearest ancestor that also holds a
        // Düzenle button, so the edit opens for this point and not for a neighbouring card.
        Saha.kartDugme(a, "4. Yangın Merdiveni", "Düzenle")
        assertFalse(secenekler().contains("Pasif yap"))
        Saha.sec("Adı değiştir")
        Saha.yaz("Yangın Kapısı"); Saha.dugme()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Nokta güncellendi." }
        // Index 3 is the fourth point of project 1, which matches the "4." prefix on its card.
        assertEquals("Yangın Kapısı", noktalar()[3].optString("ad"))
        // a card used elsewhere is refused with the point's name
        Saha.var_(a, "4. Yangın Kapısı")
        Saha.kartDugme(a, "4. Yangın Kapısı", "Düzenle")
        Saha.sec("Kartı değiştir"); Saha.sec("Kodu elle yaz")
        // MP-OTOPARK already belongs to the point named Otopark, so the toast expected here quotes
        // that name.
        Saha.yaz("MP-OTOPARK"); Saha.dugme()
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "Bu kart “Otopark” noktasında zaten kayıtlı." }
        // offline the edit is queued and said so
        Saha.kapat()
        Saha.kartDugme(a, "4. Yangın Kapısı", "Düzenle")
        Saha.sec("Konumu sil")
        Harness.bekle { ShadowToast.getTextOfLatestToast() == "İnternet yok: değişiklik bağlantı gelince gönderilecek." }
        // Saha.giris empties the queue at login, so the offline edit is the only entry.
        assertEquals(1, SahaKuyruk.adet())
    }

    @Test fun ofisKullanicisiNoktayiPasifeVeAktifeAlir() {
        Harness.giris("ofis@firma.test")
        // from the office home's tile
        val ana = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Harness.bekle { Harness.bul(ana.findViewById(R.id.hizli), "Nokta tanımla") != null }
        Harness.tikla(ana.findViewById(R.id.hizli), "Nokta tanımla")
        // The intent the home screen started is passed to buildActivity, so the screen gets
        // exactly the extras the tile put on it.
        val a = Robolectric.buildActivity(NoktaTanimlaActivity::class.java, shadowOf(ana).nextStartedActivity).setup().get()
        Saha.var_(a, "Merkez Plaza")
        Harness.tikla(Saha.liste(a), "Merkez Plaza")
        Saha.var_(a, "2. Otopark")
        Saha.kartDugme(a, "2. Otopark", "Düzenle")
        Saha.sec("Pasif yap")
        // The default of true makes a missing aktif field count as active, so this wait ends only
        // once the server has stored false; the wait for the active state below uses the opposite
        // default for the same reason.
        Harness.bekle { !Saha.veri.bul("noktalar", 2).optBoolean("aktif", true) }
        // After the switch, the card's summary line ends in "pasif".
        Saha.var_(a, "QR …PARK  ·  konumsuz  ·  pasif")
        Saha.kartDugme(a, "2. Otopark", "Düzenle")
        Saha.sec("Aktif yap")
        Harness.bekle { Saha.veri.bul("noktalar", 2).optBoolean("aktif", false) }
    }
}
