/*
 * Holds the paints and pixel measurements used to draw a scale with lines, dashes and labels,
 * built once from resources and optional styled attributes. Defaults come from dimension and color
 * resources, and the constructor overrides colors and label visibility from the mapScaleAttrs
 * attributes when they are given. Label size, total width and text offset are derived from the
 * dash length and the label text size. Callers read the public paints and sizes, and drawLine
 * draws a dashed segment through a reused Path.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.StyleableIds
import kotlin.math.ceil

class ElevationMarkerStyle(ctx: Context, attrs: AttributeSet?) {

    companion object {
    }

    var valueColor: Int = Color.WHITE
        private set

    private var highlightColor: Int = Color.parseColor("#ff3333cc")

    val valuePaint: Paint = Paint().apply {
        color = Color.parseColor("#ff33cc33")
        textSize = 24f
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(res.DimenRes.strokeWidth)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeMiter = ctx.resources.getDimension(res.DimenRes.strokeMiter)
    }

    private val lineColor: Int = ContextCompat.getColor(ctx, res.ColorRes.defaultLine)

    private val textColor: Int = ContextCompat.getColor(ctx, res.ColorRes.defaultText)

    val linePaint: Paint = Paint().apply {
        color = lineColor
        strokeWidth = ctx.resources.getDimension(res.DimenRes.strokeWidth)
        style = Paint.Style.STROKE
    }

    /**
     * The copy takes linePaint's color, width and style. The dash effect is added only to this
     * copy in init, so linePaint stays solid.
     */
    val dashPaint: Paint = Paint(linePaint)

    val labelPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = textColor
        textAlign = Paint.Align.RIGHT
    }

    val axisTextPaint = TextPaint()

    /**
     * Only a real change recomputes the label space. With labels shown it is five text sizes wide
     * and two high; otherwise it is defaultPadding in both directions.
     */
    var showLabels = true
        set(value) {
            if (value != field) {
                field = value
                labelWidth = if (showLabels) labelPaint.textSize * 5 else defaultPadding
                labelHeight = if (showLabels) labelPaint.textSize * 2 else defaultPadding
            }
        }

    private val path = Path()

    var dashLength: Float = 0f
        private set

    var defaultPadding: Float = 0f
        private set

    var barLength: Float = 0f
        private set

    var barInset: Float = 0f
        private set

    var labelWidth: Float = 0f
        private set

    var labelHeight: Float = 0f
        private set

    var textOffset: Float = 0f
        private set

    var totalWidth: Float = 0f
        private set

    var tickSpacing: Float = 0f
        private set

    var cellSize: Float = 0f
        private set

    init {
        axisTextPaint.apply {
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            textSize = ctx.resources.getDimension(res.DimenRes.textSize)
        }

        // Each attribute overrides its default only when present, and the TypedArray is recycled
        // once read.
        if (attrs != null) {
            val ta = ctx.obtainStyledAttributes(attrs, StyleableIds.mapScaleAttrs)
            if (ta.hasValue(StyleableIds.valueColor)) valueColor =
                ta.getColor(StyleableIds.valueColor, valueColor)
            if (ta.hasValue(StyleableIds.highlightColor)) highlightColor =
                ta.getColor(StyleableIds.highlightColor, highlightColor)
            // This assignment runs the setter, but labelWidth and labelHeight are recomputed from
            // labelTextSize further down regardless.
            if (ta.hasValue(StyleableIds.showLabels)) showLabels =
                ta.getBoolean(StyleableIds.showLabels, showLabels)
            // One attribute colors both the solid and the dashed line paints.
            if (ta.hasValue(StyleableIds.lineColor)) {
                val color = ta.getColor(StyleableIds.lineColor, lineColor)
                linePaint.color = color
                dashPaint.color = color
            }
            if (ta.hasValue(StyleableIds.textColor)) {
                labelPaint.color = ta.getColor(StyleableIds.textColor, textColor)
            }

            ta.recycle()
        }

        val r = ctx.resources
        val dl = r.getDimension(res.DimenRes.dashLength)
        // Dash and gap are both dl long, starting at phase 0.
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(dl, dl), 0F)

        dashLength = dl
        defaultPadding = r.getDimension(DimenResIds.defaultPadding)
        barLength = dl
        barInset = dl

        val labelTextSize = r.getDimension(DimenResIds.labelTextSize)
        // For example, a label text size of 20 px with labels shown gives labelWidth 100 and
        // labelHeight 40.
        labelWidth = if (showLabels) labelTextSize * 5 else defaultPadding
        labelHeight = if (showLabels) labelTextSize * 2 else defaultPadding

        val extraWidth = r.getDimensionPixelSize(DimenResIds.extraWidth)
        // Adds dash length, label text size and inset, rounds up to whole pixels, then adds
        // extraWidth. For example, 10 + 20.5 + 10 = 40.5 rounds to 41, and an extraWidth of 4
        // gives 45.
        totalWidth = (ceil(dashLength + labelTextSize + barInset).toInt() + extraWidth).toFloat()
        // For example, a barInset of 10 and a label text size of 20.5 give 10 + 21 / 2 = 20.5.
        textOffset = barInset + ceil(labelTextSize.toDouble()).toFloat() / 2f

        tickSpacing = r.getDimension(res.DimenRes.cellSpacing)
        cellSize = r.getDimension(res.DimenRes.cellSpacing)

        // labelPaint receives the label size only here, after the label space above was derived
        // from the same value.
        labelPaint.textSize = labelTextSize
    }

    /**
     * Draw a line segment.
     *
     * @param canvas Canvas
     * @param x1 Absolute x-coordinate of the starting point
     * @param y1 Absolute y-coordinate of the starting point
     * @param x2 Absolute x-coordinate of the end point
     * @param y2 Absolute y-coordinate of the end point
     */
    fun drawLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        // Reset clears the previous segment, because the single Path object is reused on every
        // call.
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        canvas.drawPath(path, dashPaint)
    }
}
