package com.telbelia.mobil

import android.net.Uri
import java.io.File

/** Seçilen görüntüyü Foto yardımcısıyla dosya olarak hazırlar. */
private fun YeniServisActivity.dosyaHazirla(u: Uri): File = Foto.hazirla(this, u)
