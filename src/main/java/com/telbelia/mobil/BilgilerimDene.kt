package com.telbelia.mobil

import java.util.concurrent.CancellationException

internal suspend fun bilgilerimDene() {
    // 4xx yanıtı izin yok demektir; diğer hatalarda durum bilinmiyor (null).
    MainActivity.bilgilerimIzin = try {
        Api.get("bilgilerim").optBoolean("ok")
    } catch (e: CancellationException) {
        // Rethrown so cancellation is never stored as an unknown (null) state.
        throw e
    } catch (e: ApiHata) {
        if (e.kod in 400..499) false else null
    } catch (e: Exception) {
        null
    }
}
