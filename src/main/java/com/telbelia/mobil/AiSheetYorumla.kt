package com.telbelia.mobil

import android.graphics.Color
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Yapay zekâ yorumunu ister, hazır olana dek bekler ve sonucu sayfada gösterir. */
internal suspend fun ServisActivity.aiSheetYorumla(
    ariza: String, sonuc: LinearLayout, sayfa: BottomSheetDialog, btn: MaterialButton
) {
    // Cancellation is rethrown below so a cancelled coroutine is not shown as an error; the
    // finally block still restores the button.
    try {
        // Arka plan işi: istek 180 sn zaman aşımıyla gönderilir, yanıt hazır
        // olana dek 2 sn'de bir durum sorgulanır (en çok 120 kez).
        var r = Api.post("ai_teshis",
            mapOf("id" to id.toString(), "ariza" to ariza, "async" to "1"), 180000)
        val isNo = r.optInt("is")
        var deneme = 0
        // Worst case is 120 polls × 2 s = 240 s. Without a job number (is = 0), polling is skipped
        // and a pending reply ends in the timeout error.
        while (r.optBoolean("bekle") && isNo > 0 && deneme < 120) {
            delay(2000)
            r = Api.get("ai_sonuc", mapOf("is" to isNo.toString()))
            deneme++
        }
        if (r.optBoolean("bekle")) throw ApiHata("Yapay zekâ yanıtı zamanında gelmedi. Tekrar deneyin.")
        aiGoster(sonuc, r, sayfa)
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        // An ended session adds no error box.
        if (!oturumBitti(e)) {
            val k = aiKutu(Color.parseColor("#DC2626"))
            k.addView(aiMetin(
                if (Kuyruk.agHatasi(e)) "İnternet bağlantısı yok. Yapay zekâ yorumu için bağlantı gerekir."
                else hataMetni(e), 13f, Color.parseColor("#B91C1C")))
            sonuc.addView(k)
        }
    } finally {
        btn.isEnabled = true
        btn.text = "Tekrar yorumla"
    }
}
