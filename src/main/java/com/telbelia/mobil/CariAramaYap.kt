/*
 * Queries "cari_ara" after a short pause, refills the parallel id and label lists, refreshes the
 * adapter and status line, and shows any non-cancellation error there.
 */
package com.telbelia.mobil

import android.widget.ArrayAdapter
import android.widget.TextView
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

suspend fun cariAramaYap(q: String, idler: MutableList<Int>, adlar: MutableList<String>, adp: ArrayAdapter<String>, bilgi: TextView) {
    try {
        // A newer keystroke cancels this coroutine during the pause, so no request is sent.
        delay(350) // basit yazma duraklaması
        val o = Api.get("cari_ara", mapOf("q" to q))
        val l = o.getJSONArray("kayitlar")
        // The lists are cleared only after a response arrives, so a failed search leaves the old
        // results in place.
        idler.clear(); adlar.clear()
        for (i in 0 until l.length()) l.getJSONObject(i).let { x -> idler.add(x.optInt("id")); adlar.add(x.s("ad") + (if (x.s("alt").isNotBlank()) "\n" + x.s("alt") else "")) }
        adp.notifyDataSetChanged ()
        bilgi.text = if (l.length() == 0) "Sonuç yok." else "${l.length()} sonuç"
    } catch (e: CancellationException) { throw e } catch (e: Exception) { bilgi.text = hataMetni(e) }
}
