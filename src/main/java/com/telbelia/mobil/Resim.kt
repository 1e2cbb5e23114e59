package com.telbelia.mobil

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hafif gorsel onbellegi + yukleyici.
 *  Ayni URL bellekten gelir -> yeniden indirme olmaz. */
object Resim {
    /**
     * sizeOf is not overridden, so the limit is 40 entries whatever their byte size.
     */
    private val onbellek = android.util.LruCache<String, Bitmap>(40) // en fazla 40 gorsel

    /** url'yi iv'e yukler (varsa onbellekten aninda). Ag hatasinda ekrani bozmaz. */
    fun yukle(iv: ImageView, url: String, kapsam: CoroutineScope, boyut: Int = 300) {
        // The download below sets the bitmap only if this tag still equals its URL.
        iv.tag = url // geri donusumde yanlis gorseli onle
        onbellek.get(url)?.let { iv.setImageBitmap(it); return }
        iv.setImageDrawable(ColorDrawable(Color.parseColor("#E3E8F0"))) // yukleniyor dolgusu
        kapsam.launch {
            val bmp = withContext(Dispatchers.IO) {
                // On any error the placeholder colour stays and nothing is cached.
                try { indir(url, boyut) } catch (_: Exception) { null }
            }
            if (bmp != null) {
                onbellek.put(url, bmp)
                if (iv.tag == url) iv.setImageBitmap(bmp)
            }
        }
    }

    /** Gorseli indirir ve boyuta gore 2'nin katlari ile kucultulmus olarak cozer. */
    private fun indir(url: String, boyut: Int): Bitmap? {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 30000
        val bayt = try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
        // Boyut-bilincli ornekleme: gorseli yalnizca ihtiyac olandan buyuk cozunurlukte acma
        val o = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bayt, 0, bayt.size, o)
        var ornek = 1
        // Example: 1200x900 at boyut 300 gives ornek 2 and decodes to 600x450, since 225 < 300
        // stops the loop. If the bounds are unreadable, outWidth is -1 and ornek stays 1.
        while (o.outWidth / (ornek * 2) >= boyut && o.outHeight / (ornek * 2) >= boyut) ornek *= 2
        return android.graphics.BitmapFactory.decodeByteArray(
            bayt, 0, bayt.size, android.graphics.BitmapFactory.Options().apply { inSampleSize = ornek })
    }
}
