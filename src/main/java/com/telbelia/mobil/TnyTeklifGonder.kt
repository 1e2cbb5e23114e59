/*
 * Sends the selected stock ids and trade-in amount to create an offer. The server's message is
 * shown in a dialog that can open the draft offer list. The activity is reloaded afterwards.
 */
package com.telbelia.mobil

import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.CancellationException

suspend fun tnyTeklifGonder(activity: ServisActivity, sec: List<Int>, tk: TextInputEditText) {
    try {
        val p = mapOf("id" to activity.servisId.toString(),
            "stok" to sec.joinToString(","),
            "takas" to tk.text.toString().trim().replace(',', '.'))
        val r = Api.post("tny_teklif", p)
        MaterialAlertDialogBuilder(activity)
            .setTitle("Teklif hazır")
            .setMessage(s(r, "mesaj"))
            .setNegativeButton("Tamam", null)
            .setPositiveButton("Tekliflere git") { _, _ ->
                activity.startActivity(
                    Intent(activity, TeklifListeActivity::class.java)
                        .putExtra("yeni", false).putExtra("filtre", "taslak")
                )
            }
            .show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!oturumBitti(activity, e))
            mesaj(activity, hataMetni(e))
    } finally {
        // The reload also runs after a failure, and show() does not wait, so it runs while the
        // dialog is still open.
        activity.yukle()
    }
}
