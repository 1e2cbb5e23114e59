/*
 * Shows the user's material and clothing requests as cards, opens a detail dialog for each one,
 * and lets the user build and send a new request. goster takes the server response from getir,
 * keeps its "secenekler" object and rebuilds the list. form reads that stored object, so the form
 * can only open after a response has been shown. form gathers choices and items into local
 * variables and a live JSONArray, checks them when the send button is pressed, then passes a
 * string map to gonder, which posts it and reloads the list. Intent extras can open the form, or a
 * given request's detail, once on arrival.
 */
package com.telbelia.mobil.saha

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.ayirici
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.renk
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Malzeme/kıyafet talepleri: liste, talep detayı (kalemler ve onay zinciri) ve
 * yeni talep formu. Form seçenekleri (projeler, ürünler, amaçlar…) sunucunun
 * liste yanıtıyla gelir; açıklama zorunlu amaçlar da oradan okunur.
 */
class TaleplerimActivity : SahaListeActivity() {

    override val baslik = "Taleplerim"
    override val bosMetin =
        "Henüz talebiniz yok. “Yeni talep” ile malzeme ya da kıyafet isteyebilirsiniz."
    override val onbellekAnahtari = "talepler"

    /**
     * Holds the option object from the last response; it stays null until goster runs, and form
     * refuses to open while it is null.
     */
    private var secenekler: JSONObject? = null

    override suspend fun getir() = Api.get("taleplerim")

    override fun goster(r: JSONObject) {
        secenekler = r.optJSONObject("secenekler")
        val talepler = r.optJSONArray("talepler")?.nesneler().orEmpty()
        // Counts requests whose status is one of three open codes; with no requests the summary is
        // blank rather than "Açık talep: 0".
        b.ozet.text = if (talepler.isEmpty()) "" else
            "Açık talep: " + talepler.count {
                it.s("durum") in setOf("onay", "depoda", "kismi")
            }
        // The list is rebuilt from scratch on every call, and the new-request button is always
        // placed first.
        b.liste.removeAllViews()
        b.liste.addView(dugmeSatiri(
            kucukDugme("Yeni talep", birincil = true) { form() }
        ))
        for (t in talepler) b.liste.addView(kart(t))
        bos(talepler.isEmpty())
        // Yeni talep istenerek açıldıysa formu yalnız bir kez otomatik aç.
        val yeniIste = intent.getBooleanExtra(YENI, false)
        // Requires secenekler, otherwise form would only show the loading message; the flag stops
        // the form reopening each time goster runs again, for example after the reload in gonder.
        if (secenekler != null && yeniIste && !formAcildi) {
            formAcildi = true
            form()
        }
        // A positive "id" extra opens that request's detail once, and only if the request is in
        // this response; if it is not found, detayAcildi stays false so a later response can still
        // open it.
        val hedefId = intent.getIntExtra("id", 0)
        if (hedefId > 0 && !detayAcildi) {
            talepler.find { it.optInt("id") == hedefId }?.let {
                detayAcildi = true
                detay(it)
            }
        }
    }

    /**
     * Per-instance flags for the one-time automatic opens done in goster.
     */
    private var formAcildi = false
    private var detayAcildi = false

    private fun kart(t: JSONObject): View = beyazKart(8).apply {
        addView(yazi("${t.s("no")}  ·  " +
                if (t.s("tur") == "zimmet") "Zimmet talebi" else "Malzeme talebi",
                15f, SAHA_LACIVERT, true))
        addView(TextView(context).apply {
            // The badge text is the status name plus a suffix for "acil" or "cok_acil"; any other
            // urgency code adds nothing.
            rozet(
                t.s("durum_ad") +
                    when (t.s("aciliyet")) {
                        "acil" -> " · acil"; "cok_acil" -> " · çok acil"; else -> ""
                    },
                renk(t.s("renk")),
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 6.dp }
        })
        // Blank parts are dropped, so a missing purpose or project leaves no dangling separator.
        val ozetSatir = listOf(t.s("amac"), t.s("proje_ad"))
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        addView(yazi(ozetSatir, 13f, SAHA_GRI, ust = 6))
        val kalemler = t.optJSONArray("kalemler")?.nesneler().orEmpty()
        if (kalemler.isNotEmpty()) {
            // Each item renders like "• Eldiven × 2 çift (L)", with the size in parentheses only
            // when it is present.
            addView(yazi(kalemler.joinToString("\n") { k ->
                "• ${k.s("ad")} × ${k.s("miktar")} " +
                        k.s("birim") +
                        if (k.s("beden").isNotBlank())
                            " (${k.s("beden")})" else ""
            }, 13f, SAHA_LACIVERT, ust = 4))
        }
        addView(yazi(t.s("olusturma").trTarih(), 12f, SAHA_GRI, ust = 4))
        setOnClickListener { detay(t) }
    }

