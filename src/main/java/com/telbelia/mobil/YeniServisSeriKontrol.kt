package com.telbelia.mobil

import android.graphics.Color
import androidx.core.view.isVisible
import java.util.concurrent.CancellationException

// Seri numarasının servis geçmişini sorgular ve uyarı metnini gösterir.
internal suspend fun YeniServisActivity.seriKontrol(sn: String) {
    // Cancellation is rethrown so coroutine cancellation is not swallowed by the generic catch
    // below.
    try {
        val r = Api.get("seri_gecmis", mapOf("seri" to sn))
        seriUyari.text = r.s("mesaj")
        seriUyari.setTextColor(
            if (r.optInt("yakin") > 0) Color.parseColor("#DC2626") else Color.parseColor("#2563EB")
        )
        // The warning stays hidden when the message is blank, even though text and colour were
        // set.
        seriUyari.isVisible = r.s("mesaj").isNotBlank()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Sorgu başarısız olursa uyarı değiştirilmez
    }
}
