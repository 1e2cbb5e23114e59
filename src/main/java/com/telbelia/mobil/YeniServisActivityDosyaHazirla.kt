package com.telbelia.mobil

import android.net.Uri
import java.io.File

/** Seçilen görüntüyü Foto yardımcısıyla dosya olarak hazırlar. */
internal fun dosyaHazirla(a: YeniServisActivity, u: Uri): File = Foto.hazirla(a, u)
