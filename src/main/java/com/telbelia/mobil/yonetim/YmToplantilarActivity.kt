package com.telbelia.mobil.yonetim

import android.content.Intent
import android.graphics.Color
import com.telbelia.mobil.Api
import com.telbelia.mobil.s

/**
 * Toplantılarım — API `ym_toplantilar`.
 * tip: yaklasan | gecmis.
 */
class YmToplantilarActivity : YmTemel() {
    override val baslik = "Toplantılarım"
    /**
     * Filter sent as the "tip" query parameter; it starts on upcoming meetings and only the
     * segment callback changes it.
     */
    private var tip = "yaklasan"

    override fun kur() {
        segment(listOf("yaklasan" to "Yaklaşan", "gecmis" to "Geçmiş"), tip) {
            // The new value is stored first so both the rebuilt segment and the reload use it.
            tip = it; kur(); yukle()
        }
    }

    override suspend fun ciz() {
        val j = Api.get("ym_toplantilar", mapOf("tip" to tip))
        val l = j.optJSONArray("toplantilar").nesneler()
        // Old rows are removed only after the request returns, so a request that throws leaves the
        // previous list shown.
        b.liste.removeAllViews()
        b.ozet.text = "${l.size} toplantı"
        l.forEach { t ->
            val rz = mutableListOf<Pair<String, Int>>()
            if (t.s("durum") == "planli") {
                val g = ymGunFark(t.s("baslangic"))
                if (g != null && g == 0) rz += "Bugün" to YM_TURUNCU // yalnız bugün başlayan planlı toplantıda
            }
            if (t.s("durum") != "planli")
                rz += t.s("durum_ad") to (if (t.s("durum") == "iptal") YM_GRI else YM_YESIL)
            // The reply tag is looked up in YANIT by "yanit" and added only for planned meetings;
            // a value not in the map adds nothing.
            YANIT[t.s("yanit")]?.let { if (t.s("durum") == "planli") rz += it }
            // Minutes tag appears only when "tutanak" is true: green if read, red if not.
            if (t.optBoolean("tutanak")) rz += (if (t.optBoolean("tutanak_okundu")) "Tutanak okundu" to YM_YESIL else "Tutanak okunmadı" to YM_KIRMIZI)
            if (t.s("link").isNotBlank()) rz += "Çevrim içi" to Color.parseColor("#4F46E5")
            b.liste.addView(satir(t.s("konu"),
                listOf(t.s("zaman"), t.s("yer")).filter { it.isNotBlank() }.joinToString(" · "),
                if (t.s("durum") == "iptal") YM_GRI else Color.parseColor("#0891B2"), rz) {
                startActivity(Intent(this, YmToplantiActivity::class.java).putExtra("id", t.optInt("id")))
            })
        }
        // With no meetings, the summary reads "0 toplantı" and the empty message matches the
        // selected filter.
        if (l.isEmpty()) bos(if (tip == "gecmis") "Geçmiş toplantı yok." else "Yaklaşan toplantınız yok.")
    }
}
