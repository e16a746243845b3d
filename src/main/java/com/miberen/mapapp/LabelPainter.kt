/*
 * Draws outlined label text: a stroke pass in a contrasting color, then a fill pass on top, with
 * optional truncation to a character limit. Changing the text color or size also updates the
 * outline's color or width, so the two paints stay in step.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import app.geo.ColorUtils2
import app.geo.StringUtils
import res.DimenRes
import kotlin.math.max

class LabelPainter(ctx: Context) {

    private val baseStrokeWidth: Float = ctx.resources.getDimension(DimenRes.labelStrokeWidth)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        style = Paint.Style.FILL
        strokeWidth = 0f
        color = Color.BLACK
    }
    private val strokePaint = Paint(fillPaint).apply {
        style = Paint.Style.STROKE
        strokeWidth = baseStrokeWidth
        color = Color.WHITE
    }

    /**
     * -1 means no truncation; any other value is passed to StringUtils.truncate.
     */
    private var maxChars = -1

    private fun truncate(text: String) = if (maxChars != -1) {
        StringUtils.truncate(text, maxChars, true)
    } else {
        text
    }

    fun drawText(c: Canvas, text: String, x: Float, y: Float) {
        val txt = truncate(text)
        c.drawText(txt, x, y, strokePaint)
        c.drawText(txt, x, y, fillPaint)
    }

    /**
     * Measures with the fill paint and the untruncated text, so the bounds can be wider than what
     * drawText paints after truncation.
     */
    fun measureText(text: String, bounds: Rect): Rect {
        fillPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds
    }

    fun getTextSize() = fillPaint.textSize

    fun setMaxChars(maxChars: Int) {
        this.maxChars = maxChars
    }

    fun setStrokeColor(color: Int) {
        strokePaint.color = color
    }

    fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
    }

    fun setTextColor(color: Int) {
        fillPaint.color = color
        setStrokeColor(ColorUtils2.INSTANCE.getComplementWithAlpha(color, 255))
    }

    fun setTextSize(size: Float) {
        fillPaint.textSize = size
        strokePaint.textSize = size

        // The outline grows with size but never below the base: base 2 and size 40 give 4, while
        // size 15 gives 2.
        setStrokeWidth(max(baseStrokeWidth, size / 10))
    }

}
