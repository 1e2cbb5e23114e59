/*
 * Prepares a File from an image Uri through Foto.hazirla, using this activity.
 */
package com.telbelia.mobil.saha

import android.net.Uri
import com.telbelia.mobil.Foto
import java.io.File

internal suspend fun DevriyeActivity.fotoHazirla(u: Uri): File = Foto.hazirla(this, u)
