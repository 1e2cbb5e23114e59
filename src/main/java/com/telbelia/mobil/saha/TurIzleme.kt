package com.telbelia.mobil.saha

import java.io.IOException

/** Tur izini sunucuyla eşler. */
object TurIzleme {
    /** Bekleyen tur izini gönderir; ağ yoksa iz tamponda kalır ve hata yutulur. */
    fun sunucuylaEsle() {
        try { TurKonumServisi.tamponuGonder() } catch (_: IOException) {}
    }
}
