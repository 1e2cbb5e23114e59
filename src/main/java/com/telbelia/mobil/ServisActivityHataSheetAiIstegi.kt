/*
 * Sends the code from kod to hata_ai with a 120000 timeout and keeps the raw answer in son. It
 * then replaces sonuc with a caution box and the returned record, adding a save button when duz is
 * set. On failure sonuc is cleared and the error is written into it.
 */
package com.telbelia.mobil

import android.graphics.Color
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Hata kodunu yapay zekâya sorar ve ön bilgiyi gösterir (olmazsa hatayı yazar). */
internal suspend fun ServisActivity.hataSheetAiIstegi(
    kod: () -> String, sonuc: LinearLayout, duz: Boolean,
    son: Ref.ObjectRef<JSONObject?>, kutuphane: Boolean, sayfa: BottomSheetDialog
) {
    try {
        val r = Api.post("hata_ai", mapOf("id" to id.toString(), "kod" to kod()), 120000)
        // Shared through the ref with hataSheetKaydetB below; it is null when the reply has no
        // "ham" object.
        son.element = r.optJSONObject("ham")
        sonuc.removeAllViews()
        val aiK = aiKutu(Color.parseColor("#D97706"))
        aiK.addView(aiMetin("Yapay zekâ ön bilgisi" + (if (r.optBoolean("emin")) "" else " — emin değil") + "; servis kılavuzuyla teyit edin.", 13f, Color.parseColor("#92400E"), true))
        sonuc.addView(aiK)
        val kayitK = aiKutu(kirmizi)
        // An empty object stands in when the reply lacks "kayit".
        hataIcerik(kayitK, r.optJSONObject("kayit") ?: JSONObject())
        sonuc.addView(kayitK)
        if (duz) sonuc.addView(hataSheetKaydetB(kod, son, kutuphane, sayfa))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        sonuc.removeAllViews(); hataSheetHataYaz(sonuc, e)
    }
}
