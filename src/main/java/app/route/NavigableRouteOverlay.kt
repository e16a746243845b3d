/*
 * Draws a navigation route on a tiled map: the line is split at the current location into a passed
 * part and a part still ahead, with round start and end markers and debug markers and text on top.
 * Assigning route starts a load into RouteSimplifier, and its callback sets routeLoaded; onDraw
 * skips the line until then. Each frame first fills pointFilter with the visible area, which then
 * limits both the polylines and the markers. tmpPoint is one scratch point shared by every screen
 * conversion, so its x and y must be read before the next conversion.
 */
package app.route

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.geo.PolylineHelper
import app.navigation.NavigableRoute
import app.navigation.NavigationState
import app.overlay.MapOverlay2
import app.overlay.MapOverlay2.DrawTarget
import com.miberen.mapapp.LayerDimenIds
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.GeoPoint2
import res.ColorRes
import res.DimenRes

class NavigableRouteOverlay(ctx: Context) : MapOverlay2() {

    /**
     * Holds the loaded route points and returns the point list for the current zoom and base scale
     * in onDraw.
     */
    private val routeCache = RouteSimplifier()

    /**
     * routeLoaded is cleared before loading. Until the loadRoute callback sets it, onDraw draws only
     * markers and debug output, not the line.
     */
    var route: NavigableRoute? = null
        set(value) {
            // Assigning null skips the load and leaves routeLoaded as it was; onDraw then returns
            // at once because route is null.
            if (null != value) {
                routeLoaded = false
                // The callback's value becomes routeLoaded, so a load that reports false keeps the
                // line hidden while markers still draw.
                routeCache.loadRoute(value.getRoutePoints()) {
                    routeLoaded = it
                }
            }
            field = value
        }

    /**
     * One instance refilled by computeVisibleBoundingBox at the start of every onDraw.
     */
    private val pointFilter = BoundingBox()
    private val drawer = PolylineHelper()
    private val linePaint: Paint
    private val outlinePaint: Paint
    private var routeLoaded = false
    /**
     * Number of points handed to drawPolyline in the latest frame, counting any added current
     * location; only shown in the debug text.
     */
    private var drawnPoints = 0
    private val fillPaint: Paint
    private val markerPaint: Paint
    private val markerRadius = ctx.resources.getDimension(LayerDimenIds.routeMarkerRadius)
    private val startColor = ContextCompat.getColor(ctx, ColorRes.routeStart)
    private val endColor = ContextCompat.getColor(ctx, ColorRes.routeEnd)
    /**
     * Scratch target for toScreenPoint, overwritten by each conversion in onDraw, drawDebug and
     * drawPoint.
     */
    private val tmpPoint = FloatPoint(0f, 0f)
    private val appContext = ctx.applicationContext

    /**
     * Text Paint
     */
    private val debugPaint = Paint().apply {
        isAntiAlias = true
        color = Color.RED
        textSize = ctx.resources.getDimension(DimenRes.debugTextSize)
    }
    private val debugTextY = ctx.resources.getDimension(LayerDimenIds.debugTextY)
    private var routeStatus: NavigationState? = null

