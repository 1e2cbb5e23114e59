/*
 * Reads the whole file into memory as one byte array.
 */
package com.telbelia.mobil.saha

import java.io.File

internal suspend fun fotoBaytlari(f: File): ByteArray = f.readBytes()
