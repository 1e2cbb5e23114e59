/*
 * Reads the whole content URI into memory; returns null if no stream opens.
 */
package com.telbelia.mobil

import android.net.Uri

internal suspend fun ServisActivity.belgeVeriOku(u: Uri): ByteArray? =
    contentResolver.openInputStream(u)?.use { it.readBytes() }
