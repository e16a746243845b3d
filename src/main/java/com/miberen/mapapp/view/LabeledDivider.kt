/*
 * Draws a horizontal divider through the view's vertical center, with an optional text label
 * placed a short way in from the left end. The label is measured whenever the label or the text
 * paint changes, and onSizeChanged supplies the center line that drawing uses. Without a label,
 * the line runs across in one piece. With a label, a short stub is drawn, then a gap, the text,
 * another gap, and the rest of the line.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import res.Styleable

class LabeledDivider(
        ctx: Context,
        attr: AttributeSet?,
) : View(ctx, attr) {

    private val linePaint: Paint

    private var textPaint: TextPaint
    private var viewHeight: Float = 0f
    private var viewWidth: Float = 0f
    private var centerY: Float = 0f
    private var label = ""
    private var textWidth = 0f
    private var textHalfHeight: Float = 0f

    /**
     * lineStub reads the same dimension as labelGap, so the stub on the left is as long as each
     * gap.
     */
    private val labelGap = resources.getDimension(res.DimenRes.labelGap)
    private val lineStub = resources.getDimension(res.DimenRes.labelGap)

    init {
        linePaint = Paint().apply {
            // The layout editor uses fixed sizes of 3 for the stroke and 16 for the text instead
            // of the dimension resources.
            strokeWidth = if (isInEditMode) 3f else resources.getDimension(res.DimenRes.lineWidth)
            color = ContextCompat.getColor(ctx, res.ColorRes.dividerLine)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeMiter = strokeWidth
            pathEffect = CornerPathEffect(resources.getDimension(res.DimenRes.lineCornerRadius))
        }

        textPaint = TextPaint().apply {
            textSize = if (isInEditMode) 16f else resources.getDimension(res.DimenRes.labelTextSize)
            color = ContextCompat.getColor(ctx, res.ColorRes.labelText)
            isAntiAlias = true
        }

        if (isInEditMode) {
            setLabel("Label")
        }

        if (attr != null) {
            val a = context.obtainStyledAttributes(attr, Styleable.LabeledDivider)
            val labelTxt = a.getString(Styleable.LabeledDivider_label)
            // Blank XML labels are ignored, so the edit-mode placeholder stays in place.
            if (labelTxt != null && !labelTxt.isBlank()) {
                setLabel(labelTxt)
            }
            a.recycle()
        }
    }

    fun getLabel(): String = label

    /**
     * getTextBounds gives the tight bounds of the drawn glyphs. Half their height is added to the
     * baseline so the text is roughly centered on the line.
     */
    private fun measureLabel() {
        val bounds = Rect()
        textPaint.getTextBounds(label, 0, label.length, bounds)
        textHalfHeight = bounds.height() / 2f
        textWidth = bounds.width().toFloat()
    }

    fun setLabel(label: String) {
        this.label = label
        measureLabel()
    }

    fun getPaintText(): TextPaint = textPaint

    /**
     * The label is re-measured because the width and height depend on the paint's size and
     * typeface.
     */
    fun setPaintText(newTextPaint: TextPaint) {
        this.textPaint = newTextPaint
        measureLabel()
    }

    override fun onDrawForeground(c: Canvas) {
        super.onDrawForeground(c)

        // The line ends sit halfway into the padding, so only half of each side's padding stays
        // empty.
        val xLeft = paddingLeft / 2f
        val xRight = width - paddingRight / 2f

        if (!label.isBlank()) {
            // Example: with paddingLeft 16, xLeft is 8. With gap and stub both 8 and textWidth 40,
            // the stub runs from 8 to 16, the text starts at 24, and the long line starts at 72.
            val xM1 = xLeft + labelGap + lineStub
            val xM2 = xM1 + textWidth + labelGap

            c.drawLine(xLeft, centerY, xLeft + lineStub, centerY, linePaint)
            c.drawLine(xM2, centerY, xRight, centerY, linePaint)

            c.drawText(label, xM1, centerY + textHalfHeight, textPaint)
        } else {
            c.drawLine(xLeft, centerY, xRight, centerY, linePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        // centerY stays 0 until the first size change, so anything drawn before that lands at the
        // top edge.
        centerY = viewHeight / 2f
    }
}
