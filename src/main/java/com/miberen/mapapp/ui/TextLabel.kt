/*
 * Draws a single line of text for a chart label and sizes the label's bounds to that text. Setting
 * the text measures it with the paint's current size and pads the bounds on every side. Drawing
 * puts the text at the canvas origin.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import res.DimenRes

/**
 * Just a label with a text.
 */
class TextLabel(
    ctx: Context,
    text: String? = null,
    textSize: Float = ctx.resources.getDimension(DimenRes.defaultTextSize),
    color: Int = Color.BLACK,
    backgroundColor: Int = Color.WHITE,
    hAlign: HorizontalAlign = HorizontalAlign.CENTER,
    vAlign: VerticalAlign = VerticalAlign.CENTER,
    private val padding: Float = ctx.resources.getDimension(DimenRes.defaultPadding)
) : ChartLabel(ctx, backgroundColor, hAlign, vAlign, padding) {

    val textPaint = TextPaint()

    private val textBounds = Rect()

    override var text: String? = null
        set(v) {
            // An unchanged text, compared case-sensitively, returns early and skips remeasuring.
            field?.let {ft -> if (ft.equals(v, false)) return }
            v?.let { measureText(v) }
            field = v
        }

    init {
        textPaint.color = color
        textPaint.isAntiAlias = true
        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.LEFT

        // Assigns through the setter so the constructor text is measured after the paint is set
        // up.
        text?.let { this.text = text }
    }

    /**
     * Changes the paint only; bounds measured earlier are not updated until the text changes.
     */
    override fun setTextSize(v: Float) {
        textPaint.textSize = v
    }

    override fun draw(c: Canvas) {
        text?.let { c.drawText(it, 0f, 0f, textPaint) }
    }

    override fun hasText(): Boolean = !(text.isNullOrBlank())

    fun measureText(t: String) {
        textPaint.getTextBounds(t, 0, t.length, textBounds)
        getBounds().apply {
            set(textBounds)
            inset(-padding, -padding)
            setArrowHeight(width() / 2f)
            setArrowWidth(height() / 2f)
        }
    }
}