    /** Talebin durumunu, kalemlerini ve onay zincirini gösterir. */
    private fun detay(t: JSONObject) {
        val ad = StringBuilder()
        ad.append("Durum: ").append(t.s("durum_ad")).append('\n')
        if (t.s("aciklama").isNotBlank())
            ad.append("Açıklama: ").append(t.s("aciklama")).append('\n')
        if (t.s("ihtiyac_tarihi").isNotBlank())
            ad.append("İhtiyaç tarihi: ").append(t.s("ihtiyac_tarihi").trTarih())
                .append('\n')
        ad.append("\nKalemler\n")
        for (k in t.optJSONArray("kalemler")?.nesneler().orEmpty()) {
            ad.append("• ").append(k.s("ad")).append(" × ")
                .append(k.s("miktar")).append(' ').append(k.s("birim"))
                .append(if (k.s("beden").isNotBlank()) " (${k.s("beden")})" else "")
                .append(if (k.optDouble("teslim", 0.0) > 0)
                    "  — teslim: ${k.s("teslim")}" else "")
                .append('\n')
        }
        val onaylar = t.optJSONArray("onaylar")?.nesneler().orEmpty()
        if (onaylar.isNotEmpty()) {
            ad.append("\nOnaylar\n")
            for (o in onaylar) {
                // Each approval step becomes one line with its order, role, optional person,
                // decision (unknown codes read as waiting) and optional date, with any note on an
                // indented line below it.
                ad.append(o.optInt("sira")).append(". ").append(o.s("rol"))
                    .append(if (o.s("kisi").isNotBlank()) " — ${o.s("kisi")}" else "")
                    .append(": ")
                    .append(when (o.s("karar")) {
                        "onay" -> "✓ onaylandı"; "red" -> "✕ reddedildi"
                        "atlandi" -> "atlandı"; else -> "bekliyor"
                    })
                    .append(if (o.s("tarih").isNotBlank())
                        " (${o.s("tarih").trTarih()})" else "")
                    .append(if (o.s("not").isNotBlank())
                        "\n   ${o.s("not")}" else "")
                    .append('\n')
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(t.s("no"))
            .setMessage(ad.toString().trim())
            .setPositiveButton("Kapat", null)
            .show()
    }

    // ---- Yeni talep formu -----------------------------------------------------
    private fun form() {
        // Without options from the server the form does not open; the function returns after
        // showing the message.
        val sc = secenekler ?: return mesaj("Seçenekler yükleniyor, birazdan tekrar deneyin.")
        val amaclar = sc.optJSONArray("amaclar")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        }.orEmpty()
        // Purposes listed here make the description mandatory when the request is sent.
        val aciklamaZorunlu = sc.optJSONArray("aciklama_zorunlu")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toSet()
        }.orEmpty()
        val projeler = sc.optJSONArray("projeler")?.nesneler().orEmpty()
        val urunler = sc.optJSONArray("urunler")?.nesneler().orEmpty()

        // Seçimler lambda'lardan güncellenir; `kalemler` eklenen/kaldırılan
        // kalemlerin canlı listesidir.
        val kalemler = JSONArray()
        var projeId = 0
        var amac = ""
        val p = 20.dp

        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, 8.dp, p, 8.dp)
        }
        val kim = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
        // When the server sends no "kim" options, two defaults are used, so the group always has
        // buttons and its first one is checked.
        val kimSecenekleri = (sc.optJSONArray("kim")?.nesneler()).orEmpty().ifEmpty {
            listOf(JSONObject().put("kod", "kendim").put("ad", "Kendim için (zimmet)"),
                   JSONObject().put("kod", "proje").put("ad", "Proje / saha geneli"))
        }
        kimSecenekleri.forEachIndexed { i, k ->
            kim.addView(RadioButton(this).apply {
                // IDs 1000+i here and 2000+i for urgency keep the two groups' buttons apart, so
                // checkedRadioButtonId finds the right button; the tag carries the code sent to
                // the server.
                id = 1000 + i; text = k.s("ad"); tag = k.s("kod")
                isChecked = i == 0
            })
        }
        kutu.addView(yazi("Kimin için?", 13f, SAHA_GRI, kalin = true))
        kutu.addView(kim)

        val projeSec = kucukDugme(
            if (projeler.size == 1) projeler[0].s("ad")
            else "Proje seç" + if (sc.optBoolean("proje_zorunlu")) " *" else " (isteğe bağlı)",
            false) {}.apply {
            // With exactly one project, that project is preselected and its name is shown, so the
            // send check never asks for a project.
            if (projeler.size == 1) projeId = projeler[0].optInt("id")
            setOnClickListener {
                secenekSec("Proje", projeler.map { it.s("ad") }) { i ->
                    projeId = projeler[i].optInt("id")
                    text = projeler[i].s("ad")
                }
            }
        }
        // The project button is hidden when there are no projects, so projeId stays 0 and no
        // proje_id is sent.
        if (projeler.isNotEmpty()) kutu.addView(projeSec, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 44.dp).apply { topMargin = 8.dp })

        val amacSec = kucukDugme("Talep amacı seç *", false) {}.apply {
            setOnClickListener {
                secenekSec("Talep amacı", amaclar) { i -> amac = amaclar[i]; text = amac }
            }
        }
        kutu.addView(amacSec, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 44.dp).apply { topMargin = 8.dp })

        val acil = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        (sc.optJSONArray("aciliyet")?.nesneler()).orEmpty().forEachIndexed { i, a ->
            acil.addView(RadioButton(this).apply {
                id = 2000 + i; text = a.s("ad"); tag = a.s("kod")
                isChecked = i == 0
            })
        }
        // The urgency section appears only when the server sends levels; otherwise the request is
        // sent with "normal".
        if (acil.childCount > 0) {
            kutu.addView(yazi("Aciliyet", 13f, SAHA_GRI, kalin = true, ust = 10))
            kutu.addView(acil)
        }

        val (acK, acE) = girisAlani("Açıklama", satir = 2)
        acE.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        kutu.addView(acK)
        kutu.addView(ayirici())
        kutu.addView(yazi("Malzemeler *", 13f, SAHA_GRI, kalin = true))
        val kalemListesi = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        kutu.addView(kalemListesi)
        fun kalemCiz() {
            kalemListesi.removeAllViews()
            // Tapping a line removes its item by index, then redraws, so the indexes of the
            // remaining lines match the array again.
            for (i in 0 until kalemler.length()) {
                val k = kalemler.getJSONObject(i)
                kalemListesi.addView(yazi(
                    "• ${k.s("_ad")} × ${k.s("miktar")}" +
                            (if (k.s("beden").isNotBlank())
                                " (${k.s("beden")})" else "") + "   ✕",
                    14f, SAHA_LACIVERT, ust = 4
                ).apply { setOnClickListener { kalemler.remove(i); kalemCiz() } })
            }
        }

        kutu.addView(dugmeSatiri(
            kucukDugme("Listeden ekle", false) {
                if (urunler.isEmpty()) { mesaj("Malzeme listesi yok; “Listede yok” ile yazın."); return@kucukDugme }
                secenekSec("Malzeme", urunler.map {
                    it.s("ad") +
                            if (it.s("kategori").isNotBlank())
                                " · " + it.s("kategori") else ""
                }) { i ->
                    val u = urunler[i]
                    // Listed products carry stok_id; the third callback value is ignored because
                    // the name field is hidden for known products.
                    kalemSor(u.s("ad"), u.optBoolean("beden_var"),
                             u.s("birim")) { m, bd, _ ->
                        kalemler.put(JSONObject().put("stok_id", u.optInt("id"))
                            .put("miktar", m).put("beden", bd).put("_ad", u.s("ad")))
                        kalemCiz()
                    }
                }
            },
            kucukDugme("Listede yok", false) {
                // Free-text items always offer a size field and use the unit "Adet"; they are
                // dropped without a message when the name is blank.
                kalemSor("", beden = true, birim = "Adet") { m, bd, ad ->
                    if (ad.isNotBlank()) {
                        // "_ad" is a display-only label read by kalemCiz and stripped before
                        // sending.
                        kalemler.put(JSONObject().put("ad", ad).put("miktar", m)
                            .put("beden", bd).put("birim", "Adet").put("_ad", ad))
                        kalemCiz()
                    }
                }
            },
        ))

        val d = MaterialAlertDialogBuilder(this)
            .setTitle("Yeni talep")
            .setView(ScrollView(this).apply { addView(kutu) })
            .setPositiveButton("Gönder", null)
            .setNegativeButton("Vazgeç", null)
            .show()
        // Replacing the positive button's listener after show keeps the dialog open when a check
        // fails; it is dismissed only on success.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val aciklama = acE.text?.toString()?.trim().orEmpty()
            // Falls back to "kendim" when no button is checked.
            val kimKod = kim.findViewById<RadioButton>(kim.checkedRadioButtonId)
                ?.tag?.toString() ?: "kendim"
            // Checks run in order and only the first failure is reported; a project is demanded
            // only when more than one exists, since a single project is already preselected.
            when {
                amac.isEmpty() -> mesaj("Talep amacını seçin.")
                amac in aciklamaZorunlu && aciklama.isEmpty() ->
                    mesaj("“$amac” için açıklama yazın.")
                kalemler.length() == 0 -> mesaj("En az bir malzeme ekleyin.")
                (kimKod == "proje" || sc.optBoolean("proje_zorunlu")) && projeId == 0 &&
                        projeler.size > 1 -> mesaj("Projeyi seçin.")
                else -> {
                    val k = JSONArray()
                    for (i in 0 until kalemler.length()) {
                        // Each item is copied through its JSON text, so removing "_ad" leaves the
                        // live list untouched.
                        val o = JSONObject(kalemler.getJSONObject(i).toString())
                        o.remove("_ad")
                        k.put(o)
                    }
                    // The items travel as one JSON string field, e.g.
                    // [{"stok_id":5,"miktar":"2","beden":""}].
                    val istek = mutableMapOf("kim" to kimKod, "amac" to amac, "aciklama" to aciklama,
                        "kalemler" to k.toString(),
                        "aciliyet" to (acil.findViewById<RadioButton>(acil.checkedRadioButtonId)
                            ?.tag?.toString() ?: "normal"))
                    if (projeId > 0) istek["proje_id"] = projeId.toString()
                    d.dismiss()
                    gonder(istek)
                }
            }
        }
    }

    /**
     * Asks for a quantity and an optional size, plus a name when ad is empty, and passes quantity,
     * size and name to sonuc as strings.
     */
    private fun kalemSor(ad: String, beden: Boolean, birim: String, sonuc: (String, String, String) -> Unit) {
        val k = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 8.dp, 20.dp, 0)
        }
        val (adK, adE) = girisAlani("Malzeme adı")
        // The name field is added only for unlisted items; for listed ones its empty text gives ""
        // as the third value.
        if (ad.isEmpty()) k.addView(adK)
        val (mK, mE) = girisAlani("Miktar ($birim)", "1", sayisal = true); k.addView(mK)
        val (bK, bE) = girisAlani("Beden (isteğe bağlı)")
        if (beden) k.addView(bK)
        MaterialAlertDialogBuilder(this)
            .setTitle(if (ad.isEmpty()) "Listede olmayan malzeme" else ad)
            .setView(k)
            .setPositiveButton("Ekle") { _, _ ->
                val m = mE.text?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 1.0
                // For zero or a negative amount a message is shown and sonuc is not called, so no
                // item is added.
                if (m <= 0) { mesaj("Miktar geçersiz."); return@setPositiveButton }
                // Whole quantities lose the decimal part, so 2.0 becomes "2" while 2.5 stays
                // "2.5"; the size is cut to 20 characters and the name to 150.
                sonuc(
                    if (m % 1.0 == 0.0) m.toLong().toString() else m.toString(),
                    bE.text?.toString()?.trim().orEmpty().take(20),
                    adE.text?.toString()?.trim().orEmpty().take(150),
                )
            }
            .setNegativeButton("Vazgeç", null).show()
    }

    private fun gonder(p: Map<String, String>) {
        // The refresh indicator is shown during the send and always cleared in finally.
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            // Cancellation is rethrown so the coroutine stops normally; other errors are shown
            // unless sahaOturumBitti returns true.
            try {
                val sonuc = SahaApi.yaz(this@TaleplerimActivity, "talep_ac", p)
                // A null result is reported as saved and waiting for a connection; otherwise the
                // server's message is shown, or a default one if it is blank.
                mesaj(if (sonuc == null)
                    "İnternet yok: talebiniz kaydedildi, bağlantı gelince gönderilecek."
                else sonuc.s("mesaj").ifBlank { "Talebiniz oluşturuldu." })
                // Reloads the list so the new request appears.
                yukle()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (!sahaOturumBitti(e)) mesaj(hataMetni(e)) }
            finally { b.yenile.isRefreshing = false }
        }
    }

    /**
     * Key of the boolean extra that makes goster open the form automatically.
     */
    companion object { const val YENI = "yeni_talep" }
}
