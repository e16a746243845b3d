/*
 * Gives line overlays shared drawing state: three stroke paints chosen by a format number,
 * resolved theme colours, and marker and arrow sizes derived from a base stroke width. Subclasses
 * pick a paint through paintFor and draw with drawSegment or drawPoints. setColor, setStrokeWidth
 * and setScale change the paints and sizes in place, so later draws use the new values.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import geo2.BoundingBox
import geo2.FloatPoint
import app.overlay.MapOverlay2
import res.DimenRes

/**
 * Base class for line overlays.
 */
abstract class LineOverlayBase protected constructor(ctx: Context) : MapOverlay2() {

    private val appContext: Context = ctx.applicationContext

    val bounds = BoundingBox()

    val startPoint = FloatPoint(0f, 0f)

    val endPoint = FloatPoint(0f, 0f)

    private val pathBuffer = Path()

    var baseStrokeWidth = ctx.resources.getDimension(DimenRes.baseStrokeWidth)
        private set

    val colorHighlight = ContextCompat.getColor(ctx, ColorResIds.highlight)
    val colorPrimary = ContextCompat.getColor(ctx, ColorResIds.primary)
    val colorSecondary = ContextCompat.getColor(ctx, ColorResIds.secondary)
    val colorTertiary = ContextCompat.getColor(ctx, ColorResIds.tertiary)
    val colorOutline = ContextCompat.getColor(ctx, ColorResIds.outline)
    val colorOutlineAlt = ContextCompat.getColor(ctx, ColorResIds.outlineAlt)
    val colorMuted = ContextCompat.getColor(ctx, ColorResIds.muted)
    val colorFaint = ContextCompat.getColor(ctx, ColorResIds.faint)

    /**
     * Marker radius and arrow size are multiples of baseStrokeWidth, and setScale recomputes both;
     * a width of 2 gives a radius of 10 and an arrow size of 5.
     */
    var markerRadius = 5 * baseStrokeWidth

    var arrowSize = 2.5f * baseStrokeWidth

    val touchRadius = ctx.resources.getDimension(DimenResIds.touchRadius)

    private val primaryPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = colorOutline
        strokeWidth = ctx.resources.getDimension(DimenRes.lineStrokeWidth)
        isAntiAlias = true
    }

    /**
     * Copies primaryPaint's stroke settings and changes only the colour. dashedPaint then copies
     * this paint and adds dashes whose on and off lengths both equal the line stroke width.
     */
    private val secondaryPaint = Paint(primaryPaint).apply { color = colorOutlineAlt }
    private val dashedPaint = Paint(secondaryPaint).apply {
        val routeStrokeWidth = ctx.resources.getDimension(DimenRes.lineStrokeWidth)
        pathEffect = DashPathEffect(floatArrayOf(routeStrokeWidth, routeStrokeWidth), 0f)
    }

    /**
     * Format 0 selects the primary paint and 1 the secondary paint; any other value, negative ones
     * included, selects the dashed paint.
     */
    protected fun paintFor(arrowsOutStyle: Int): Paint {
        return when (arrowsOutStyle) {
            0 -> primaryPaint
            1 -> secondaryPaint
            else -> dashedPaint
        }
    }

    open fun setScale(scale: Float) {
        baseStrokeWidth = scale
        markerRadius = 5 * baseStrokeWidth
        arrowSize = 2.5f * baseStrokeWidth
    }

    /**
     * Setting color also resets alpha, so the 80% alpha (204) is applied after it on the secondary
     * and dashed paints; the primary paint keeps the colour's own alpha.
     */
    open fun setColor(color: Int) {
        primaryPaint.color = color
        secondaryPaint.color = color
        secondaryPaint.alpha = (255f * 0.8f).toInt()
        dashedPaint.color = color
        dashedPaint.alpha = (255f * 0.8f).toInt()
    }

    open fun setStrokeWidth(strokeWidth: Float) {
        primaryPaint.strokeWidth = strokeWidth
        secondaryPaint.strokeWidth = strokeWidth
        // Dash intervals follow the new width, so a width of 4 gives dashes 4 long with gaps of 4.
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(strokeWidth, strokeWidth), 0f)
    }

    fun drawSegment(c: Canvas, startX: Float, startY: Float, stopX: Float, stopY: Float, format: Int) {
        val paint = paintFor(format)

        // Formats below 3 use drawLine. Formats 3 and above go through the shared pathBuffer,
        // which is reset first so it holds only this segment. Format 2 draws the dashed paint as a
        // line, and format 5 draws it as a path.
        if (format < 3) {
            c.drawLine(startX, startY, stopX, stopY, paint)
        } else {
            pathBuffer.reset()
            pathBuffer.moveTo(startX, startY)
            pathBuffer.lineTo(stopX, stopY)
            c.drawPath(pathBuffer, paint)
        }
    }

    fun drawPoints(c: Canvas, p0: FloatPoint, p1: FloatPoint, format: Int) {
        drawSegment(c, p0.x, p0.y, p1.x, p1.y, format)
    }
}
