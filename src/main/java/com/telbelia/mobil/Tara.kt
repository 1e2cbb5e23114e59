/*
 * Opens the Play services code scanner limited to the listed formats and passes the trimmed raw
 * value to sonuc. An empty value or a scanner failure shows a message instead, and taraC exposes
 * the same call to Java callers.
 */
package com.telbelia.mobil

import android.app.Activity
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Google Code Scanner ile barkod/QR okur; okunan boş olmayan değeri [sonuc]'a verir,
 * aksi halde kullanıcıya mesaj gösterir.
 */
fun Activity.tara(sonuc: (String) -> Unit) {
    // Desteklenen barkod biçimleri
    val ayar = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_DATA_MATRIX
        ).build()
    val scanner = GmsBarcodeScanning.getClient(this, ayar)
    // The result arrives later through the listeners, so tara itself returns nothing.
    scanner.startScan()
        .addOnSuccessListener { b -> val v = b.rawValue?.trim().orEmpty(); if (v.isNotEmpty()) sonuc(v) else mesaj(this, "Kod okunamadı.") }
        .addOnFailureListener { e -> mesaj(this, "Tarayıcı açılamadı: ${e.message ?: "Google Play Hizmetleri güncel olmalı"}") }
}
@JvmName("taraC") fun tara(a: Activity, sonuc: (String) -> Unit) = a.tara(sonuc)
