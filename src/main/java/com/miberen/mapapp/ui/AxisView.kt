/*
 * Draws a simple line chart. setCurve stores the points along with their x and y extremes. onDraw
 * maps each point linearly into the padded view, leaving a snapSize band at the top, and draws the
 * vertical marks, the curve path and the label. An empty list leaves the previous range in place,
 * and the marks are still placed by that range.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

/**
 * A chart of one curve of (x, y) values (e.g. speed over distance) with vertical marks at [xAxisExtraLabels]
 * and an optional label drawn over it.
 */
class AxisView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /** Label drawn in the chart's top left corner, e.g. "[calculated]". */
    var viewLabel: String? = null

    var viewLabelTextSize: Float = 0f

    /** X values where a vertical mark is drawn (segment starts). */
    val xAxisExtraLabels = ArrayList<Float>()

    /** The curve's values, as given to [setCurve]. */
    var values: List<PointF> = emptyList()
        private set

    private var curvePaint = Paint()
    private var snapSize = 0f
    private var minX = 0f
    private var maxX = 0f
    private var minY = 0f
    private var maxY = 0f

    private val markPaint = Paint().apply { color = Color.GRAY; strokeWidth = 1f }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    /**
     * Sets the curve and computes its value range; may run off the main thread, the caller invalidates.
     */
    fun setCurve(values: List<PointF>, paint: Paint, snapSize: Float, ctx: Context) {
        this.values = values
        this.curvePaint = paint
        this.snapSize = snapSize
        if (values.isNotEmpty()) {
            minX = values.minOf { it.x }
            maxX = values.maxOf { it.x }
            minY = values.minOf { it.y }
            maxY = values.maxOf { it.y }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = height - paddingTop - paddingBottom - snapSize
        if (w <= 0f || h <= 0f) return
        // A flat or single-point range would divide by zero, so a span of 1 is used. For example,
        // if every y is 5, then dy = 1 and y - minY = 0, and every point lands on the bottom edge.
        val dx = if (maxX > minX) maxX - minX else 1f
        val dy = if (maxY > minY) maxY - minY else 1f
        fun sx(x: Float) = paddingLeft + (x - minX) / dx * w
        // Screen y grows downward, so the scaled value is subtracted from the bottom: minY maps to
        // paddingTop + snapSize + h, and maxY maps to paddingTop + snapSize.
        fun sy(y: Float) = paddingTop + snapSize + h - (y - minY) / dy * h
        for (x in xAxisExtraLabels) {
            // Marks run from the top padding down through the snapSize band to the bottom of the
            // plot area.
            canvas.drawLine(sx(x), paddingTop.toFloat(), sx(x), paddingTop + snapSize + h, markPaint)
        }
        // A path needs at least two points to form a line, so a single point draws no curve.
        if (values.size > 1) {
            val path = Path()
            values.forEachIndexed { i, p -> if (i == 0) path.moveTo(sx(p.x), sy(p.y)) else path.lineTo(sx(p.x), sy(p.y)) }
            canvas.drawPath(path, curvePaint)
        }
        viewLabel?.let {
            if (viewLabelTextSize > 0f) labelPaint.textSize = viewLabelTextSize
            // drawText positions text by its baseline, so adding the text size puts the label's
            // top at about the top padding.
            canvas.drawText(it, paddingLeft.toFloat(), paddingTop + labelPaint.textSize, labelPaint)
        }
    }
}
