package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import app.geo.PolylineHelper
import app.overlay.MapOverlay2
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.Orientation
import geo2.TrackPoint
import res.ColorRes
import res.DimenRes
import kotlin.math.min

/**
 * Track icon overlay
 *
 * @param color The color to be used for the arrow/circle.
 * @param density The density factor.
 * @param trackIconStart The type of icon used at the start of the track.
 */
class TrackIconOverlay(
    ctx: Context,
    color: Int,
    density: Float,
    trackIconStart: IconFactory.WaypointType
) : LocationOverlay(ctx) {

    companion object

    private var lastPoint: GeoPoint? = null
    private var totalLength = 0.0
    private val trail = ArrayList<TrackPoint>()
    private val tmpPoint = FloatPoint()
    private val prevPoint = FloatPoint()
    private val bounds = BoundingBox()
    private val fadeEnabled = true
    private val interpolator = DecelerateInterpolator()

    private val iconSizePx = ctx.resources.getDimensionPixelSize(LayerDimenIds.trackIconSpacing)
    /**
     * Squared so spacing checks compare against squared screen distances without taking a square
     * root.
     */
    private val minDistSq = iconSizePx * iconSizePx

    private val points by lazy { Array(4) { FloatPoint() } }
    private val pathPointState by lazy { PolylineHelper() }
    private val pathState by lazy { PolylineHelper.PointOnLine() }

    private val icon = IconFactory(ctx).getIcon(trackIconStart)!!

    /**
     * The icon scale dependent on density.
     */
    private var iconScale = 3 * density

    /**
     * The arrow path drawn for moving trail points.
     */
    private val arrowPath: Path = Path().apply {
        moveTo(0f, 0f)
        lineTo(6f * density, 14f * density)
        lineTo(0f, 11f * density)
        lineTo(-6f * density, 14f * density)
        close()
    }

    /**
     * The fill paint for the arrow/circle.
     */
    private val fillPaint: Paint = Paint().apply {
        this.style = Paint.Style.FILL
        isAntiAlias = true
        this.color = color
        alpha = 255
    }

    /**
     * The stroke paint for the arrow/circle.
     */
    private val strokePaint: Paint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
        this.color = ContextCompat.getColor(ctx, ColorRes.strokeColor)
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        setShadowLayer(
            ctx.resources.getDimension(LayerDimenIds.shadowRadius),
            ctx.resources.getDimension(LayerDimenIds.shadowDx),
            ctx.resources.getDimension(LayerDimenIds.shadowDy),
            ContextCompat.getColor(ctx, ColorRes.shadowColor)
        )
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        if (trail.size < 1) {
            return
        }
        mapView.computeVisibleBoundingBox(bounds)
        // The newest point sits at index 0, so at most the 500 most recent points are drawn.
        val numPoints = min(trail.size, 500)

        var prevPt: GeoPoint? = null
        for (i in 0 until numPoints) {
            val pt = trail[i]
            val currPt = pt.toGeoPoint()
            if (bounds.contains(currPt)) {
                // The first visible point only seeds prevPoint and draws nothing. Later points
                // draw only when more than iconSizePx from the last drawn marker.
                if (prevPt != null) {
                    mapView.toScreenPoint(currPt, tmpPoint)
                    // only draw when far enough from the previously drawn marker
                    if (distanceSquared(prevPoint, tmpPoint) > minDistSq) {
                        if (fadeEnabled) {
                            applyFade(strokePaint, i)
                            applyFade(fillPaint, i)
                        }

                        // Below speed 2 a circle is drawn, otherwise an arrow rotated to the
                        // point's bearing. Fill is drawn after stroke so it lies on top.
                        if (pt.speed < 2f) {
                            canvas.drawCircle(tmpPoint.x, tmpPoint.y, iconScale, strokePaint)
                            canvas.drawCircle(tmpPoint.x, tmpPoint.y, iconScale, fillPaint)
                        } else {
                            canvas.save()
                            canvas.translate(tmpPoint.x, tmpPoint.y)
                            canvas.rotate(pt.bearing)
                            canvas.drawPath(arrowPath, strokePaint)
                            canvas.drawPath(arrowPath, fillPaint)
                            canvas.restore()
                        }

                        prevPoint.x = tmpPoint.x
                        prevPoint.y = tmpPoint.y
                    }
                } else {
                    mapView.toScreenPoint(currPt, prevPoint)
                }
                prevPt = currPt
            }
        }

        // The icon is drawn after the trail so it sits above the markers, and only while lastPoint
        // is inside the visible bounds.
        lastPoint?.takeIf { bounds.contains(it) }?.let { latest ->
            mapView.toScreenPoint(latest, tmpPoint)
            icon.drawAt(canvas, tmpPoint)
        }
    }

    private fun applyFade(paint: Paint, pos: Int) {
        // the oldest trail markers (from position 490 on) fade out
        if (pos >= 490) {
            // Positions 490 to 499 map to inputs 1.0 down to 0.1. For example, pos 495 gives 0.5,
            // which decelerates to 0.75, giving alpha 191.
            paint.alpha = (interpolator.getInterpolation((500 - pos) / 10.0f) * 255).toInt()
        } else {
            paint.alpha = 255
        }
    }

    private fun distanceSquared(a: FloatPoint, b: FloatPoint): Double = with(b.x - a.x) {
        val y = b.y - a.y
        (this * this + y * y).toDouble()
    }

    /**
     * Draw this overlay onto a canvas.
     *
     * @param canvas The canvas to draw this overlay onto.
     */
    override fun drawOnto(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        // Example for a 200×100 canvas: padding 6.25 and squareSize 25. The points run from (6.25,
        // 93.75) through (75, 25) and (125, 75) to (193.75, 6.25).
        val padding = min(w / 2f, h / 2f) / 8f
        val squareSize = min(w, h) / 4f

        points[0].setXY(0 + padding, h - padding)
        points[1].setXY(w / 2f - squareSize, h / 2f - squareSize)
        points[2].setXY(w / 2f + squareSize, h / 2f + squareSize)
        points[3].setXY(w - padding, 0 + padding)

        totalLength = pathPointState.polylineLength(points)

        var accu = 0f
        // The do-while draws at least one arrow even when the polyline length is zero. Arrows are
        // spaced iconSizePx apart along the line.
        do {
            pathPointState.pointAlongLine(points, accu, pathState)

            canvas.save()

            canvas.translate(pathState.point.x, pathState.point.y)
            canvas.rotate(pathState.angle.toFloat() + 90f)
            canvas.drawPath(arrowPath, strokePaint)
            canvas.drawPath(arrowPath, fillPaint)

            canvas.restore()

            accu += iconSizePx
        } while (accu < totalLength)
    }

    /**
     * Updates the location. The new location is added to the trail.
     *
     * @param loc          The new location.
     * @param orientation  The new orientation, may be null.
     * @param record       Only when set, the location is added.
     */
    override fun updateLocation(loc: Location, orientation: Orientation?, record: Boolean) {
        if (active && record) {
            val newPoint = TrackPoint(loc, orientation?.azimuth ?: 0f)
            if (lastPoint == null) {
                lastPoint = newPoint.toGeoPoint()
            }
            // Inserted at the front so index 0 is always the newest point. The trail only grows;
            // drawing is what caps it at 500.
            trail.add(0, newPoint)
        }
    }

    /**
     * Sets the color of the fill paint.
     *
     * @param zoom The color
     */
    override fun setZoom(zoom: Int) {
        fillPaint.color = zoom
    }

    /**
     * Sets the stroke width of the fill paint.
     *
     * @param bearing the stroke width
     */
    override fun setBearing(bearing: Float) {
        fillPaint.strokeWidth = bearing
    }
}
