/*
 * Maps management box codes to the activity that shows each one, and works out which boxes the
 * current user may open. kutular parses the stored Prefs.ben JSON, reads ekran.kutular, and keeps
 * only entries whose kod starts with ym_ and has a screen here. var_ checks whether a code is
 * among those boxes. intent builds the launch Intent and puts the code in the "kod" extra, which
 * lets several codes share YmListeActivity.
 */
package com.telbelia.mobil.yonetim

import android.content.Context
import android.content.Intent
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.s
import org.json.JSONObject

/**
 * Yönetim kutularının (ym_ kod) ekran haritası.
 * Kutular sunucunun sunduğu listeden (ekran.kutular) alınır ve her kutu buraya eşlenir.
 */
object YmKutu {

    /**
     * An unmapped code returns null, and intent and kutular use that null to drop the box.
     */
    fun ekran(kod: String): Class<*>? = when (kod) {
        "ym_ozet" -> YmMerkezActivity::class.java
        "ym_musteri" -> YmListeActivity::class.java
        "ym_faaliyet" -> YmFaaliyetActivity::class.java
        "ym_talepler" -> YmTaleplerActivity::class.java
        "ym_onaylar" -> YmOnaylarActivity::class.java
        "ym_filo_yakit" -> YmYakitActivity::class.java
        "ym_ziyaret" -> YmZiyaretActivity::class.java
        "ym_hedefler" -> YmListeActivity::class.java
        "ym_egitimlerim" -> YmListeActivity::class.java
        "ym_gorevler" -> YmGorevlerActivity::class.java
        "ym_toplantilar" -> YmToplantilarActivity::class.java
        "ym_sekreter" -> YmSekreterActivity::class.java
        "ym_uyum" -> YmListeActivity::class.java
        "ym_duyurular" -> YmDuyurularActivity::class.java
        "ym_olaylar" -> YmOlaylarActivity::class.java
        else -> null
    }

    fun intent(c: Context, kod: String): Intent? =
        ekran(kod)?.let { Intent(c, it).putExtra("kod", kod) }

    /** Bize açık yönetim kutuları (yalnız eşlenebilen ym_ kodları). */
    fun kutular(): List<JSONObject> {
        // A parse failure is caught and becomes null, so malformed stored data leaves arr null
        // instead of throwing.
        val ben = try { Prefs.ben?.let { JSONObject(it) } } catch (e: Exception) { null }
        val arr = ben?.optJSONObject("ekran")?.optJSONArray("kutular")
        return nesneler(arr)
            .filter { it.s("kod").startsWith("ym_") && ekran(it.s("kod")) != null }
    }

    /**
     * Re-reads and re-parses Prefs on every call, so the result follows the latest stored value.
     */
    fun var_(kod: String): Boolean = kutular().any { it.s("kod") == kod }
}
