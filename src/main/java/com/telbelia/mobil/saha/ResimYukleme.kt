/*
 * Loads a bitmap for fid on the IO dispatcher, caches it in resimler under fid and shows it in iv;
 * the view is set back in the caller's context, so call this from the main thread.
 */
package com.telbelia.mobil.saha

import android.graphics.Bitmap
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal class ResimYukleme(
        private val fid: Int,
        private val iv: ImageView,
        private val activity: DenetimFormActivity
    ) {
        suspend fun calistir() {
            // Load the bitmap on the IO dispatcher, then cache and show it
            val bmp: Bitmap? = withContext(Dispatchers.IO) {
                DenetimFormActivity.kucukResimIndir(activity, fid)
            }
            // A null bitmap changes neither the cache nor the view.
            bmp?.let {
                DenetimFormActivity.resimler.put(fid, it)
                iv.setImageBitmap(it)
            }
        }
    }
