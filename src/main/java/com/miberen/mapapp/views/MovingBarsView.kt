/*
 * Keeps a row of 24 integer bars and draws them as rectangles, newest at the right, scaled against
 * the largest value ever added. addValue shifts a value in and drops the oldest, and onSizeChanged
 * sets the bar width that onDraw relies on.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import res.DimenRes

import java.util.Collections

import kotlin.math.max

/**
 * A view showing a lineup of bars.
 * When a new bar is added all other bars are shifted one position.
 * Max. 24 bars are supported.
 */
class MovingBarsView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    private var width = 0f
    private var height = 0f
    private var barWidth = 0f
    /**
     * Only grows in addValue, so bars stay scaled to the all-time peak; currentMax scans just the
     * values still shown.
     */
    private var maxValue = 0

    private val barCount = 24
    internal val values = ArrayList<Int>(barCount)
    private var barGap = resources.getDimension(DimenRes.line_width_thin)
    private var minBarHeight = resources.getDimension(DimenRes.line_width_thin)

    private val barPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.BLUE
    }

    init {
        for (i in 0 until barCount) {
            values.add(i, 0)
        }
    }

    fun addValue(value: Int) {
        maxValue = max(maxValue, value)
        // Rotating right moves the oldest, last value to index 0, where the new value overwrites
        // it.
        Collections.rotate(values, 1)
        values[0] = value
    }

    val currentMax: Int
        get() {
            var result = 0
            values.forEach {
                result = max(it, result)
            }
            return result
        }

    override fun onDraw(canvas: Canvas) {
        var factor = height
        // With height 100 and maxValue 50, factor is 2, so a value of 25 reaches halfway up; zero
        // and negative values get a minBarHeight stub instead.
        if (maxValue > 0) factor /= maxValue.toFloat()

        var posX = width - barGap

        for (v in values) {
            posX -= (barWidth + barGap)

            var top = height - minBarHeight
            if (v > 0) {
                top = (height - v * factor)
            }

            canvas.drawRect(posX, top, posX + barWidth, height, barPaint)
        }

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()

        barWidth = (width - values.size * barGap) / barCount
    }
}
