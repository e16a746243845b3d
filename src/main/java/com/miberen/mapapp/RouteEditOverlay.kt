package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.widget.ImageView
import app.overlay.MapOverlay2
import app.overlay.MarkerPainter
import geo2.FloatPoint
import geo2.GeoPoint

/** The route line being drawn or edited on the map: its points joined by a line, optionally with a marker on each point. */
class RouteEditOverlay(ctx: Context, color: Int, strokeWidth: Float, spotView: ImageView?,
                       private val showPoints: Boolean) : SpotOverlay(ctx, spotView) {

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.color = color
        this.strokeWidth = strokeWidth
    }

    private val markerPainter = MarkerPainter(ctx)

    private val points = ArrayList<GeoPoint>()

    /** The id of the stored route being edited, -1 for a new one. */
    var routeId = -1L
        private set

    private val path = Path()

    private val scratch = FloatPoint(0f, 0f)

    val pointCount: Int
        get() = points.size

    fun getPoints(): List<GeoPoint> = synchronized(points) { ArrayList(points) }

    /** Replaces the points with those of the stored route [id]. */
    fun setRoute(routePoints: List<GeoPoint>, id: Long) {
        synchronized(points) {
            points.clear()
            points.addAll(routePoints)
        }
        routeId = id
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        synchronized(points) {
            if (points.isEmpty()) return
            path.reset()
            for ((i, gp) in points.withIndex()) {
                projectPoint(mapView, gp, matrix, scratch)
                if (i == 0) path.moveTo(scratch.x, scratch.y) else path.lineTo(scratch.x, scratch.y)
            }
            canvas.drawPath(path, linePaint)
            if (showPoints) {
                for (gp in points) {
                    projectPoint(mapView, gp, matrix, scratch)
                    markerPainter.drawMarker(canvas, scratch.x, scratch.y, false)
                }
            }
        }
    }
}
