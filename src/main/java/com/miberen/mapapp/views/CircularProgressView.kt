/*
 * Draws a ring of two arcs inside the padding, starting at 12 o'clock and running clockwise, with
 * the rounded percent as centered text. The setters only store values and colors and never redraw,
 * so a change becomes visible at the next draw.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A ring that shows a progress in percent, done part and remaining part in their own colors, with the percent
 * value in its middle.
 */
class CircularProgressView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var progress = 0.0

    /**
     * 6dp in pixels; this width is also the inset that keeps the stroke inside the square.
     */
    private val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics)

    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressView.strokeWidth
        strokeCap = Paint.Cap.BUTT
        color = Color.rgb(0, 150, 136)
    }

    private val remainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressView.strokeWidth
        color = Color.LTGRAY
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.DKGRAY
    }

    private val oval = RectF()

    /** Sets the progress in percent; values outside 0..100 are drawn as 0 or 100, a non-finite one as 0. */
    fun setCurrentProgress(percent: Double) {
        progress = if (percent.isFinite()) min(100.0, max(0.0, percent)) else 0.0
    }

    fun getCurrentProgress(): Double = progress

    /** Sets the color of the part of the ring not yet done. */
    fun setColorRemain(color: Int) {
        remainPaint.color = color
    }

    /** Sets the color of the done part of the ring. */
    fun setColorDone(color: Int) {
        donePaint.color = color
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The default size is 96dp square. For example, at density 2 with width exactly 300px and
        // height at most 500px, w is 300 and h is 192, so the view measures 300 by 192.
        val def = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96f, resources.displayMetrics).roundToInt()
        val w = resolveSize(def, widthMeasureSpec)
        val h = resolveSize(def, heightMeasureSpec)
        val size = min(w, h)
        setMeasuredDimension(if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) w else size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // No room for a ring, since the radius would be zero or negative.
        if (size <= strokeWidth) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // The stroke is centered on the path, so subtracting one stroke width keeps it inside:
        // size 200 and stroke 12 give radius 94, with the outer edge at 100.
        val r = (size - strokeWidth) / 2f
        oval.set(cx - r, cy - r, cx + r, cy + r)
        val sweep = (progress / 100.0 * 360.0).toFloat()
        // The remaining arc starts where the done arc ends. At 25 percent the sweep is 90, so the
        // done arc runs from -90 to 0 degrees and the remaining arc from 0 over 270.
        canvas.drawArc(oval, -90f + sweep, 360f - sweep, false, remainPaint)
        canvas.drawArc(oval, -90f, sweep, false, donePaint)
        // The text height scales with the ring, at 60 percent of the radius.
        textPaint.textSize = r * 0.6f
        // Ties round up, so 99.5 shows as 100.
        val text = progress.roundToInt().toString()
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the glyphs on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }
}
