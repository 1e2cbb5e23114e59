/*
 * Shows the user's leave summary and requests from the response of Api.get("izinlerim"), and lets
 * them file a new leave request from a dialog. goster draws the annual-leave card, a request
 * button and one card per request, and keeps the leave types for the form. form builds the dialog
 * and tracks its own type, start date, end date and half-day choice. The optional document comes
 * back through the dosyaSec launcher into ekUri, and gonder posts the request, with or without the
 * file, then reloads the list.
 */
package com.telbelia.mobil.saha

import android.app.DatePickerDialog
import android.net.Uri
import android.provider.OpenableColumns
import android.text.InputType
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.ApiHata
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** İzinlerim: kalan yıllık izin, talep gönderme ve talep durumları. */
class IzinActivity : SahaListeActivity() {
    override val onbellekAnahtari = "izin"
    override val baslik = "İzinlerim"
    override val bosMetin = "İzin kaydınız yok."
    override suspend fun getir(): JSONObject = Api.get("izinlerim")

    /**
     * Leave types from the last goster call, used as the form's choices; when empty, form falls
     * back to a single annual-leave type.
     */
    private var turler: List<JSONObject> = emptyList()

    /**
     * Set by each form call so a picked file renames the button of the dialog currently open.
     */
    private var ekSecildi: ((String) -> Unit)? = null
    /**
     * Chosen document for the open form; form clears it, and the Gönder button hands it to gonder.
     */
    private var ekUri: Uri? = null

