/*
 * Records a finger signature as one Path. Touch down starts a new subpath, moves and lifts extend
 * it, and onDraw strokes the whole path. The first extending event sets bos to false and calls
 * degisti once, until temizle clears both the path and the flag. png draws the same path onto a
 * white bitmap of the view's current size.
 */
package com.telbelia.mobil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/** Parmakla imza alanı; ilk çizgide [setDegisti] ile verilen işi çağırır, [png] beyaz zeminli resmi verir. */
class ImzaView(c: Context, a: AttributeSet? = null) : View(c, a) {
    private val yol = Path()
    private val kalem = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#0B1B3F"); style = Paint.Style.STROKE; strokeWidth = 3.dp.toFloat()
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private var degisti: (() -> Unit)? = null

    /** Henüz hiçbir şey çizilmediyse true. */
    var bos = true
        private set

    fun setDegisti(f: () -> Unit) { degisti = f }

    fun temizle() { yol.reset(); bos = true; invalidate() }

    override fun onDraw(canvas: Canvas) { canvas.drawPath(yol, kalem) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Stops scrolling parents from taking over the gesture, so drawing inside a scroll
            // view does not scroll it.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); yol.moveTo(e.x, e.y) }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                yol.lineTo(e.x, e.y)
                if (bos) { bos = false; degisti?.invoke() }
            }
            else -> return true
        }
        invalidate()
        return true
    }

    fun png(): ByteArray {
        // Each size is at least 1, so createBitmap gets a valid size even before layout.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); drawPath(yol, kalem) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
