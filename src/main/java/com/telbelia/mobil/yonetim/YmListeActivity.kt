/*
 * Shows one of four read-only lists chosen by the "kod" intent extra: compliance items ending
 * within a chosen window, risky customers, the user's trainings, or monthly targets. ciz clears
 * b.liste and dispatches on kod. Each branch fetches one Api endpoint, writes a summary into
 * b.ozet and appends rows or cards to b.liste. The compliance window (gun) and the selected month
 * (ay) are the only state kept between loads, and changing either one calls yukle.
 */
package com.telbelia.mobil.yonetim

import android.graphics.Color
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.ilerlemeCubugu
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.util.Calendar
import java.util.Locale

/** Hedeflerim, uyum takvimi, eğitimlerim, müşteri riski (salt okunur). */
class YmListeActivity : YmTemel() {
    /**
     * Any other or missing kod gets "Hedeflerim", which matches the else branch in ciz.
     */
    override val baslik get() = when (intent.getStringExtra("kod")) {
        "ym_uyum" -> "Uyum takvimi"; "ym_egitimlerim" -> "Eğitimlerim"
        "ym_musteri" -> "Müşteri riski"; else -> "Hedeflerim"
    }
    /**
     * A missing extra becomes an empty string, and ciz then routes it to hedef.
     */
    private val kod by lazy { intent.getStringExtra("kod") ?: "" }
    /**
     * Sent as the "gun" query parameter. Its starting value matches the first segment option.
     */
    private var gun = "30"
    /**
     * While empty, hedef omits the "ay" parameter. After a load it holds the month string the
     * server returned.
     */
    private var ay = ""

    override fun kur() {
        // On a segment pick, gun is stored, kur runs again and the data is reloaded.
        if (kod == "ym_uyum") segment(listOf("30" to "30 gün", "60" to "60 gün", "90" to "90 gün"), gun) { gun = it; kur(); yukle() }
    }
    override suspend fun ciz() {
        // The list is cleared first so that a reload replaces rows instead of adding more.
        b.liste.removeAllViews()
        when (kod) {
            "ym_uyum" -> uyum(); "ym_musteri" -> musteri(); "ym_egitimlerim" -> egitim(); else -> hedef()
        }
    }

    private suspend fun uyum() {
        val d = Api.get("ym_uyum_yaklasan", mapOf("gun" to gun))
        val k = nesneler(d.optJSONArray("kalemler"))
        // Items whose kalan is negative count as overdue.
        b.ozet.text = "${k.count { it.optInt("kalan") < 0 }} süresi geçmiş · ${k.size} kalem"
        for (x in k) {
            val g = x.optInt("kalan")
            val r = renk(x.s("renk"), YM_TURUNCU)
            // For example, kalan -3 gives "3 gün geçti", 0 gives "Bugün" and 5 gives "5 gün".
            val gdeg = when { g < 0 -> "${-g} gün geçti"; g == 0 -> "Bugün"; else -> "$g gün" }
            val rt = mutableListOf(gdeg to r, ("Bitiş: " + ymTarih(x.s("bitis"))) to YM_GRI)
            if (x.s("sorumlu").isNotBlank()) rt.add(x.s("sorumlu") to Color.parseColor("#4F46E5"))
            if (x.optBoolean("salt_okunur")) rt.add("Belge takibi" to Color.parseColor("#94A3B8"))
            // The subtitle joins only the non-blank tur and ilgili values, so if both are blank it
            // is empty.
            b.liste.addView(satir(x.s("ad"), listOf(x.s("tur"), x.s("ilgili")).filter { it.isNotBlank() }.joinToString(" · "), r, rt))
        }
        // The footer note appears only when at least one item is listed.
        if (k.isEmpty()) bos("$gun gün içinde biten kalem yok.") else b.liste.addView(yazi("Yenileme ve belge yükleme web panelindeki Uyum takviminden.", 12f, YM_GRI, false, 10))
    }

