/*
 * Draws computed route alternatives on a TiledMapView. setRoutes builds one RouteSegment for each
 * result that has waypoints, and each segment loads its own ZoomTrackCache; the segment's onReady
 * marks it finished and calls release on the last map view that drew. onDraw clips to the visible
 * bounding box, draws the finished non-selected segments with the faint outline paint, then draws
 * the selected segment on top with the route paint and coloured start and end dots. Unfinished
 * segments are skipped until their cache reports ready.
 */
package app.route

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.geo.PolylineHelper
import app.geo.ZoomTrackCache
import app.overlay.MapOverlay2
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint2
import geo2.RouteResult
import res.ColorRes

class RouteOverlay(ctx: Context) : MapOverlay2() {

    private val pathRenderer = PolylineHelper()
    private val viewportFilter = BoundingBox()
    /**
     * Shared by drawEndpoint calls; its coordinates are overwritten on each call.
     */
    private val scratchPoint = FloatPoint()

    private val routePaint: Paint
    private val outlinePaint: Paint
    private val dotPaint: Paint
    private val dotRadius: Float
    private val startColor: Int
    private val endColor: Int

    /**
     * Stored during onDraw so onReady can reach the view; it stays null until the first draw with
     * routes, so segments that finish before then call no release.
     */
    private var mapView: TiledMapView? = null
    /**
     * Indexes segments, not routes, so results skipped for null waypoints shift the numbering; an
     * out-of-range value draws no highlighted route.
     */
    private var selectedIndex = 0
    private var routes: List<RouteResult>? = null
    private val segments = mutableListOf<RouteSegment>()

    init {
        val res = ctx.resources
        routePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = res.getDimension(DimenResIds.routeStrokeWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(ctx, ColorRes.routeColor)
            // 196 of 255 is about 77% opacity.
            alpha = 196
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        outlinePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = res.getDimension(DimenResIds.routeOutlineWidth)
            style = Paint.Style.STROKE
            color = Color.BLACK
            // 96 of 255 is about 38% opacity, which keeps alternatives fainter than the selected
            // route.
            alpha = 96
        }
        dotPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
        }
        // Radius equals the route stroke width, so each dot is twice as wide as the line.
        dotRadius = res.getDimension(DimenResIds.routeStrokeWidth)
        startColor = ContextCompat.getColor(ctx, ColorRes.routeStartColor)
        endColor = ContextCompat.getColor(ctx, ColorRes.routeEndColor)
    }

    override fun getDescription(ctx: Context): String = ctx.getString(StringRes.routeOverlayDescription)

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        // A null or empty route list returns before mapView is stored.
        val routes = this.routes ?: return
        if (routes.isEmpty()) return

        this.mapView = mapView
        mapView.computeVisibleBoundingBox(viewportFilter)
        val zoom = mapView.zoomLevel
        val baseScale = mapView.baseScale

        // Alternatives are drawn first so the selected route paints over them.
        for ((i, segment) in segments.withIndex()) {
            if (i != selectedIndex && segment.finished) {
                val track = segment.pathGen.getLevelForZoom(zoom, baseScale)
                pathRenderer.drawPolyline(canvas, mapView, viewportFilter, track, outlinePaint)
            }
        }

        if (selectedIndex < segments.size) {
            val segment = segments[selectedIndex]
            if (segment.finished) {
                val track = segment.pathGen.getLevelForZoom(zoom, baseScale)
                pathRenderer.drawPolyline(canvas, mapView, viewportFilter, track, routePaint)
                drawEndpoint(canvas, mapView, track.first(), startColor)
                drawEndpoint(canvas, mapView, track.last(), endColor)
            }
        }
    }

    private fun drawEndpoint(canvas: Canvas, view: TiledMapView, point: GeoPoint2, color: Int) {
        // Uses the viewport box computed earlier in the same onDraw, so an endpoint off screen
        // draws nothing.
        if (viewportFilter.contains(point)) {
            view.toScreenPoint(point, scratchPoint)
            dotPaint.color = color
            canvas.drawCircle(scratchPoint.x, scratchPoint.y, dotRadius, dotPaint)
        }
    }

    fun setSelectedIndex(index: Int) {
        this.selectedIndex = index
    }

    fun setRoutes(routeResults: List<RouteResult>?) {
        // Null or empty input keeps the old segments, but routes is still replaced, so onDraw then
        // returns early. Results without waypoints get no segment.
        if (!routeResults.isNullOrEmpty()) {
            segments.clear()
            for (rr in routeResults) {
                val wps = rr.waypoints ?: continue
                val generator = ZoomTrackCache()
                val segment = RouteSegment(rr, generator)
                // The segment is the load callback, and its onReady flips finished once the levels
                // exist.
                generator.loadGpsPoints(wps, segment)
                segments.add(segment)
            }
        }
        this.routes = routeResults
    }

    private inner class RouteSegment(
        @Suppress("unused") private val route: RouteResult,
        val pathGen: ZoomTrackCache,
    ) : ZoomTrackCache.Callback {
        var finished: Boolean = false
            private set

        /**
         * Marks the segment drawable and calls release on the view stored by the last onDraw, if
         * there was one.
         */
        override fun onReady(pdg: ZoomTrackCache) {
            finished = true
            mapView?.release()
        }
    }
}
