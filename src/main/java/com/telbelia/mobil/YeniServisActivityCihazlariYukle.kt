/*
 * Fetches the customer's devices from the API and adds one checkable chip per device to cihazGrup.
 * Checking a chip stores that device's id in cihazId, fills the form from its JSON object and then
 * calls seriKontrol. Errors other than cancellation are swallowed.
 */
package com.telbelia.mobil

import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException

/** Carinin kayıtlı cihazlarını yükleyip seçilebilir çipler olarak gösterir. */
internal suspend fun YeniServisActivity.cihazlariYukle(cari: Int) {
    try {
        val yanit = Api.get("cari_cihazlar", mapOf("cari_id" to cari.toString()))
        // Without a "cihazlar" array, the function returns before cihazKutu visibility is set.
        val liste = yanit.optJSONArray("cihazlar") ?: return
        for (i in 0 until liste.length()) {
            val o = liste.getJSONObject(i)
            val chip = Chip(this).apply {
                // Material3 filtre çipi görünümü.
                setChipDrawable(ChipDrawable.createFromAttributes(
                    this@cihazlariYukle, null, 0, com.google.android.material.R.style.Widget_Material3_Chip_Filter
                ))
                id = View.generateViewId()
                val seri = s(o, "seri_no")
                // For example, ad "Kombi" with seri_no "X1" gives "Kombi · X1", and a blank serial
                // gives just the name.
                text = s(o, "ad") + if (seri.isNotBlank()) " · $seri" else ""
                isCheckable = true
            }
            chip.setOnClickListener {
                // Unchecking only resets cihazId to 0 and leaves the filled fields unchanged.
                if (!chip.isChecked) {
                    cihazId = 0
                    return@setOnClickListener
                }
                // Seçilen cihazın bilgileriyle formu doldurur.
                cihazId = o.optInt("id")
                urunAdi.setText(s(o, "urun_adi")); cihazTuru.setText(s(o, "cihaz_turu"), false)
                marka.setText(s(o, "marka"), false); model.setText(s(o, "model"), false)
                seri.setText(s(o, "seri_no"))
                // This only turns garanti on and never clears it.
                if (o.optBoolean("garanti_var")) garanti.isChecked = true
                // The hint is set on the grandparent of sayac when that is a TextInputLayout.
                if (s(o, "son_sayac").isNotBlank())
                    (sayac.parent?.parent as? TextInputLayout)
                        ?.hint = "Sayaç (son: ${s(o, "son_sayac")})"
                seriKontrol()
            }
            cihazGrup.addView(chip)
        }
        cihazKutu.visibility = if (liste.length() > 0) View.VISIBLE else View.GONE
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not absorbed by the generic catch below.
        throw e
    } catch (e: Exception) {
        // Yükleme hataları yok sayılır.
    }
}