    private val debugLinePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(LayerDimenIds.debugLineWidth)
        color = Color.MAGENTA
    }
    private val circlePaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }
    private val circleRadius = ctx.resources.getDimension(LayerDimenIds.routePointRadius)

    init {
        linePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(LayerDimenIds.routeLineWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(ctx, ColorRes.routeLine)
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        // Copies linePaint's width, style, join and cap and changes only the color, so the passed
        // and ahead parts have the same shape.
        outlinePaint = Paint(linePaint).apply {
            color = ContextCompat.getColor(ctx, ColorRes.routePassed)
        }
        fillPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(LayerDimenIds.routePointRadius)
            style = Paint.Style.FILL
            color = Color.WHITE
        }

        markerPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
        }
    }

    /**
     * Read only by drawDebug, for the origin dot and the status text; null hides both.
     */
    fun setRouteStatus(status: NavigationState?) {
        this.routeStatus = status
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {

        // Without a route nothing is drawn, not even markers.
        val currentRoute = route ?: return

        // Must run before any drawing, since pointFilter bounds the polylines and the marker
        // checks below.
        mapView.computeVisibleBoundingBox(pointFilter)
        drawnPoints = 0

        if (routeLoaded) {
            val pointsInView = routeCache.pointsForZoom(mapView.zoomLevel, mapView.baseScale)
            val lastPassedIndex = currentRoute.findLastPassedIndex()

            // An index of 0 or less draws the whole line with linePaint. Example: with
            // lastPassedIndex 5, view points with route indexes 3, 5 and 7 split into [3, 5] drawn
            // as passed and [7] drawn as ahead.
            if (lastPassedIndex > 0) {
                val currentLocation = currentRoute.getCurrentLocation()

                //points already passed are drawn with the outline paint
                val passedPoints = pointsInView.filter { point ->
                    point.getRouteIndex() <= lastPassedIndex
                }
                if (passedPoints.isNotEmpty()) {
                    // The current location is added at the end here and at the front of the ahead
                    // part, so both parts meet at it; if it is null the parts are drawn unjoined.
                    val polyPoints = ArrayList<GeoPoint2>(passedPoints).apply {
                        //close the line with the current location
                        currentLocation?.let {
                            add(it)
                        }
                    }
                    drawer.drawPolyline(c, mapView, pointFilter, polyPoints, outlinePaint)
                    // Example: 2 passed points plus the location add 3.
                    drawnPoints += polyPoints.size
                }

                //points still ahead are drawn with the line paint
                val futurePoints = pointsInView.filter { point ->
                    point.getRouteIndex() > lastPassedIndex
                }
                if (futurePoints.isNotEmpty()) {
                    val polyPoints = ArrayList<GeoPoint2>(futurePoints).apply {
                        //start the line with the current location
                        currentLocation?.let {
                            add(0, it)
                        }
                    }
                    drawer.drawPolyline(c, mapView, pointFilter, polyPoints, linePaint)
                    drawnPoints += polyPoints.size
                }

            } else {
                //no passed point known - we just draw the complete line
                drawer.drawPolyline(c, mapView, pointFilter, pointsInView, linePaint)
                // Assigned instead of added because this is the only polyline in this branch.
                drawnPoints = pointsInView.size
            }
        }

        // Markers are drawn after the lines so they sit on top. They are drawn even before
        // routeLoaded is set, but only inside the visible box.
        val start = currentRoute.getFirstPoint()
        // Each marker is drawn only if its point lies in the visible box.
        if (pointFilter.contains(start)) {
            mapView.toScreenPoint(start, tmpPoint)
            markerPaint.color = startColor
            c.drawCircle(tmpPoint.x, tmpPoint.y, markerRadius, markerPaint)
        }
        val end = currentRoute.getLastPoint()
        if (pointFilter.contains(end)) {
            mapView.toScreenPoint(end, tmpPoint)
            markerPaint.color = endColor
            c.drawCircle(tmpPoint.x, tmpPoint.y, markerRadius, markerPaint)
        }

        drawDebug(c, mapView, currentRoute)

    }

    private fun drawDebug(c: Canvas, mapView: TiledMapView, currentRoute: NavigableRoute) {

        currentRoute.getCurrentStep()?.let { step ->

            mapView.toScreenPoint(step.start, tmpPoint)
            // Copied out because the next toScreenPoint call overwrites tmpPoint.
            val startX = tmpPoint.x
            val startY = tmpPoint.y

            mapView.toScreenPoint(step.end, tmpPoint)
            c.drawLine(startX, startY, tmpPoint.x, tmpPoint.y, debugLinePaint)
        }

        drawPoint(c, mapView, currentRoute.getCurrentPoint(), Color.MAGENTA)
        routeStatus?.getOrigin()?.let {
            drawPoint(c, mapView, it, Color.YELLOW)
        }
        drawPoint(c, mapView, currentRoute.getCurrentLocation(), Color.CYAN)

        val line1y = debugTextY
        c.drawText("Drawn Points: $drawnPoints", 32f, line1y, debugPaint)

        routeStatus?.let {
            val line2y = line1y + debugPaint.textSize * 1.3f
            c.drawText(it.getStatus().getDisplayName(appContext), 32f, line2y, debugPaint)
        }
    }

    /**
     * A null point draws nothing; circlePaint's color is set for each call.
     */
    private fun drawPoint(c: Canvas, mapView: TiledMapView, gp: GeoPoint2?, color: Int) {
        if (gp == null) {
            return
        }
        mapView.toScreenPoint(gp, tmpPoint)
        circlePaint.color = color
        c.drawCircle(tmpPoint.x, tmpPoint.y, circleRadius, circlePaint)
    }

    override fun getDescription(ctx: Context): String {
        return "NavigableRouteOverlay"
    }
}
