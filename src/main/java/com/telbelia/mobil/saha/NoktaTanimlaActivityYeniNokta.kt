package com.telbelia.mobil.saha

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.s
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Yeni nokta için kartı sunucuda sorgular. Kart projede başka bir noktada
 * kayıtlıysa engel diyaloğu gösterir ve formu açmaz; değilse ad sorulur.
 * Sorgu oturum hatası dışında bir hatayla biterse ad sormaya devam edilir.
 */
internal suspend fun NoktaTanimlaActivity.yeniNoktaKontrol(p: JSONObject, kart: String, tip: String) {
    val r = try {
        Api.get("kart_sorgu", mapOf("proje_id" to p.optInt("id").toString(), "kart_no" to kart))
    } catch (ce: CancellationException) {
        // Rethrow so a cancelled lookup does not fall through to adSor.
        throw ce
    } catch (e: Exception) {
        if (hataOturum(e)) return
        // The duplicate check is skipped on failure; the user can still name the point.
        adSor(p, tip, kart)   // sorgu başarısız, devam et
        return
    }
    val n = r?.optJSONObject("nokta")
    // Blocks only when kayitli is true and a nokta object is present; anything else opens the name
    // prompt.
    if (r != null && r.optBoolean("kayitli") && n != null) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Bu kart zaten kayıtlı")
            .setMessage("Kart “${n.s("ad")}” noktasında tanımlı. " +
                "Aynı kart bir projede iki noktada kullanılamaz.")
            .setPositiveButton("Tamam", null)
            .show()
        return
    }
    adSor(p, tip, kart)
}
