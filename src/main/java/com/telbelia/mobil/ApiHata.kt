package com.telbelia.mobil

import org.json.JSONObject

/** Sunucudan gelen yanıtın başarısız olduğunu anlatan hata. [kod] yanıtın durum kodu,
 *  [veri] sunucunun hataya eşlik eden ek bilgisidir. */
class ApiHata(mesaj: String, val kod: Int = 0, val veri: JSONObject? = null) : Exception(mesaj)
