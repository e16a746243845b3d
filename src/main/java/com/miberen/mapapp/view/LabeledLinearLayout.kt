/*
 * A vertical LinearLayout that draws a rounded border around its children, with an opening in the
 * top edge where a text label sits, like a titled frame. The border is inset by half of each
 * side's padding. The label is measured whenever the label or the text paint changes. The border
 * path is rebuilt on every foreground draw from the current size and padding.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import res.Styleable

class LabeledLinearLayout(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    private val borderPath = Path()

    private val borderPaint: Paint
    private var textPaint: TextPaint
    private var label = ""
    private var textWidth = 0f
    private var textHalfHeight: Float = 0f

    private val labelGap = resources.getDimension(res.DimenRes.labelGap)
    /**
     * lineStub reads the same dimension as labelGap, so the top-left piece of the border is as
     * long as each gap around the label.
     */
    private val lineStub = resources.getDimension(res.DimenRes.labelGap)

    init {
        borderPaint = Paint().apply {
            strokeWidth = if (isInEditMode) 3f else resources.getDimension(res.DimenRes.lineWidth)
            color = ContextCompat.getColor(ctx, res.ColorRes.borderLine)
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

        orientation = VERTICAL

        // ViewGroups skip their own drawing by default. This makes draw, and with it
        // onDrawForeground, run for this layout.
        setWillNotDraw(false)

        if (isInEditMode) {
            setLabel("Label")
        }

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, Styleable.LabeledLinearLayout)
            val labelTxt = a.getString(Styleable.LabeledLinearLayout_label)
            // Blank XML labels are ignored, so the edit-mode placeholder stays in place.
            if (labelTxt != null && !labelTxt.isBlank()) {
                setLabel(labelTxt)
            }
            a.recycle()
        }
    }

    fun getLabel(): String = label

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

    fun setPaintText(newTextPaint: TextPaint) {
        this.textPaint = newTextPaint
        measureLabel()
    }

    override fun onDrawForeground(c: Canvas) {
        super.onDrawForeground(c)

        val xLeft = paddingLeft / 2f
        val yTop = paddingTop / 2f
        val yBottom = height - paddingBottom / 2f
        val xRight = width - paddingRight / 2f

        // Any non-empty label opens the gap, even one that is only spaces.
        val hasLabel = label.length > 0;
        val xM1 = if (hasLabel) xLeft + labelGap + lineStub else xLeft
        // Without a label, both points fall back to xLeft, so the path closes the top edge back to
        // the left corner.
        val xM2 = if (hasLabel) xM1 + textWidth + labelGap else xLeft

        borderPath.reset()
        // The path starts at the end of the top-left stub and runs down the left side, across the
        // bottom and up the right side. It ends where the label gap ends, and CornerPathEffect
        // rounds each corner.
        borderPath.moveTo(xLeft + lineStub, yTop)
        borderPath.lineTo(xLeft, yTop)
        borderPath.lineTo(xLeft, yBottom)
        borderPath.lineTo(xRight, yBottom)
        borderPath.lineTo(xRight, yTop)
        borderPath.lineTo(xM2, yTop)

        c.drawPath(borderPath, borderPaint)

        if (hasLabel) {
            // Adding half the text height to the top border's y roughly centers the label's glyphs
            // on that border line.
            c.drawText(label, xM1, yTop + textHalfHeight, textPaint)
        }
    }
}
