package com.telbelia.mobil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/** Fotoğrafı yüklemeye hazırlar.
 *  En uzun kenarı en fazla [maks] px olacak şekilde küçültür, EXIF
 *  yönlendirmesini uygular ve JPEG olarak uygulama önbelleğine yazar.
 *  Büyük fotoğrafta belleği şişirmemek için önce yalnızca boyutlara
 *  bakılır, sonra örnekleme oranında çözülür. */
object Foto {

    fun hazirla(c: Context, uri: Uri, maks: Int = 1600): File {
        val cr = c.contentResolver
        // 1) Boyutları çözmeden öğren
        val b1 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, b1) }
        val gen = b1.outWidth
        val yuk = b1.outHeight
        if (gen <= 0 || yuk <= 0) throw ApiHata("Resim okunamadı")

        // 2) Bellekte dev bitmap açmamak için 2'nin kuvveti olarak örnekle
        var ornek = 1
        // Halve until the next halving would fall below maks. For example, 4000x3000 with maks
        // 1600 stops at ornek 2, decoding about 2000x1500; the scale step below then brings it to
        // 1600.
        while (gen / (ornek * 2) >= maks || yuk / (ornek * 2) >= maks) ornek *= 2
        val b2 = BitmapFactory.Options().apply { inSampleSize = ornek }
        var bmp = cr.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, b2) }
            ?: throw ApiHata("Resim okunamadı")

        // 3) EXIF yönünü uygula + kalan boyuta göre son küçültme
        val yon = try {
            // Opens a fresh stream because the earlier ones are used up. An unreadable EXIF falls
            // back to no rotation.
            cr.openInputStream(uri)?.use { s ->
                ExifInterface(s).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val derece = when (yon) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Capped at 1 so a small image is never enlarged. Uses the longer side, so rotation does
        // not change the result.
        val oran = minOf(1f, maks.toFloat() / maxOf(bmp.width, bmp.height))
        if (derece != 0f || oran < 1f) {
            val mtx = Matrix().apply {
                postScale(oran, oran)
                if (derece != 0f) postRotate(derece)
            }
            val yeni = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mtx, true)
            // createBitmap can return the same instance, which must stay alive.
            if (yeni != bmp) bmp.recycle()
            bmp = yeni
        }

        // nanoTime keeps names unique. Nothing here deletes the file.
        val f = File(File(c.cacheDir, "foto").apply { mkdirs() }, "yukle_${System.nanoTime()}.jpg")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
        return f
    }
}
