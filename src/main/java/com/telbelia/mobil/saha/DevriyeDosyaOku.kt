package com.telbelia.mobil.saha

import java.io.File

/**
 * Loads the whole file into memory.
 */
private suspend fun dosyaOku(f: File): ByteArray = f.readBytes()
