/*
 * Turns a notification type string into an Intent for the matching saha screen and opens it.
 * `intent` maps several aliases to one Activity class and returns null for unknown types. `ac`
 * builds on it and reports failure as false. `sahaKutusu` checks its own fixed set and does not
 * use `intent`'s table.
 */
package com.telbelia.mobil.saha

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Bildirim türünden açılacak saha ekranını çözer.
 */
object SahaBildirim {
    fun intent(c: Context, tur: String, id: Int = 0): Intent? {
        // Several codes share a screen: "dv_gorev" and "devriye" both give DevriyeActivity, while
        // an unlisted code like "xyz" leaves through `else` with null.
        val hedef = when (tur) {
            "taleplerim", "talep" -> TaleplerimActivity::class.java
            "izinlerim", "izin" -> IzinActivity::class.java
            "belgelerim", "belge" -> BelgelerimActivity::class.java
            "zimmetlerim", "zimmet" -> ZimmetlerimActivity::class.java
            "puantajim", "puantaj" -> PuantajimActivity::class.java
            "vardiyam", "vardiya", "mesai" -> VardiyamActivity::class.java
            "devriye", "devriye_gorev" -> DevriyeActivity::class.java
            "devriye_alarm", "sos" -> SosActivity::class.java
            "yuz", "yuz_onay", "yuz_kayit" -> YuzActivity::class.java
            "devriye_gecmis" -> DevriyeGecmisActivity::class.java
            "nokta_tanimla", "nokta" -> NoktaTanimlaActivity::class.java
            "dv_gorev" -> DevriyeActivity::class.java
            "mtalep" -> TaleplerimActivity::class.java
            "carpma" -> SosActivity::class.java
            else -> return null
        }
        return Intent(c, hedef).apply {
            // Only a positive id is attached, so the default 0 leaves no "id" extra.
            if (id > 0) putExtra("id", id)
        }
    }

    /** Hedef ekranı açar; hedef yoksa ya da açılamazsa false. */
    fun ac(c: Context, tur: String, id: Int = 0): Boolean {
        val it = intent(c, tur, id) ?: return false
        // A non-Activity context such as a service needs FLAG_ACTIVITY_NEW_TASK to start an
        // Activity.
        if (c !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            c.startActivity(it)
            true
        } catch (_: Exception) {
            // Any exception from startActivity is turned into false instead of being passed on.
            false
        }
    }

    /** Saha kendi hedef kümesinde mi? */
    fun sahaKutusu(kod: String): Boolean = kod in setOf(
        "vardiyam", "devriye", "sos", "puantajim", "zimmetlerim",
        "taleplerim", "izin", "belgelerim", "devriye_gecmis", "nokta_tanimla", "yuz"
    )
}
