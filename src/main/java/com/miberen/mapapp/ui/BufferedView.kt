/*
 * Caches a subclass's drawing in an off-screen ARGB bitmap the size of the view and copies that
 * bitmap to the screen on each draw. Subclasses paint through drawContent and set sthChanged when
 * their content changes. onDraw then clears the bitmap to bgColor, repaints it once and clears the
 * flag. onSizeChanged replaces the bitmap for the new size, and detaching recycles it so that the
 * next draw allocates a fresh one.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

abstract class BufferedView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private val bufferEnabled = true

    /**
     * Starts true so the first draw with a buffer paints content. recycleBuffer sets it again, and
     * onDraw clears it only after repainting onto an existing buffer canvas.
     */
    protected var sthChanged = true

    protected open val bgColor = Color.WHITE

    private var bufferCanvas: Canvas? = null
    private var buffer: Bitmap? = null

    /**
     * The buffer references are cleared after recycling, so a redraw after detach allocates a new
     * bitmap.
     */
    private fun recycleBuffer() {
        buffer?.recycle()
        buffer = null
        bufferCanvas = null
        sthChanged = true
    }

    override fun onDetachedFromWindow() {
        recycleBuffer()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {

        if (bufferEnabled) {
            // The bitmap is created lazily here, for example after a detach. While width or height
            // is zero no bitmap exists, and nothing reaches the screen canvas.
            if (buffer == null && width > 0 && height > 0) {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                buffer = bitmap
                bufferCanvas = Canvas(bitmap)
            }
            if (sthChanged) {
                val c = bufferCanvas
                if (c != null) {
                    c.drawColor(bgColor)
                    drawContent(c)
                    sthChanged = false
                }
            }

            buffer?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        } else {
            drawContent(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A zero dimension would make Bitmap.createBitmap throw, so the current buffer is kept
        // unchanged.
        if (w == 0 || h == 0)
            return

        if (bufferEnabled) {
            // The old bitmap is recycled before it is replaced. bufferCanvas is reassigned below,
            // so it never keeps pointing at the recycled bitmap.
            buffer?.let {
                it.recycle()
                buffer = null
            }

            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(bgColor)
            buffer = bitmap
            bufferCanvas = Canvas(bitmap)
        }
    }

    protected abstract fun drawContent(canvas: Canvas)
}
