/*
 * Keeps its own Matrix, posts the scale and translation from pinch and drag gestures onto it, and
 * reassigns it as the image matrix after each change. The scale detector sees every touch event
 * first. onTouchEvent then tracks the last finger position, so one-finger moves pan by the
 * difference.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso

/**
 * An image view whose image can be zoomed with two fingers and moved with one; the image may also be loaded from a URL.
 */
class ScalableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs) {

    /**
     * Changed only by posting onto it, so scaling and panning accumulate.
     */
    private val imageMatrix2 = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The running scale is clamped and only the remaining factor is applied: at scale 7 a
            // gesture factor of 1.5 gives 8, so the matrix is scaled by 8/7.
            val newScale = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = newScale / scale
            scale = newScale
            // Scaling about the focus point keeps the spot between the fingers fixed on screen.
            imageMatrix2.postScale(factor, factor, detector.focusX, detector.focusY)
            imageMatrix = imageMatrix2
            return true
        }
    })

    /** Receives the image's new scale factor. */
    interface OnScaleListener {
        fun onScaleChanged(scale: Float)
    }

    init {
        // The MATRIX scale type is needed for imageMatrix to take effect.
        scaleType = ScaleType.MATRIX
    }

    /** Loads the image from [url]. */
    fun setImageURL(url: String) {
        Picasso.get().load(url).into(this)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When one finger lifts, the pan anchor moves to a finger that stays down, so the
                // next one-finger move does not jump by the gap between them.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
            }
            // Panning is skipped while a pinch is in progress and while several fingers are down.
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                imageMatrix2.postTranslate(event.x - lastX, event.y - lastY)
                imageMatrix = imageMatrix2
                lastX = event.x
                lastY = event.y
            }
        }
        // Always consuming the event keeps the following move and up events coming to this view.
        return true
    }

    companion object {
        private const val MIN_SCALE = 0.5f
        private const val MAX_SCALE = 8f
    }
}
