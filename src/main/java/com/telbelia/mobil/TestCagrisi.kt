/*
 * Posts a fixed test call to the "cagri" endpoint and confirms it, showing errors via hataMetni
 * unless oturumBitti returns true.
 */
package com.telbelia.mobil

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.testCagrisiGonder() {
    try {
        Api.post("cagri", mapOf("tel" to "05000000000", "kaynak" to "test"))
        mesaj(this, "Test çağrısı gönderildi. Web panelde ekranınızda açılır pencere görünmeli.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(this, e)) mesaj(this, hataMetni(e))
    }
}
