/*
 * Shows the records that await the user's approval and lets the user approve or reject each one
 * with an optional note. yukle fetches the onaylar records and rebuilds the list as one card per
 * record; it is handed to ekranKur and also runs on every resume. A card's buttons open karar,
 * which posts the decision and then reloads the list. Network calls run in lifecycleScope, so they
 * end with the activity, and the refresh spinner shows while a request is in flight.
 */
package com.telbelia.mobil

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.databinding.ActivityRotaBinding
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class OnaylarActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; yukle and the cards depend on it.
     */
    lateinit var b: ActivityRotaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRotaBinding.inflate(layoutInflater)
        ekranKur(b, "Onay bekleyenler") { yukle() }
        b.bos.text = "Onay bekleyen iş yok."
    }

    /**
     * onResume always follows onCreate, so this call does the first load and also reloads after
     * returning from ServisActivity.
     */
    override fun onResume() { super.onResume(); yukle() }

    fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("onaylar")
                val l = r.getJSONArray("kayitlar")
                // The old cards are cleared only after a successful fetch, so a failed request
                // leaves the previous list on screen.
                b.liste.removeAllViews()
                for (i in 0 until l.length()) b.liste.addView(kart(l.getJSONObject(i)))
                // Example: three records show "3 iş onayınızı bekliyor" and hide the empty text;
                // zero records show "Her şey yolunda" along with the empty text.
                b.ozet.text = if (l.length() == 0) "Her şey yolunda." else "${l.length()} iş onayınızı bekliyor"
                b.bos.visibility = if (l.length() == 0) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a closing activity ends the coroutine rather
                // than showing an error message.
                throw e
            } catch (e: Exception) {
                // No message is shown when oturumBitti returns true for the error.
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally { b.yenile.isRefreshing = false }
        }
    }

    private fun kart(x: JSONObject): View {
        val k = beyazKart(10)
        val r = renk(x.s("renk"))
        val tur = TextView(this)
        // Only izin and satinalma have their own label; every other tur, servis included, is
        // labeled Müşteri onayı.
        tur.rozet(if (x.s("tur") == "izin") "İzin talebi" else if (x.s("tur") == "satinalma") "Satın alma" else "Müşteri onayı", r)
        k.addView(tur)
        k.addView(yazi(x.s("baslik"), 15f, Color.parseColor("#0B1B3F"), true, 6))
        k.addView(yazi(x.s("alt"), 13f, Color.parseColor("#475569"), false, 2))
        val d = ArrayList<View>()
        // The onay and red texts act as both a switch and a label: a blank value means no button,
        // and karar reuses the text for the dialog title.
        if (x.s("onay").isNotBlank()) d.add(kucukDugme(x.s("onay"), true) { karar(x, true) })
        if (x.s("red").isNotBlank()) d.add(kucukDugme(x.s("red"), false) { karar(x, false) })
        // optInt yields 0 when the record has no usable id.
        if (x.s("tur") == "servis") d.add(kucukDugme("Kaydı aç", false) {
            startActivity(Intent(this, ServisActivity::class.java).putExtra("id", x.optInt("id")))
        })
        // A record with no buttons gets no button row.
        if (d.isNotEmpty()) k.addView(dugmeSatiri(*d.toTypedArray()))
        return k
    }

    private fun karar(x: JSONObject, evet: Boolean) {
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(22.dp, 4.dp, 22.dp, 0) }
        // The note field is read only when the positive button is pressed.
        val (nK, notE) = girisAlani("Not (isteğe bağlı)"); kutu.addView(nK)
        MaterialAlertDialogBuilder(this)
            .setTitle(x.s(if (evet) "onay" else "red") + "?")
            .setMessage(x.s("baslik"))
            .setView(kutu)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton(if (evet) "Onayla" else "Evet") { _, _ ->
                b.yenile.isRefreshing = true
                lifecycleScope.launch {
                    try {
                        // The id is sent as a string and the note is trimmed, so an empty note is
                        // sent as an empty value.
                        val r = Api.post("onay_isle", mapOf("tur" to x.s("tur"), "id" to x.optInt("id").toString(), "karar" to if (evet) "onay" else "red", "not" to notE.text.toString().trim()))
                        // The spinner stays on here because yukle clears it in its own finally
                        // block.
                        mesaj(r.s("mesaj")); yukle()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed post does not reach yukle, so the spinner has to be cleared
                        // here.
                        b.yenile.isRefreshing = false
                        if (!oturumBitti(e)) mesaj(hataMetni(e))
                    }
                }
            }.show()
    }
}
