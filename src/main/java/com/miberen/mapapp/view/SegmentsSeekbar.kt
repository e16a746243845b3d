/*
 * Draws one circle per integer from minValue to maxValue, evenly spaced across the width and
 * joined by lines, and fills the circles whose values lie between valueLow and valueHigh.
 * updateGeometry turns the view size and the range into stepWidth, firstX and circleRadius;
 * onSizeChanged runs it first, and later minValue or maxValue changes rerun it. Touches map an x
 * position to a value through valueForX, update the high or low value and report to
 * seekbarChangeListener. While dragging, the current value is shown either by an attached
 * SegmentsSeekbarTouchIndicatorView, which also receives the seekbar's x bounds, or by a callout
 * drawn on this view.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.Callout
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import com.miberen.mapapp.ui.resolveThemeAttribute
import res.ColorRes
import res.DimenRes
import res.StyleableRes
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Seekbar that splits the whole range in equal segments. (like a timeline)
 */
class SegmentsSeekbar(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    enum class Mode {
        High,
        LowAndHigh
    }

    /**
     * In High only valueHigh is dragged; valueLow keeps its start value, so circles from there up
     * to valueHigh are drawn filled.
     */
    var mode: Mode = Mode.High

    private val thumbRadius = resources.getDimension(DimenRes.segmentsSeekbarThumbRadius)

    /** x position of the first element of the seekbar */
    private var firstX = 0f

    /** the max. step width -> cannot be > total width/total segments */
    private var stepWidth = 0f

    /** can be different to [thumbRadius] as to avoid circle "overlap" */
    private var circleRadius = 0f

    /**
     * Set true by the first updateGeometry; until then the range setters skip geometry work
     * because the view size is still 0.
     */
    private var laidOut = false
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerY = 0f

    /**
     * Only set on ACTION_MOVE, so a tap without movement changes the value but never shows the
     * value label.
     */
    private var touching = false
    private var touchX = 0f

    private val accentColor = ctx.resolveThemeAttribute(android.R.attr.colorAccent)
    private val activePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.segmentsSeekbarStrokeWidth)
        color = accentColor
        style = Paint.Style.FILL
    }
    /**
     * The setter passes the accent colour to the indicator, which uses it when building its label
     * in its own onSizeChanged; the indicator's x bounds are only pushed on the next
     * updateGeometry call.
     */
    var inidicatorView: SegmentsSeekbarTouchIndicatorView? = null
        set(value) {
            value?.colorControl = accentColor
            field = value
        }


    private val tickTextPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.segmentsSeekbarTextActive)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }

    /**
     * Copies the active tick paint, including centre alignment and monospace typeface, and changes
     * only the colour; both text sizes are set together in updateGeometry.
     */
    private val inactiveTickTextPaint = Paint(tickTextPaint).apply {
        color = ContextCompat.getColor(ctx, ColorRes.textColorInactive)
    }

    /**
     * Callout holding the value being dragged; updateValueFromX sets its text, and onDraw draws it
     * only when no indicator view is attached.
     */
    private val valueBlock = TextLabel(
        ctx,
        textSize = ctx.resources.getDimension(DimenRes.calloutTextSize),
        backgroundColor = accentColor,
        color = ContextCompat.getColor(ctx, ColorRes.colorOnAccent),
        hAlign = HorizontalAlign.CENTER,
        vAlign = VerticalAlign.BOTTOM
    ).apply {
        setBackgroundStyle(Callout.CalloutStyle.Circle)
    }

    var minValue = 1
        set(value) {
            field = value
            if (laidOut) {
                updateGeometry()
            }
        }

    var maxValue = 10
        set(value) {
            field = value
            if (laidOut) {
                updateGeometry()
            }
        }

    var valueHigh = 5
    var valueLow = 0

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableRes.SegmentsSeekbar)
            minValue = a.getInt(StyleableRes.SegmentsSeekbar_minValue, minValue)
            maxValue = a.getInt(StyleableRes.SegmentsSeekbar_maxValue, maxValue)
            valueHigh = a.getInt(StyleableRes.SegmentsSeekbar_valueHigh, valueHigh)
            mode = if (a.getBoolean(StyleableRes.SegmentsSeekbar_lowAndHighMode, false)) Mode.LowAndHigh else Mode.High
            // mode must be read before this line; outside LowAndHigh the low end is pinned to
            // minValue, so every value up to valueHigh is drawn filled.
            valueLow = if (mode == Mode.LowAndHigh) a.getInt(StyleableRes.SegmentsSeekbar_valueLow, minValue) else minValue
            a.recycle()
        }
    }

    interface OnSeekbarChangeListener {
        fun onHighChanged(value: Int)
        fun onLowChanged(value: Int)
        fun onTouchReleased()
    }

    var seekbarChangeListener: OnSeekbarChangeListener? = null

    /**
     * A disabled bar draws grey, and onTouchEvent ignores input while disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        activePaint.color = if (enabled) accentColor else Color.GRAY
    }

    /** in [Mode.LowAndHigh]: true while the low value is dragged */
    private var movingLow = false


    private fun drawTickLabel(canvas: Canvas, value: Int, x: Float, y: Float, paint: Paint) {
        // Puts the number's baseline at y plus the font descent plus 2 px, and 1 px left of the
        // circle centre.
        canvas.drawText(value.toString(), x - 1, y + paint.descent() + 2, paint)
    }

    /**
     * Example: width 500, height 40 and range 1..10 give n 10, stepWidth min(50, 40) = 40, firstX
     * 20 + (500 - 400) / 2 = 70 and the last centre at 70 + 9 * 40 = 430, leaving 50 px on each
     * side; circleRadius is min(18, thumbRadius) and the text size 13.2. Capping stepWidth at the
     * height keeps each circle within the view's height.
     */
    private fun updateGeometry() {
        val n = maxValue - minValue + 1
        stepWidth = (viewWidth / n).coerceAtMost(viewHeight)
        val radius = (stepWidth / 2f)
        circleRadius = (radius - 2f).coerceAtMost(thumbRadius)

        firstX = stepWidth / 2f + (((viewWidth - (n * stepWidth)) / 2f))

        val textSize = stepWidth * 0.33f
        tickTextPaint.textSize = textSize
        inactiveTickTextPaint.textSize = textSize

        // The indicator clamps its label to the centres of the first and last circles.
        inidicatorView?.apply {
            this.minX = firstX
            this.maxX = firstX + (n - 1) * stepWidth
        }

        laidOut = true
    }


    private fun updateValueFromX(x: Float) {
        when (mode) {
            Mode.High -> {
                val prev = valueHigh
                valueHigh = valueForX(x)

                // The listener fires only when the rounded value changes, so moves within one
                // segment are silent.
                if (prev != valueHigh) {
                    valueBlock.text = valueHigh.toString()
                    seekbarChangeListener?.onHighChanged(valueHigh)
                }
            }
            Mode.LowAndHigh -> {
                // A drag that would put high below low, or low above high, is ignored, so the
                // thumbs can meet but not cross; unlike High mode, the listener fires on every
                // accepted move even when the value is unchanged.
                if (!movingLow) {
                    val newValue = valueForX(x)
                    if (newValue >= valueLow) {
                        valueHigh = newValue
                        valueBlock.text = valueHigh.toString()
                        seekbarChangeListener?.onHighChanged(valueHigh)
                    }
                } else {
                    val newValue = valueForX(x)
                    if (newValue <= valueHigh) {
                        valueLow = newValue
                        valueBlock.text = valueLow.toString()
                        seekbarChangeListener?.onLowChanged(valueLow)
                    }
                }

            }
        }


    }

    /**
     * Rounds the distance from the first centre in steps and clamps it to the range; with firstX
     * 70 and stepWidth 40, x = 175 gives 105 / 40 = 2.625, rounded to 3, so the value is minValue
     * + 3.
     */
    private fun valueForX(x: Float): Int {
        return max(min(minValue + ((x - firstX) / stepWidth).roundToInt(), maxValue), minValue)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var i = 0
        var currX = firstX
        for (value in minValue..maxValue) {
            if (i > 0) {
                // Joins the previous circle to this one from edge to edge, so the line stays
                // outside both circles; the first circle has no predecessor.
                canvas.drawLine(currX - stepWidth + circleRadius, centerY, currX - circleRadius, centerY, activePaint)
            }

            val active = value <= valueHigh && value >= valueLow
            // activePaint is shared, so its style is reset for each circle: filled inside the
            // selected range, outline outside it.
            activePaint.style = if (active) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
            canvas.drawCircle(currX, centerY, circleRadius, activePaint)
            drawTickLabel(canvas, value, currX, centerY, if (active) tickTextPaint else inactiveTickTextPaint)
            currX += stepWidth
            i++
        }

        if (!touching) return

        if (inidicatorView != null) {
            inidicatorView?.showLabel(touchX, valueBlock.text ?: "")
        } else {
            valueBlock.draw(canvas, touchX, 0f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerY = viewHeight / 2f
        updateGeometry()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false

        touchX = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The thumb whose value is nearest the touch is dragged, and a tie picks high:
                // with low 3, high 7 and a touch on 5, high moves.
                if (mode == Mode.LowAndHigh) {
                    val nearestValue = valueForX(touchX)
                    val diffHigh = abs(valueHigh - nearestValue)
                    val diffLow = abs(valueLow - nearestValue)

                    if (diffLow < diffHigh) {
                        movingLow = true
                    }
                }

                updateValueFromX(touchX)
            }
            MotionEvent.ACTION_MOVE -> {
                updateValueFromX(touchX)
                touching = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_UP applies the final position; a cancelled gesture keeps the last value
                // set during ACTION_MOVE.
                if (event.action == MotionEvent.ACTION_UP) updateValueFromX(touchX)
                touching = false
                seekbarChangeListener?.onTouchReleased()
                inidicatorView?.hide()
                if (mode == Mode.LowAndHigh) {
                    movingLow = false
                }
            }
        }

        // Returning true keeps the rest of the gesture's events coming to this view.
        invalidate()
        return true
    }
}
