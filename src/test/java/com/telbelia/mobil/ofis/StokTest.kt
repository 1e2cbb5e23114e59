/*
 * Checks the stock lookup screen. Text and barcode searches show per-depot stock, a variant
 * barcode, a service card and the not-found message. Opening it with tara true tries the camera
 * scanner.
 */
package com.telbelia.mobil.ofis

import com.google.android.material.textfield.TextInputEditText
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import com.telbelia.mobil.StokActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RuntimeEnvironment
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StokTest {
    @Test fun yaziVeKodlaDepoStoklari() {
        val a = ac(StokActivity::class.java)
        val ara = hepsi(a.findViewById(R.id.liste), TextInputEditText::class.java)[0]
        ara.setText("kamera kab")
        bekle { metin(a, "Kamera kablosu (100 m)") }
        // The depot name comes from the server's depolar row 1, or Depo 1 when that lookup gives
        // null.
        val depo = Harness.sunucu.veri.bul("depolar", 1)?.getString("ad") ?: "Depo 1"
        assertTrue(metin(a, "•  $depo: 40") && metin(a, "Toplam stok: 40"))
        // a variant barcode shows that variant
        ara.setText("8690000070316")
        bekle { metin(a, "Okutulan barkod: Kanal: 16") }
        // The variant barcode replaces the earlier text result.
        assertFalse(metin(a, "Kamera kablosu (100 m)"))
        ara.setText("montaj")
        bekle { metin(a, "Hizmet kartı (stok tutulmaz)") }
        ara.setText("zzzz")
        bekle { metin(a, "Ürün bulunamadı: zzzz") }
        ara.setText("z")
        // A new query clears the not-found message.
        bekle { !metin(a, "Ürün bulunamadı: zzzz") }
    }

    @Test fun taraIleAcilinca() {
        // what ML Kit's start-up provider does on a phone
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        ac(StokActivity::class.java, "tara" to true)
        bekle { toast().startsWith("Tarayıcı açılamadı") }
    }
}
