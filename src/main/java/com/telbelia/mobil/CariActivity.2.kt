package com.telbelia.mobil

import android.graphics.Color
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Cariden tahsilat alma penceresi; kayıt başarılı olunca bitti() çağrılır.
fun tahsilatPenceresi(
    activity: AppCompatActivity, cariId: Int, cariAd: String, bakiye: String,
    hesaplar: JSONArray, servisId: Int, bitti: () -> Unit,
) {
    val kutu = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(22.dp, 4.dp, 22.dp, 0) }
    kutu.addView(activity.yazi("$cariAd${if (bakiye.isNotBlank()) "\nBakiye: $bakiye" else ""}", 13f, Color.parseColor("#5B6B86")))
    val (tutarKutu, tutar) = activity.girisAlani("Tutar (TL)", null, true)
    val (aciklamaKutu, acik) = activity.girisAlani("Açıklama (isteğe bağlı)")
    kutu.addView(tutarKutu); kutu.addView(aciklamaKutu)
    // Hesap adları: ad (tur)
    val adlar = Array<CharSequence>(hesaplar.length()) { "${hesaplar.getJSONObject(it).s("ad")} (${hesaplar.getJSONObject(it).s("tur")})" }
    // Index shared by adlar and hesaplar; the chooser sets it and Kaydet reads the matching
    // account id.
    var secili = 0
    // hesaplar must hold at least one entry, because adlar[0] is read before any account is
    // chosen.
    val hesapYazi = activity.yazi("Kasa / hesap: ${adlar[0]}", 14f, Color.parseColor("#0B1B3F"), true, 10)
    kutu.addView(hesapYazi)
    kutu.addView(activity.kucukDugme("Hesabı değiştir", false) {
        MaterialAlertDialogBuilder(activity).setTitle("Kasa / hesap").setSingleChoiceItems(adlar, secili) { d, idx -> secili = idx; hesapYazi.text = "Kasa / hesap: ${adlar[idx]}"; d.dismiss() }.show()
    })
    // Makbuz bildirim kanalları
    val sms = MaterialCheckBox(activity).apply { text = "Makbuzu SMS ile gönder"; isChecked = true }
    val wa = MaterialCheckBox(activity).apply { text = "Makbuzu WhatsApp ile gönder" }
    kutu.addView(sms); kutu.addView(wa)

    val builder = MaterialAlertDialogBuilder(activity).setTitle("Tahsilat al").setView(kutu)
        .setNegativeButton("Vazgeç", null)
    builder.setPositiveButton("Kaydet") { _, _ ->
        val t = tutar.text.toString().trim()
        // A blank amount only shows a message; no request is sent.
        if (t.isBlank()) { mesaj(activity, "Tutar girin."); return@setPositiveButton }
        // Comma-joined channels, e.g. both boxes checked gives "sms,whatsapp"; neither checked
        // sends an empty string.
        val kanal = listOfNotNull(if (sms.isChecked) "sms" else null, if (wa.isChecked) "whatsapp" else null).joinToString(",")
        // Runs in the activity's scope, so the request is cancelled if the activity is destroyed.
        activity.lifecycleScope.launch {
            try {
                val r = Api.post("tahsilat", mapOf(
                    "cari_id" to cariId.toString(), "tutar" to t,
                    "hesap_id" to hesaplar.getJSONObject(secili).optInt("id").toString(),
                    "aciklama" to acik.text.toString().trim(),
                    "bildir" to kanal,
                    "servis_id" to servisId.toString(),
                )) as JSONObject
                mesaj(activity, r.s("mesaj") + (if (r.s("bakiye").isNotBlank()) "\nGüncel bakiye: ${r.s("bakiye")}" else ""))
                // Called only after a successful save, never on error.
                bitti()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported to the user as an error.
                throw e
            } catch (e: Exception) {
                // The error text is shown only when oturumBitti returns false.
                if (!oturumBitti(activity, e)) mesaj(activity, hataMetni(e))
            }
        }
    }.show()
}