    private suspend fun musteri() {
        val d = Api.get("ym_riskli_musteriler", mapOf("limit" to "100"))
        val mus = nesneler(d.optJSONArray("musteriler"))
        // A score of 60 or more counts as high risk.
        b.ozet.text = "${mus.count { it.optDouble("skor") >= 60 }} yüksek riskli · ${mus.size} müşteri"
        for (m in mus) {
            val r = renk(m.s("renk"))
            val sin = nesneler(m.optJSONArray("sinyaller"))
            // The chips show the rounded score, then at most three signals with positive points.
            // For example, 72.5 rounds to 73.
            b.liste.addView(satir(m.s("unvan"), "Skor ${Math.round(m.optDouble("skor"))} / 100 · ${m.s("seviye")}",
                r, listOf("Skor ${Math.round(m.optDouble("skor"))}" to r) +
                    sin.filter { it.optDouble("puan") > 0 }.take(3).map { it.s("ad") to Color.parseColor("#DB2777") }) {
                // Tapping a row opens a dialog that lists every signal, including zero-point ones.
                // An empty list shows "Sinyal yok."
                MaterialAlertDialogBuilder(this).setTitle(m.s("unvan") + " · " + Math.round(m.optDouble("skor")))
                    .setMessage(sin.joinToString("\n\n") { it.s("ad") + " — " + ymSayi(it.optDouble("puan")) + " puan" +
                        if (it.s("aciklama").isNotBlank()) "\n" + it.s("aciklama") else "" }.ifBlank { "Sinyal yok." })
                    .setPositiveButton("Tamam", null).show()
            })
        }
        if (mus.isEmpty()) bos("Riskli müşteri yok.")
    }

    private suspend fun egitim() {
        val d = Api.get("ym_egitimlerim")
        // Only an explicit false stops here. If the key is missing, the trainings are still drawn.
        if (d.has("personel_kart") && !d.optBoolean("personel_kart")) {
            bos("Kullanıcınıza bağlı personel kartı yok; eğitimler personel kartı üzerinden izlenir. İK biriminize başvurun.")
            return
        }
        val eg = nesneler(d.optJSONArray("egitimler"))
        b.ozet.text = "${eg.count { it.optBoolean("yaklasan") }} yaklaşan · ${eg.size} eğitim"
        // Trainings go into two sections in fixed order, upcoming first, and an empty section is
        // skipped.
        for ((bas, ek) in listOf("Yaklaşan" to eg.filter { it.optBoolean("yaklasan") }, "Geçmiş" to eg.filter { !it.optBoolean("yaklasan") })) {
            if (ek.isEmpty()) continue
            b.liste.addView(bolumBaslik(bas))
            for (e in ek) {
                // Upcoming takes precedence and is teal. Otherwise "tamamlandi" is green and
                // anything else is gray.
                val egitimRenk = if (e.optBoolean("yaklasan")) Color.parseColor("#0D9488") else if (e.s("durum") == "tamamlandi") YM_YESIL else YM_GRI
                val rt = mutableListOf(e.s("durum_ad") to egitimRenk)
                if (e.s("tur").isNotBlank()) rt.add(e.s("tur") to YM_GRI)
                // This field is tri-state: absent or null adds no chip, true adds attended and
                // false adds not attended. The same holds for basarili below.
                if (e.has("katildi") && !e.isNull("katildi")) rt.add(if (e.optBoolean("katildi")) ("Katıldınız" to YM_YESIL) else ("Katılmadınız" to YM_KIRMIZI))
                if (e.has("basarili") && !e.isNull("basarili")) rt.add(if (e.optBoolean("basarili")) ("Başarılı" to YM_YESIL) else ("Başarısız" to YM_KIRMIZI))
                if (e.s("gecerlilik").isNotBlank()) rt.add(("Geçerlilik: " + e.s("gecerlilik")) to YM_MOR)
                if (e.s("sertifika_no").isNotBlank()) rt.add(("Sertifika " + e.s("sertifika_no")) to Color.parseColor("#4F46E5"))
                // The duration is tested as a string for blankness and then read as a number.
                b.liste.addView(satir(e.s("baslik"),
                    listOf(e.s("tarih"), if (e.s("sure_saat").isNotBlank()) ymSayi(e.optDouble("sure_saat")) + " saat" else "",
                        e.s("yer"), if (e.s("egitmen").isNotBlank()) "Eğitmen: " + e.s("egitmen") else "")
                        .filter { it.isNotBlank() }.joinToString(" · "), egitimRenk, rt))
            }
        }
        if (eg.isEmpty()) bos("Kayıtlı eğitiminiz yok.")
    }

