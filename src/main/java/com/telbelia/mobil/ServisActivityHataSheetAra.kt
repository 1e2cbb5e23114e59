/*
 * Looks up the code from kod in the library through hata_ara and appends the results to sonuc
 * without clearing it first. A notice comes first when nothing matches or only similar entries do,
 * then one box per result. An AI button calling hataSheetAiSor follows when allowed, and a save
 * button in duz mode.
 */
package com.telbelia.mobil

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Kütüphaneyi arar; tam eşleşme yoksa isteğe bağlı yapay zekâ sorgusu düğmesi. */
internal suspend fun ServisActivity.hataSheetAra(
    kod: () -> String, sonuc: LinearLayout, duz: Boolean, kutuK: TextInputLayout,
    son: Ref.ObjectRef<JSONObject?>, kutuphane: Boolean, sayfa: BottomSheetDialog
) {
    try {
        val r = Api.get("hata_ara", mapOf("id" to id.toString(), "kod" to kod()))
        // A missing "liste" gives n = 0, so the loop is skipped and the !! below runs only when
        // the array exists.
        val liste = r.optJSONArray("liste"); val n = liste?.length() ?: 0
        if (n == 0) sonuc.addView(aiMetin("Kütüphanede yok.", 14f, gri, pad = 12.dp))
        else if (!r.optBoolean("tam")) sonuc.addView(aiMetin("Tam eşleşme yok, benzerleri:", 13f, gri, pad = 12.dp))
        for (i in 0 until n) {
            val k = aiKutu(kirmizi)
            hataIcerik(k, liste!!.getJSONObject(i))
            sonuc.addView(k)
        }
        if (!r.optBoolean("tam") && r.optBoolean("ai"))
            sonuc.addView(hataDugme("Yapay zekâya sor", mor, true) { hataSheetAiSor(kod, sonuc, duz, kutuK, son, kutuphane, sayfa) })
        if (duz) sonuc.addView(hataSheetKaydetB(kod, son, false, sayfa))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Unlike the AI request, views already added are kept and the error is appended after
        // them.
        hataSheetHataYaz(sonuc, e)
    }
}
