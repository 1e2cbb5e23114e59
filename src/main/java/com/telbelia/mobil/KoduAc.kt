/*
 * Looks up service records by code through the "bul" endpoint and opens the chosen record in
 * ServisActivity by its id. Cancellation is rethrown so the coroutine can stop, and other failures
 * are shown with hataMetni unless oturumBitti returns true.
 */
package com.telbelia.mobil

import android.content.Intent

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.koduAc(kod: String) {
    try {
        val j = Api.get("bul", mapOf("kod" to kod))
        val l = j.getJSONArray("kayitlar")
        // One match opens directly, several show a picker, none says so.
        if (l.length() == 0) {
            mesaj(this, "Bu koda ait servis kaydı bulunamadı: $kod")
        } else if (l.length() == 1) {
            startActivity(Intent(this, ServisActivity::class.java).putExtra("id", l.getJSONObject(0).optInt("id")))
        } else {
            // Labels keep the JSON array's order, so the tapped index i picks that same record's
            // id, and closed records get " (kapalı)" appended.
            val adlar = Array(l.length()) { i ->
                val x = l.getJSONObject(i)
                "${x.s("fis_no")} · ${x.s("cari")}" + if (x.optBoolean("kapali")) " (kapalı)" else ""
            }
            MaterialAlertDialogBuilder(this).setTitle("Birden fazla kayıt bulundu")
                .setItems(adlar) { _, i -> startActivity(Intent(this, ServisActivity::class.java).putExtra("id", l.getJSONObject(i).optInt("id"))) }
                .show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(this, e)) mesaj(this, hataMetni(e))
    }
}