    private suspend fun hedef() {
        // The first load sends no month, so the server picks one.
        val d = Api.get("ym_hedeflerim", if (ay.isNotBlank()) mapOf("ay" to ay) else emptyMap())
        // The server's month is kept so the arrow buttons step from it.
        ay = d.s("ay")
        b.ozet.text = "${d.s("kullanici")} · ${d.s("ay_ad")}"

        // For example, 80 is lime, 60 is orange, 40 is red, and a missing point value is slate.
        fun puanRenk(p: Double?): Int = when {
            p == null -> Color.parseColor("#94A3B8")
            p >= 90.0 -> YM_YESIL
            p >= 75.0 -> Color.parseColor("#65A30D")
            p >= 50.0 -> YM_TURUNCU
            else -> YM_KIRMIZI
        }
        // Ay sekmeleri (önceki / sonraki)
        val parca = ay.split("-")
        // If ay cannot be parsed, the code falls back to 2026 and month 1.
        val yil = parca.getOrNull(0)?.toIntOrNull() ?: 2026
        val ayn = parca.getOrNull(1)?.toIntOrNull() ?: 1
        // Calendar rolls month overflow into the year. From "2025-12", kay(1) sets month index 12
        // and gives "2026-01", and from "2026-01", kay(-1) gives "2025-12".
        fun kay(kac: Int): String = Calendar.getInstance().run {
            clear(); set(yil, ayn - 1 + kac, 1)
            String.format(Locale.US, "%04d-%02d", get(Calendar.YEAR), get(Calendar.MONTH) + 1)
        }
        // Sonraki ay yalnızca bu aydan ileri değilse açılır
        val ileri = kay(1) <= ymBugun().take(7)
        // The next button is disabled and its handler also checks ileri.
        b.liste.addView(dugmeSatiri(
            kucukDugme("‹ Önceki ay", false) { ay = kay(-1); yukle() },
            kucukDugme("Sonraki ay ›", false) { if (ileri) { ay = kay(1); yukle() } }.apply { isEnabled = ileri }
        ))

        val pk = beyazKart(8)
        // A null puan shows a dash and the slate colour.
        val puan = if (d.isNull("puan")) null else d.optDouble("puan")
        pk.addView(yazi("Aylık puan", 12f, YM_GRI, true))
        pk.addView(yazi(puan?.let { ymSayi(it) + " / 100" } ?: "—", 28f, puanRenk(puan), true))
        val tr = d.optJSONObject("trend")
        // The trend line appears only when there is more than one entry. Each key is labelled by
        // its last two characters.
        if (tr != null && tr.length() > 1) {
            val anahtarlar = tr.keys().asSequence().toList()
            pk.addView(yazi("Son aylar: " + anahtarlar.joinToString("  ·  ") { it.takeLast(2) + ": " + (if (tr.isNull(it)) "—" else ymSayi(tr.optDouble(it))) }, 12f, YM_GRI, false, 6))
        }
        b.liste.addView(pk)

        val hedefler = nesneler(d.optJSONArray("hedefler"))
        for (h in hedefler) {
            val p = if (h.isNull("puan")) null else h.optDouble("puan")
            val ger = if (h.isNull("gerceklesen")) null else h.optDouble("gerceklesen")
            val hed = h.optDouble("hedef")
            // For example, a target of 200 with 150 achieved gives 75. With "dusuk", a target of 5
            // with 10 achieved gives 50, and an achieved value of 0 is floored to 0.0001, so the
            // result caps at 100. Missing data or a zero target gives 0.
            val oran = if (ger == null || hed == 0.0) 0 else {
                val o = if (h.s("yon") == "dusuk") hed / maxOf(ger, 0.0001) else ger / hed
                minOf(100, Math.round(100 * o).toInt())
            }
            val k = beyazKart(8)
            k.addView(yazi(h.s("ad"), 15f, YM_LACIVERT, true))
            k.addView(yazi(
                h.s("kapsam") + " · ağırlık " + h.optInt("agirlik") +
                    (if (h.optBoolean("otomatik")) " · otomatik" else "") +
                    " · " + if (h.s("yon") == "dusuk") "düşük olması iyi" else "yüksek olması iyi",
                12f, YM_GRI, false, 2))
            // The bar length comes from oran, but its colour comes from the target's point value.
            k.addView(ilerlemeCubugu(oran, puanRenk(p)))
            k.addView(yazi(
                "Hedef: " + ymSayi(hed) + " " + h.s("birim") +
                    (if (ger != null) " · gerçekleşen: " + ymSayi(ger) + " " + h.s("birim") else " · veri yok") +
                    (if (p != null) " · " + ymSayi(p) + " puan" else ""),
                12.5f, YM_LACIVERT, false, 6))
            b.liste.addView(k)
        }
        // An empty target list shows a message after the month card, which is still drawn.
        if (hedefler.isEmpty()) bos("Bu ay için tanımlı hedefiniz yok.")
    }
}
