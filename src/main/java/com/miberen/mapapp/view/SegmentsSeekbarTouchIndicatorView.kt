/*
 * Draws a vertical line and a circular label at the x position passed to showLabel, and keeps them
 * until hide is called. That x is clamped between minX and maxX, which both onSizeChanged and the
 * seekbar's updateGeometry set; their setters only narrow the range, so the tighter bound wins.
 * While no label is showing, an optional hint is drawn centred between those bounds, and an
 * optional viewLabel is drawn at the bottom left.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.Callout
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.resolveThemeAttribute
import res.ColorRes
import res.DimenRes
import res.StyleableRes
import kotlin.math.max
import kotlin.math.min

class SegmentsSeekbarTouchIndicatorView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {
    private var indicatorX = 0f
    private var indicatorY = 0f

    /**
     * Only grows: with h 90 and w 400, onSizeChanged offers 30 and 370, and a seekbar offering 70
     * and 430 leaves minX 70 and maxX 370. The bounds never widen again after a resize.
     */
    internal var minX = 0f
        set(value) {
            field = max(field, value)
        }

    private var currentLabel: String = ""

    internal var maxX = Float.MAX_VALUE
        set(value) {
            field = min(field, value)
        }

    private val appContext = ctx.applicationContext
    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.indicatorLineWidth)
        color = Color.BLACK
        style = Paint.Style.STROKE
    }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.viewLabelColor)
        textSize = resources.getDimension(DimenRes.viewLabelTextSize)
        textAlign = Paint.Align.LEFT
    }

    private var showing = false

    private val hintPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.textColorInactive)
        typeface = Typeface.DEFAULT_BOLD
        textSize = resources.getDimension(DimenRes.calloutTextSize)
        textAlign = Paint.Align.CENTER
    }

    /**
     * Once set, the hint is left out of every later frame.
     */
    private var hintDrawn = false

    var viewLabel: String? = null

    var viewLabelPaddingLeft = resources.getDimension(DimenRes.viewLabelPaddingLeft)

    var hintText: String? = null

    /**
     * SegmentsSeekbar sets this to its accent colour; it takes effect only when textBlock is
     * rebuilt in onSizeChanged.
     */
    internal var colorControl = ctx.resolveThemeAttribute(android.R.attr.colorAccent)

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableRes.SegmentsSeekbarTouchIndicatorView)
            if (a.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_hintText)) {
                hintText = a.getString(StyleableRes.SegmentsSeekbarTouchIndicatorView_hintText)
            }
            if (a.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabel)) {
                viewLabel = a.getString(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabel)
            }
            if (a.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft)) {
                viewLabelPaddingLeft = a.getDimension(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft, viewLabelPaddingLeft)
            }
            a.recycle()
        }
    }


    /**
     * Null until the first onSizeChanged, so labels passed to showLabel before layout are not
     * drawn.
     */
    internal var textBlock: TextLabel? = null

    fun hide() {
        showing = false
        invalidate()
    }

    fun showLabel(x: Float, label: String) {
        // Clamping keeps the label circle inside the bounds even when the finger moves past the
        // first or last segment.
        indicatorX = min(max(minX, x), maxX)
        if (currentLabel != label) {
            textBlock?.text = label
        }
        showing = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        viewLabel?.takeIf { !it.isBlank() }?.let {
            canvas.drawText(it, viewLabelPaddingLeft, height.toFloat(), labelPaint)
        }

        if (showing) {
            // The line runs from the bottom edge up to the vertical centre, where the label circle
            // sits.
            canvas.drawLine(indicatorX, canvas.height.toFloat(), indicatorX, indicatorY, linePaint)

            // The translation moves textBlock's origin to the indicator point; save and restore
            // keep it from shifting anything drawn afterwards.
            canvas.save()
            canvas.translate(indicatorX, indicatorY)
            textBlock?.also {
                it.draw(canvas)
            }
            canvas.restore()

        } else if (!hintDrawn && !hintText.isNullOrBlank()) {
            val centerX = minX + (maxX - minX) / 2f
            canvas.drawText(hintText!!, centerX, indicatorY, hintPaint)
            hintDrawn = true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The label circle scales with the view height; with h 90 the text size is 30 and the
        // indicator x is kept at least 30 px from each side.
        val circleSize = h / 3f
        textBlock = TextLabel(
            context,
            textSize = circleSize,
            backgroundColor = ContextCompat.getColor(appContext, ColorRes.colorOnAccent),
            color = colorControl,
            padding = this@SegmentsSeekbarTouchIndicatorView.resources.getDimension(DimenRes.calloutPadding)
        ).apply {
            setBackgroundStyle(Callout.CalloutStyle.Circle)
        }

        indicatorY = h / 2f
        minX = circleSize
        maxX = w - circleSize
    }
}
