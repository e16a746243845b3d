/*
 * Draws a compass rose at a fixed spot, margin + half from the canvas origin, ignoring the map
 * position, drawTarget and matrix. Two half-arrow triangles are built once in init; each draw
 * paints them in north colours, rotates 180 degrees and paints them again in south colours, all
 * rotated by mapRotation.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.TiledMapView
import res.DimenRes

/**
 * Rotates a north arrow based on the current map rotation.
 *
 */
class NorthArrowOverlay(ctx: Context) : MapOverlay2() {

    private val shadowColor = Color.parseColor("#88888888")
    private val northColor = Color.parseColor("#ffcc3333")
    private val northShadowColor = Color.parseColor("#ff990000")
    private val southColor = Color.parseColor("#ffcccccc")
    private val southShadowColor = Color.parseColor("#fff0f0f0")

    private val arrowPaint : Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private val circlePaint : Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.lineWidth)
    }

    private val size: Float = ctx.resources.getDimension(DimenRes.compassSize)

    private val half: Float = size / 2f

    private val northArrow = Path() // the north arrow

    private val southArrow = Path() // the south arrow

    private val margin: Float = ctx.resources.getDimension(DimenRes.compassMargin)

    /**
     * Equal to half, so the background disc spans exactly size.
     */
    private val circleRadius: Float = half // the size for the circle

    /**
     * For example, size 64 gives width 8 and an arrow length of 3.5 * 8 = 28, which stays inside
     * the 32 px radius.
     */
    private val arrowWidth: Float = size / 8f // the width of one arrow.

    /**
     * The north path is the left half of a triangle from the centre to the tip; the south path
     * mirrors it to the right, so the two together form one two-tone arrow.
     */
    init {
        val cx = margin + half
        val cy = margin + half

        northArrow.reset()
        northArrow.moveTo(cx, cy)
        northArrow.lineTo(cx - arrowWidth, cy)
        northArrow.lineTo(cx, cy - arrowWidth * 3.5f)
        northArrow.lineTo(cx, cy)
        northArrow.close()

        southArrow.reset()
        southArrow.moveTo(cx, cy)
        southArrow.lineTo(cx + arrowWidth, cy)
        southArrow.lineTo(cx, cy - arrowWidth * 3.5f)
        southArrow.lineTo(cx, cy)
        southArrow.close()
    }

    private fun drawRose(canvas: Canvas, mapView: TiledMapView) {
        circlePaint.style = Paint.Style.FILL
        circlePaint.color = shadowColor
        val cx = margin + half
        val cy = margin + half
        canvas.drawCircle(cx, cy, circleRadius, circlePaint)

        canvas.save()
        // Rotating around the rose centre turns the arrows with the map while the disc stays in
        // place.
        canvas.rotate(mapView.mapRotation, cx, cy)
        arrowPaint.color = northColor
        canvas.drawPath(northArrow, arrowPaint)
        arrowPaint.color = northShadowColor
        canvas.drawPath(southArrow, arrowPaint)

        // A second 180-degree turn draws the same pair pointing the other way in south colours.
        canvas.rotate(180f, cx, cy)
        arrowPaint.color = southColor
        canvas.drawPath(northArrow, arrowPaint)
        arrowPaint.color = southShadowColor
        canvas.drawPath(southArrow, arrowPaint)
        canvas.restore()

        circlePaint.style = Paint.Style.FILL
        circlePaint.color = Color.WHITE
        // White hub drawn last over the arrows' join; with size 64 its radius is 2 px.
        canvas.drawCircle(cx, cy, arrowWidth / 4f, circlePaint)
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        drawRose(canvas, mapView)
    }
}
