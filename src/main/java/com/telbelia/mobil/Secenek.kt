package com.telbelia.mobil

import java.util.Locale

import org.json.JSONObject

object Secenek {

    fun var_(x: JSONObject?): Boolean {
        // False for a null object or an empty or missing "tanim" list.
        return (x?.optJSONObject("sec")?.optJSONArray("tanim")?.length() ?: 0) > 0
    }

    // Parses "key: value · key: value" into a map with lowercased keys.
    fun coz(an: String): Map<String, String> {
        return an.split(" · ").mapNotNull { s ->
            val i = s.indexOf(':')
            // Parts with no colon, or starting with one, are dropped; a repeated key keeps its
            // last value.
            if (i <= 0) null else s.substring(0, i).trim().lowercase(Locale("tr")) to s.substring(i + 1).trim()
        }.toMap()
    }

    fun fiyat(x: JSONObject, an: String, taban: Double): Double {
        val t = x.optJSONObject("sec")?.optJSONArray("tanim") ?: return taban
        val m = coz(an)
        var f = 0.0
        var sabit: Double? = null
        for (i in 0 until t.length()) {
            val o = t.getJSONObject(i)
            val v = m[s(o, "ad").lowercase(Locale("tr"))] ?: continue
            val d = o.optJSONArray("degerler") ?: continue
            for (j in 0 until d.length()) {
                val dd = d.getJSONObject(j)
                if (!s(dd, "ad").equals(v, true)) continue
                // A "sabit" value replaces the price, and the last one wins; other values add
                // "fark".
                if (dd.optBoolean("sabit")) sabit = dd.optDouble("fark") else f += dd.optDouble("fark")
            }
        }
        // For example, taban 100 with fark 5 and 10 gives 115.
        return sabit ?: (taban + f)
    }

    fun stok(x: JSONObject, an: String): String {
        // A missing stock entry reads as "0".
        return x.optJSONObject("sec")?.optJSONObject("stok")?.optString(an, "0") ?: "0"
    }

    fun ad(ad: String, an: String): String {
        return if (an.isBlank()) ad else "$ad ($an)"
    }
}