    // Belge seçilince URI saklanır ve formdaki düğmeye dosya adı yazılır.
    private val dosyaSec = registerForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) {
            ekUri = u
            ekSecildi?.invoke(dosyaAdi(u))
        }
    }

    override fun goster(r: JSONObject) {
        // Replaced on every render, so a response without "turler" empties the list and the form
        // uses its fallback type.
        turler = r.optJSONArray("turler")?.nesneler().orEmpty()
        b.ozet.text = ""
        b.liste.removeAllViews()

        // Yıllık izin özeti
        r.optJSONObject("yillik")?.let { y ->
            b.liste.addView(beyazKart(6).apply {
                addView(yazi("Yıllık izin", 16f, SAHA_LACIVERT, true))
                // Missing numbers read as NaN from optDouble, which sayi prints as "0".
                addView(yazi("Kalan: ${sayi(y.optDouble("kalan"))} gün", 20f, SAHA_YESIL, true, 6))
                addView(yazi("Hak: ${sayi(y.optDouble("hak"))}  ·  kullanılan: ${sayi(y.optDouble("kullanilan"))}  ·  onay bekleyen: ${sayi(y.optDouble("bekleyen"))}", 13f, SAHA_GRI, false, 4))
                if (y.s("sonraki_hak_edis").isNotBlank())
                    addView(yazi("Sonraki hak ediş: ${trTarih(y.s("sonraki_hak_edis"))}", 12f, SAHA_GRI, false, 2))
            })
        }

        b.liste.addView(dugmeSatiri(kucukDugme("İzin talep et", true) { form() }))

        val izinler = r.optJSONArray("izinler")?.nesneler().orEmpty()
        if (izinler.isNotEmpty()) b.liste.addView(bolumBaslik("Taleplerim"))
        izinler.forEach { b.liste.addView(kart(it)) }
        // Only the request list counts as empty, so the summary card and button still show when
        // there are no requests.
        bos(izinler.isEmpty())
    }

    /**
     * Whole values drop the decimals and others keep one digit with the Turkish comma: 3.0 gives
     * "3", 2.5 gives "2,5", and NaN gives "0".
     */
    private fun sayi(d: Double): String = when {
        d.isNaN() -> "0"
        d % 1.0 == 0.0 -> d.toLong().toString()
        else -> String.format(Locale("tr"), "%.1f", d)
    }

    private fun kart(x: JSONObject) = beyazKart(8).apply {
        // A one-day request shows a single date instead of a "start – end" range.
        val tek = x.s("baslangic") == x.s("bitis")
        addView(yazi("${x.s("tur_ad")}  ·  ${sayi(x.optDouble("gun"))} gün${if (x.optBoolean("yarim_gun")) " (yarım)" else ""}", 15f, SAHA_LACIVERT, true))
        addView(yazi(trTarih(x.s("baslangic")) + (if (!tek) " – ${trTarih(x.s("bitis"))}" else ""), 13f, SAHA_GRI, false, 4))
        addView(TextView(context).apply {
            // "onaylandi" is green, "reddedildi" and "iptal" are red, and any other status, such
            // as a pending one, is orange.
            rozet(x.s("durum_ad"), when (x.s("durum")) {
                "onaylandi" -> SAHA_YESIL; "reddedildi", "iptal" -> SAHA_KIRMIZI; else -> SAHA_TURUNCU
            })
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 6.dp }
        })
        if (x.s("aciklama").isNotBlank())
            addView(yazi(x.s("aciklama"), 12f, SAHA_GRI, false, 4))
        if (x.s("onay_notu").isNotBlank())
            addView(yazi("Yönetici notu: ${x.s("onay_notu")}", 12f, SAHA_LACIVERT, false, 4))
    }

    /** Cihazın takvim seçicisiyle tarih seç. */
    private fun tarihSec(bas: String, sonuc: (String) -> Unit) {
        val c = Calendar.getInstance()
        // Only a leading yyyy-MM-dd is read; the month is lowered by one because Calendar months
        // start at zero. With no match the picker opens on today.
        bas.let { Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(it) }?.let {
            c.set(it.groupValues[1].toInt(), it.groupValues[2].toInt() - 1, it.groupValues[3].toInt())
        }
        // The picker's month is zero-based, so it is raised by one again. Locale.US keeps ASCII
        // zero-padded digits, so later string comparisons follow date order.
        DatePickerDialog(this, { _, y, ay, gun ->
            sonuc(String.format(Locale.US, "%04d-%02d-%02d", y, ay + 1, gun))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun form() {
        // Guarantees tl[0] exists even when no types came from the server.
        val tl = turler.ifEmpty { listOf(JSONObject().put("kod", "yillik").put("ad", "Yıllık izin")) }
        var tur = tl[0]
        // The default start and end are tomorrow, e.g. 2024-03-01 when today is the last day of
        // February in a leap year.
        val yarin = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        var bas = String.format(Locale.US, "%04d-%02d-%02d", yarin.get(Calendar.YEAR), yarin.get(Calendar.MONTH) + 1, yarin.get(Calendar.DAY_OF_MONTH))
        var bit = bas
        ekUri = null   // formu yeniden açınca eski belge seçimi kalksın
        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 8.dp, 20.dp, 8.dp)
        }
        val turD = kucukDugme(tur.s("ad"), false) {}
        turD.setOnClickListener {
            secenekSec("İzin türü", tl.map { it.s("ad") }) { i -> tur = tl[i]; turD.text = tur.s("ad") }
        }
        val tam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp).apply { topMargin = 8.dp }
        kutu.addView(yazi("İzin türü", 13f, SAHA_GRI, true))
        kutu.addView(turD.apply { layoutParams = tam })

        val basD = kucukDugme("Başlangıç: ${trTarih(bas)}", false) {}
        val bitD = kucukDugme("Bitiş: ${trTarih(bit)}", false) {}
        basD.setOnClickListener { tarihSec(bas) { yeni ->
            bas = yeni; basD.text = "Başlangıç: ${trTarih(bas)}"
            // Zero-padded ISO strings compare like dates, so moving the start past the end drags
            // the end forward to match.
            if (bit < bas) { bit = bas; bitD.text = "Bitiş: ${trTarih(bit)}" }
        } }
        bitD.setOnClickListener { tarihSec(bit) { yeni ->
            bit = if (yeni < bas) bas else yeni; bitD.text = "Bitiş: ${trTarih(bit)}"
        } }
        kutu.addView(basD.apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp).apply { topMargin = 8.dp } })
        kutu.addView(bitD.apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp).apply { topMargin = 8.dp } })

        val yarim = CheckBox(this).apply {
            text = "Yarım gün"
            // Half day disables the end-date button; on submit the end is sent equal to the start.
            setOnCheckedChangeListener { _, c -> bitD.isEnabled = !c }
        }
        kutu.addView(yarim)
        val (acK, acE) = girisAlani("Açıklama (isteğe bağlı)", satir = 2)
        acE.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        kutu.addView(acK)
        val ekD = kucukDugme("Belge ekle (rapor vb.)", false) {}
        // Rebound on every form call, so a result from an earlier dialog never updates a stale
        // button.
        ekSecildi = { ekD.text = "📎 $it" }
        ekD.setOnClickListener {
            // A failed launch, for example when no picker app is available, shows a message
            // instead of crashing.
            try { dosyaSec.launch("*/*") } catch (_: Exception) { mesaj("Dosya seçici açılamadı.") }
        }
        kutu.addView(ekD.apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp).apply { topMargin = 8.dp } })
        kutu.addView(yazi("Gün sayısı pazar ve resmi tatiller hariç hesaplanır. Talep yöneticinize anında iletilir.", 12f, SAHA_GRI, false, 8))

        MaterialAlertDialogBuilder(this)
            .setTitle("İzin talebi")
            .setView(ScrollView(this).apply { addView(kutu) })
            .setPositiveButton("Gönder") { _, _ ->
                val p = mutableMapOf(
                    "tur" to tur.s("kod"),
                    "baslangic" to bas,
                    "bitis" to (if (yarim.isChecked) bas else bit),
                    "aciklama" to acE.text?.toString()?.trim().orEmpty().take(500)
                )
                // The half-day key is sent only when checked and is omitted otherwise.
                if (yarim.isChecked) p["yarim_gun"] = "1"
                gonder(p, ekUri)
            }
            .setNegativeButton("Vazgeç", null).show()
    }

    /** GetContent URI'si için okunabilir dosya adı; bulunamazsa "belge". */
    private fun dosyaAdi(u: Uri): String = try {
        // A null cursor, an empty cursor, a null name or any exception all give "belge".
        contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (_: Exception) { null } ?: "belge"

    /** Talep gönder. [ek] varsa belgeyi çok parçalı olarak yükler, yoksa SahaApi.yaz ile gönderir. */
    private fun gonder(p: MutableMap<String, String>, ek: Uri?) {
        // The refresh indicator marks the request in progress, and the finally block always turns
        // it off.
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r: JSONObject? = if (ek == null) {
                    SahaApi.yaz(this@IzinActivity, "izin_talep", p)
                } else {
                    // The whole file is read into memory on the IO dispatcher; a null stream
                    // becomes an ApiHata shown to the user.
                    val veri = withContext(Dispatchers.IO) {
                        contentResolver.openInputStream(ek)?.use { it.readBytes() }
                    } ?: throw ApiHata("Belge okunamadı")
                    // The limit is 15 × 1024 × 1024 = 15,728,640 bytes, and it is checked after
                    // the full read.
                    if (veri.size > 15 * 1024 * 1024) throw ApiHata("Belge 15 MB'tan büyük.")
                    // Only the attachment path adds a uuid field to the request.
                    p["uuid"] = SahaApi.uuid()
                    // An unknown MIME type is sent as a generic binary type.
                    val tip = contentResolver.getType(ek) ?: "application/octet-stream"
                    Api.cokParcali("izin_talep", p, "dosya", dosyaAdi(ek), tip, veri)
                }
                // A blank server message becomes a default success text. A null result, which only
                // SahaApi.yaz can give here, shows the offline-saved text.
                mesaj(r?.s("mesaj")?.ifBlank { "İzin talebiniz iletildi." }
                    ?: "İnternet yok: izin talebiniz kaydedildi, bağlantı gelince gönderilecek.")
                // Reloads the list so the new request appears.
                yukle()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                when {
                    // No message is shown when sahaOturumBitti matches the error.
                    sahaOturumBitti(e) -> {}
                    // A temporary failure with a document asks the user to retry later. Without a
                    // document it falls to the general error text.
                    SahaApi.gecici(e) && ek != null ->
                        mesaj("İnternet yok: belgeli talep gönderilemedi, bağlantı gelince tekrar deneyin.")
                    else -> mesaj(e.hataMetni())
                }
            } finally { b.yenile.isRefreshing = false }
        }
    }
}
