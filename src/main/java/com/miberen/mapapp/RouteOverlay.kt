/*
 * Draws one or more routes as a map overlay, with each track held as point lists plus zoom-level
 * caches built from them. onDraw walks the visible tracks under the tracks lock. For each one it
 * draws the contour line, or the point polyline when no contour cache is ready, then spaced dots
 * and start/end icons. After the tracks it draws a dashed line to the current location and a
 * labelled highlight circle. loadRouteTracks and addRoute replace the whole track list, and
 * saveState/restoreState carry track ids and the highlight point across recreation. Touch
 * hit-testing uses the map view and visible box stored by the last onDraw, so it finds nothing
 * before the first draw.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.DashEffects
import app.bulkdownload.RouteDatabase
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import kotlin.math.max
import kotlin.math.min
import app.overlay.MapOverlay2
import res.ColorRes
import res.DimenRes
import app.geo.ColorUtils2
import app.geo.PolylineHelper
import app.geo.ZoomTrackCache

/**
 * color replaces palette slot 0 and strokeWidth sets both the line width and the dot radii. Both
 * icon types must resolve, or construction throws.
 */
class RouteOverlay(
    ctx: Context,
    color: Int,
    strokeWidth: Float,
    trackIconStart: IconFactory.WaypointType = IconFactory.WaypointType.TrackStart,
    trackIconEnd: IconFactory.WaypointType = IconFactory.WaypointType.TrackEnd
) : MapOverlay2(), ZoomTrackCache.Callback {

    /**
     * loadRouteTracks passes this to RouteDatabase.getInstance, not the constructor's context.
     */
    private val appContext = ctx.applicationContext

    /**
     * Shared by the line and outline passes. Each pass rewrites its color per track, so after a
     * frame it holds the last drawn track's color.
     */
    private val routePaint = Paint()
    /**
     * Used for track dots, the highlight circle and the preview dots. Its color is derived from
     * palette slot 0 in init and in setTrackColor.
     */
    private val fillPaint = Paint()
    private val labelPaint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        this.color = ContextCompat.getColor(ctx, ColorRes.labelText)
        textAlign = Paint.Align.CENTER
    }
    private val dashedPaint = Paint()
    /**
     * Scratch rectangle filled by getTextBounds when the highlight label is measured.
     */
    private val textBounds = Rect()

    /**
     * Guarded by synchronizing on the list itself. Note that onDraw's and handleTouch's empty
     * checks, getTrackCount and setTrackColor read it without the lock.
     */
    private val tracks = ArrayList<TrackData>()
    /**
     * Only an ACTION_DOWN hit in handleTouch assigns this. Lifting the finger does not reset it.
     */
    private var selectedTrackId: Long = -1L

    /**
     * Scratch points and path reused on every draw and hit test instead of being allocated each
     * time.
     */
    private val tmpPoint1 = FloatPoint(0f, 0f)
    private val tmpPoint2 = FloatPoint(0f, 0f)
    private val linePath = Path()

    /**
     * Floor for pointRadius, also added to the highlight circle's radius.
     */
    private val minRadius = ctx.resources.getDimension(DimenResIds.pointMinRadius)
    /**
     * Recomputed at the start of each onDraw and read by every draw helper in that frame. hitTest
     * reuses the value from the last frame.
     */
    private val visibleBox = BoundingBox()
    private val polylineHelper = PolylineHelper()
    /**
     * Screen position of the last dot drawn, used to enforce spacing between dots.
     */
    private val lastDrawnPoint = FloatPoint(0f, 0f)
    /**
     * Palette from resources; track i gets colors[i % size]. Slot 0 is overwritten with the
     * constructor color.
     */
    private val colors = ctx.resources.getIntArray(IconIds.routeColors)
    private val groupedPoints = ArrayList<FloatPoint>()

    private val startIcon: IconFactory.MarkerIcon
    private val endIcon: IconFactory.MarkerIcon

    /**
     * Stored at the end of onDraw. hitTest returns false while it is still null.
     */
    private var lastMapView: TiledMapView? = null

    private val hitRect = RectF()
    private val hitPoint = FloatPoint(0f, 0f)
    /**
     * Half the side of the square touch target around an endpoint.
     */
    private val hitPadding: Float

    /**
     * Derived by updateRadii; both are zero until init calls it.
     */
    private var pointRadius = 0f
    private var minPointDist = 0f
    private var groupPoints = false

    // start/end icon visibility
    private var showStartIcons = true
    private var showEndIcons = true

    // drag state
    private val dragEnabled = true
    /**
     * Set by an ACTION_DOWN hit, reported through ACTION_MOVE, and cleared by ACTION_UP.
     */
    private var touchDragging = false

    companion object {
        /**
         * Builds an overlay from the default shared preferences: the color stored under
         * pref_route_style_color and the route line width from PrefsHelper.
         */
        fun create(ctx: Context): RouteOverlay {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val prefsHelper = PrefsHelper.getInstance(ctx)
            val color = prefsHelper.getIntPreference(prefs, "pref_route_style_color")
            val strokeWidth = PrefsHelper.getRouteLineWidth(ctx, prefs)
            return RouteOverlay(ctx, color, strokeWidth)
        }
    }

    // per-track data
    private class TrackData(color: Int) {
        var trackId: Long = 0L
        var points: ArrayList<GeoPoint>? = null
        var pointCount: Int = 0
        var linePoints: ArrayList<GeoPoint>? = null
        var bounds: BoundingBox? = null
        var pointsCache: ZoomTrackCache? = null
        var contourCache: ZoomTrackCache? = null
        var color: Int = color
        var visible: Boolean = true
    }

    /**
     * Slot 0 of the palette is replaced before any paint reads colors[0], so the paints and track
     * 0 agree.
     */
    init {
        val r = ctx.resources

        val iconFactory = IconFactory(ctx)
        // The !! throws if the factory has no icon for the given type.
        startIcon = iconFactory.getIcon(trackIconStart)!!
        endIcon = iconFactory.getIcon(trackIconEnd)!!

        colors[0] = color

        routePaint.isAntiAlias = true
        routePaint.color = colors[0]
        routePaint.style = Paint.Style.STROKE
        routePaint.strokeWidth = strokeWidth
        routePaint.strokeCap = Paint.Cap.ROUND
        routePaint.strokeJoin = Paint.Join.ROUND
        routePaint.setShadowLayer(
            r.getDimension(DimenResIds.shadowRadius),
            r.getDimension(DimenResIds.shadowDx),
            r.getDimension(DimenResIds.shadowDy),
            ContextCompat.getColor(ctx, ColorRes.shadow)
        )

        // Same derivation as in setTrackColor; keep the two in step.
        fillPaint.color = ColorUtils2.INSTANCE.getComplementWithAlpha(colors[0], 174)
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        dashedPaint.color = ContextCompat.getColor(ctx, StringResIds.dashedLine)
        dashedPaint.isAntiAlias = true
        dashedPaint.pathEffect = DashEffects.createDashEffect(r.getDimension(DimenResIds.dashInterval))

        // Must run before any drawing, since pointRadius and minPointDist start at zero.
        updateRadii(strokeWidth)

        // hitPadding is a val without an initializer, so it must be assigned here.
        hitPadding = r.getDimension(DimenRes.touchPadding)
    }

    /**
     * Wraps around the palette. For example, with 5 colors, index 7 gets colors[2].
     */
    private fun colorForIndex(index: Int): Int {
        return colors[index % colors.size]
    }

    /**
     * Bundle keys are derived from the overlay's state key through keyFor, so several overlays can
     * save into one bundle.
     */
    private fun routeIdKey(name: String) = keyFor(name, "routeId")

    private fun pointKey(name: String) = keyFor(name, "cPoint")

    /**
     * A point outside the last visible box is rejected without being projected. Otherwise it is
     * projected and a square of side 2*hitPadding is built around it. For example, with hitPadding
     * 24 and a point at (100,200), the square spans x 76..124 and y 176..224, so a touch at
     * (110,215) hits.
     */
    private fun hitTest(point: GeoPoint, tx: Float, ty: Float): Boolean {
        if (!visibleBox.contains(point)) return false
        val mv = lastMapView ?: return false
        mv.toScreenPoint(point, hitPoint)
        hitRect.set(hitPoint.x, hitPoint.y, hitPoint.x, hitPoint.y)
        hitRect.inset(-hitPadding, -hitPadding)
        return hitRect.contains(tx, ty)
    }

    /**
     * For example, with minRadius 6 and strokeWidth 10, pointRadius is max(6, 9.5) = 9.5 and
     * minPointDist is 19. Only init calls this, so the radii follow the constructor's width, not
     * setStrokeWidth.
     */
    private fun updateRadii(strokeWidth: Float) {
        pointRadius = max(minRadius, strokeWidth * 0.95f)
        minPointDist = 2 * pointRadius
    }

    /**
     * Set together by setHighlightPoint. labelRadius and labelHalfHeight are the label's measured
     * half extents in pixels.
     */
    private var highlightPoint: GeoPoint? = null
    private var highlightLabel: String? = null
    private var labelRadius = 0
    private var labelHalfHeight = 0

    private var currentLocation: Location? = null

    /**
     * Draws two independent layers: a dashed segment from the current location to the highlight,
     * then a filled circle with the label at the highlight if it is inside the visible box.
     */
    private fun drawCurrentLocation(canvas: Canvas, mapView: TiledMapView) {
        val hlPoint = highlightPoint
        val currLoc = currentLocation
        if (hlPoint != null && currLoc != null) {
            // The dashed line is drawn only when both the highlight and a location are set and
            // clipSegmentToView reports success.
            if (mapView.clipSegmentToView(currLoc.latitude, currLoc.longitude, hlPoint.latitude, hlPoint.longitude, tmpPoint1, tmpPoint2, true)) {
                linePath.reset()
                linePath.moveTo(tmpPoint1.x, tmpPoint1.y)
                linePath.lineTo(tmpPoint2.x, tmpPoint2.y)
                canvas.drawPath(linePath, dashedPaint)
            }
        }
        hlPoint?.also { p ->
            if (visibleBox.contains(p)) {
                val style = routePaint.style
                routePaint.style = Paint.Style.FILL
                mapView.toScreenPoint(p, tmpPoint1)
                // The radius adds minRadius to the label's larger half extent, so the text sits
                // inside the circle with a margin.
                canvas.drawCircle(tmpPoint1.x, tmpPoint1.y, labelRadius + minRadius, fillPaint)
                highlightLabel?.also {
                    // labelPaint centers text horizontally. Adding labelHalfHeight to the baseline
                    // roughly centers it vertically.
                    canvas.drawText(it, tmpPoint1.x, tmpPoint1.y + labelHalfHeight, labelPaint)
                }
                routePaint.style = style
            }
        }
    }

    /**
     * Skips points outside the given box; otherwise it projects the point and draws the icon at
     * its screen position.
     */
    private fun drawPoint(
        canvas: Canvas,
        mapView: TiledMapView,
        visibleBox: BoundingBox,
        p: GeoPoint,
        icon: IconFactory.MarkerIcon
    ) {
        if (visibleBox.contains(p)) {
            mapView.toScreenPoint(p, tmpPoint1)
            icon.draw(canvas, tmpPoint1.x, tmpPoint1.y)
        }
    }

    /**
     * Does nothing until the points cache is finished. It draws the cache level for the current
     * zoom, putting a dot only where the point is more than minPointDist pixels from the last dot
     * drawn; the first visible point is always drawn. For example, with minPointDist 19 and
     * visible points at screen x 0, 10 and 25 on one row, dots appear at 0 and 25.
     */
    private fun drawTrackPoints(
        canvas: Canvas,
        mapView: TiledMapView,
        track: TrackData,
        visibleBox: BoundingBox
    ) {
        val pointsCache = track.pointsCache
        if (pointsCache != null && pointsCache.finished) {
            val cPoints = pointsCache.getLevelForZoom(mapView.zoomLevelAdjustedToEPSG3857, mapView.baseScale)
            var first = true
            if (groupPoints) {
                groupedPoints.clear()
            }
            cPoints.forEachIndexed { index, cPoint ->
                if (visibleBox.contains(cPoint)) {
                    mapView.toScreenPoint(cPoint, tmpPoint1)
                    if (first || polylineHelper.pointDistance(lastDrawnPoint, tmpPoint1) > minPointDist) {
                        // When grouping is on, only the final point of the level gets a dot right
                        // away; the others are collected in groupedPoints.
                        if (!groupPoints || index == cPoints.size - 1) {
                            canvas.drawCircle(tmpPoint1.x, tmpPoint1.y, pointRadius, fillPaint)
                        } else {
                            groupedPoints.add(FloatPoint(tmpPoint1))
                        }
                        lastDrawnPoint.setFrom(tmpPoint1)
                        first = false
                    }
                }
            }
            if (groupPoints) {
                for (i in 0 until (groupedPoints.size - 1)) {
                    val point1 = groupedPoints[i]
                    val point2 = groupedPoints[i + 1]
                    polylineHelper.bearingBetween(point1, point2)
                }
            }
            // Start and end icons use the first and last points of the current zoom level, not the
            // raw route.
            if (showStartIcons) {
                val p0 = cPoints.first()
                if (visibleBox.contains(p0)) {
                    drawPoint(canvas, mapView, visibleBox, p0, startIcon)
                }
            }
            if (showEndIcons) {
                val p1 = cPoints.last()
                if (visibleBox.contains(p1)) {
                    drawPoint(canvas, mapView, visibleBox, p1, endIcon)
                }
            }
        }
    }

    /**
     * Returns true only if a finished contour cache was drawn. onDraw uses false to fall back to
     * the point outline.
     */
    private fun drawRouteLine(
        canvas: Canvas,
        mapView: TiledMapView,
        track: TrackData,
        visibleBox: BoundingBox
    ): Boolean {
        track.contourCache?.apply {
            if (finished) {
                routePaint.color = track.color
                val cPoints = getLevelForZoom(mapView.zoomLevelAdjustedToEPSG3857, mapView.baseScale)
                polylineHelper.drawPolyline(canvas, mapView, visibleBox, cPoints, routePaint, null)
                return true
            }
        }
        return false
    }

    /**
     * Fallback line drawn from the points cache through drawPolylinePath, with the track's color
     * set on routePaint.
     */
    private fun drawRouteOutline(
        canvas: Canvas,
        mapView: TiledMapView,
        track: TrackData,
        visibleBox: BoundingBox
    ) {
        track.pointsCache?.apply {
            if (finished) {
                routePaint.color = track.color
                val cPoints = getLevelForZoom(mapView.zoomLevelAdjustedToEPSG3857, mapView.baseScale)
                polylineHelper.drawPolylinePath(canvas, mapView, visibleBox, cPoints, routePaint, null)
            }
        }
    }

    /**
     * Returns the 1-based position of the point in the first track that contains it, found by
     * indexOf, so a match is by equality. For example, the third point gives "3". It returns "?"
     * when no track holds the point.
     */
    private fun labelFor(point: GeoPoint): String {
        synchronized(tracks) {
            for (track in tracks) {
                val index = track.points?.indexOf(point) ?: -1
                if (index != -1) {
                    return (index + 1).toString()
                }
            }
        }
        return "?"
    }

    /** Returns list of currently loaded track IDs */
    fun getTrackIds(): List<Long> {
        // Copied under the lock, so callers get a snapshot that later loads do not change.
        val ids = ArrayList<Long>()
        synchronized(tracks) {
            for (track in tracks) {
                ids.add(track.trackId)
            }
        }
        return ids
    }

    /** Returns whether a specific track is currently visible */
    fun isTrackVisible(trackId: Long): Boolean {
        // Unknown ids report false, the same as a hidden track.
        synchronized(tracks) {
            for (track in tracks) {
                if (track.trackId == trackId) {
                    return track.visible
                }
            }
        }
        return false
    }

    /**
     * Handles a [MotionEvent] for drag support.
     *
     * @return true if the event was consumed for track dragging, false otherwise.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        // The empty check reads tracks without the tracks lock; the hit loop holds it.
        if (!dragEnabled || tracks.isEmpty()) return false

        // Only down, move and up are handled; any other action returns false and leaves
        // touchDragging unchanged.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Tracks are tried in list order, first endpoint and then last endpoint of each
                // ready points cache. The first hit selects that track and consumes the event.
                synchronized(tracks) {
                for (track in tracks) {
                    val pointsCache = track.pointsCache ?: continue
                    if (!pointsCache.finished) continue

                    val firstPoint = pointsCache.firstPoint
                    if (firstPoint != null) {
                        touchDragging = hitTest(firstPoint, event.x, event.y)
                    }
                    // The last point is tried only when there is no first point or the first point
                    // missed.
                    if (firstPoint == null || !touchDragging) {
                        val lastPoint = pointsCache.lastPoint
                        if (lastPoint != null) {
                            touchDragging = hitTest(lastPoint, event.x, event.y)
                        }
                        if (lastPoint == null || !touchDragging) {
                            continue
                        }
                    }
                    selectedTrackId = track.trackId
                    return true
                }
                }
                return false
            }
            // A move is consumed while dragging, but no position is changed here.
            MotionEvent.ACTION_MOVE -> return touchDragging
            MotionEvent.ACTION_UP -> {
                // Lifting the finger ends the drag and consumes the event only if a drag was in
                // progress.
                if (touchDragging) {
                    touchDragging = false
                    return true
                }
                return false
            }
        }

        return false
    }

    /**
     * This locks the overlay instance and also the tracks list that other methods synchronize on.
     */
    @Synchronized
    fun removeTracks(trackIds: List<Long>?) {
        // A null or empty list changes nothing.
        if (trackIds.isNullOrEmpty()) return
        synchronized(tracks) {
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // while iterating it with for-in throws ConcurrentModificationException.
        val toRemove = ArrayList<TrackData>()
        for (track in tracks) {
            if (track.trackId in trackIds) {
                toRemove.add(track)
            }
        }
        tracks.removeAll(toRemove)
        }
    }

    /** Control visibility of end icons */
    fun setEndIconsVisible(visible: Boolean) {
        showEndIcons = visible
    }

    /** Control visibility of start icons */
    fun setStartIconsVisible(visible: Boolean) {
        showStartIcons = visible
    }

    /**
     * Stores the point, looks up its label and measures it. For example, text bounds of 20×14 give
     * labelHalfHeight 7 and labelRadius max(10, 7) = 10. Passing null clears the label but keeps
     * the old measurements.
     */
    fun setHighlightPoint(point: GeoPoint?) {
        highlightPoint = point
        highlightLabel = point?.let { labelFor(it) }?.also {
            labelPaint.getTextBounds(it, 0, it.length, textBounds)
            labelHalfHeight = textBounds.height() shr 1
            labelRadius = max(textBounds.width() shr 1, labelHalfHeight)
        }
    }

    fun setStrokeWidth(newStrokeWidth: Float) {
        // Only the line width changes; the dot radii keep their init values.
        routePaint.strokeWidth = newStrokeWidth
    }

    fun setCurrentLocation(loc: Location) {
        currentLocation = loc
    }

    /** Add a route (in memory) */
    fun addRoute(routePoints: ArrayList<GeoPoint>): BoundingBox? {
        synchronized(tracks) {
            tracks.clear()
            val data = TrackData(colors[0]).apply {
                trackId = -1L
                points = routePoints
                pointCount = points?.size ?: 0
                linePoints = null
                bounds = if (pointCount > 0) BoundingBox.fromPointList(routePoints) else null

                pointsCache = if (pointCount > 0) {
                    // The overlay is passed as the cache callback, but onReady does nothing.
                    // Drawing simply waits until the cache reports finished.
                    ZoomTrackCache().also { cache ->
                        cache.loadGpsPoints(routePoints, this@RouteOverlay)
                    }
                } else null
            }
            tracks.add(data)
            return data.bounds
        }
    }

    /**
     * Indices outside the palette are ignored. Only index 0 updates the live first track and both
     * paints; other indices affect only tracks loaded later through colorForIndex. tracks[0] is
     * written without the lock.
     */
    fun setTrackColor(index: Int, color: Int) {
        if (index < 0 || index >= colors.size) return
        colors[index] = color
        if (index == 0) {
            if (tracks.isNotEmpty()) {
                tracks[0].color = color
            }
            routePaint.color = color
            fillPaint.color = ColorUtils2.INSTANCE.getComplementWithAlpha(color, 174)
        }
    }

    /**
     * Every track with a matching id is updated, not just the first.
     */
    fun setTrackVisible(trackId: Long, visible: Boolean) {
        synchronized(tracks) {
            for (track in tracks) {
                if (track.trackId == trackId) {
                    track.visible = visible
                }
            }
        }
    }

    /**
     * Replaces the shown tracks with the routes loaded from the database for the given IDs
     * and returns their combined bounds.
     */
    fun loadRouteTracks(trackIds: LongArray?): BoundingBox? {
        // A null or empty array returns null and leaves the current tracks in place; a non-empty
        // one clears them first.
        if (trackIds == null || trackIds.isEmpty()) return null

        synchronized(tracks) {
            tracks.clear()
            var combinedBounds: BoundingBox? = null
            val db = RouteDatabase.getInstance(appContext)

            for (i in trackIds.indices) {
                val trackId = trackIds[i]
                // The color comes from the id's position in the array, so reordering the ids
                // changes the colors.
                val track = TrackData(colorForIndex(i)).apply {
                    this.trackId = trackId
                    this.points = db.getRoutePoints(trackId)
                    this.pointCount = points?.size ?: 0
                    this.linePoints = db.getContour(trackId)
                    // Bounds are null when the database returns no point list.
                    this.bounds = points?.let { BoundingBox.fromPointList(it) }

                    this.pointsCache = if (pointCount > 0) {
                        ZoomTrackCache().also { cache ->
                            cache.loadGpsPoints(points!!, this@RouteOverlay)
                        }
                    } else null

                    // A contour cache is built whenever a contour list is returned, even an empty
                    // one.
                    this.contourCache = if (linePoints != null) {
                        ZoomTrackCache().also { cache ->
                            cache.loadGpsPoints(linePoints!!, this@RouteOverlay)
                        }
                    } else null
                }
                tracks.add(track)
                val track1Bounds = track.bounds
                // The first track's bounds object becomes the result, and each later track's
                // bounds are passed to union on it.
                if (combinedBounds == null) {
                    combinedBounds = track1Bounds
                } else {
                    combinedBounds.union(track1Bounds)
                }
            }

            return combinedBounds
        }
    }

    /**
     * Readiness is polled through finished on each draw, so nothing needs to happen when a cache
     * completes.
     */
    override fun onReady(track: ZoomTrackCache) {
        // no-op
    }

    /**
     * Each visible track's line or outline is drawn before its dots and icons, and all tracks come
     * before the location layer. The map view is kept afterwards for hit tests.
     */
    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        if (tracks.isEmpty()) return

        // Computed once per frame and shared by every helper below.
        mapView.computeVisibleBoundingBox(visibleBox)
        synchronized(tracks) {
            for (track in tracks) {
                if (!track.visible) continue
                if (!drawRouteLine(canvas, mapView, track, visibleBox)) {
                    drawRouteOutline(canvas, mapView, track, visibleBox)
                }
                drawTrackPoints(canvas, mapView, track, visibleBox)
            }
        }

        drawCurrentLocation(canvas, mapView)

        lastMapView = mapView
    }

    /**
     * Draws a preview sample: a three-segment zigzag through two dots, scaled to the canvas. For
     * example, on a 400×200 canvas the margin is 12.5 and pathHeight is 50, so the line runs
     * (12.5,187.5) → (150,50) → (250,150) → (387.5,12.5).
     */
    override fun drawOnto(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height

        val widthFloat = width.toFloat()
        val centerX = widthFloat / 2f
        val heightFloat = height.toFloat()
        val centerY = heightFloat / 2f
        val margin = minOf(centerX, centerY) / 8f
        val pathHeight = min(width, height) / 4f
        // onDraw leaves routePaint with the last track's color, so the color is saved here,
        // palette color 0 is used, and the saved color is restored at the end.
        val snapshotColor = routePaint.color
        routePaint.color = colors[0]

        val x1 = centerX - pathHeight
        val y1 = centerY - pathHeight
        canvas.drawLine(margin, heightFloat - margin, x1, y1, routePaint)
        val x2 = centerX + pathHeight
        val y2 = centerY + pathHeight
        canvas.drawLine(x1, y1, x2, y2, routePaint)
        canvas.drawLine(x2, y2, widthFloat - margin, margin, routePaint)

        canvas.drawCircle(x1, y1, pointRadius, fillPaint)
        canvas.drawCircle(x2, y2, pointRadius, fillPaint)

        routePaint.color = snapshotColor
    }

    /**
     * Tracks are reloaded from the database before the highlight point is restored, so labelFor
     * can find the point's index in the loaded points.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val idsKey = routeIdKey(key)
        if (savedInstanceState.containsKey(idsKey)) {
            val ids = savedInstanceState.getLongArray(idsKey)
            if (ids != null && ids.isNotEmpty()) {
                loadRouteTracks(ids)
            }
        }
        val pdKey = pointKey(key)
        if (savedInstanceState.containsKey(pdKey)) {
            val p = savedInstanceState.getParcelable<GeoPoint>(pdKey)
            p?.also {
                setHighlightPoint(it)
            }
        }
    }

    /**
     * Track ids are written only when tracks are loaded, and the highlight point only when one is
     * set; restoreState checks for each key separately.
     */
    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        val ids = getTrackIds()
        if (ids.isNotEmpty()) {
            outState.putLongArray(routeIdKey(key), ids.toLongArray())
        }
        if (highlightPoint != null) {
            outState.putParcelable(pointKey(key), highlightPoint)
        }
    }

    /** Returns the number of currently loaded tracks. */
    fun getTrackCount(): Int = tracks.size

    /** Returns the ID of the currently selected (dragged) track, or -1 if none. */
    fun getSelectedTrackId(): Long = selectedTrackId

    /** Returns the color of the given track by [trackId], or -1 if not found. */
    fun getTrackColor(trackId: Long): Int {
        synchronized(tracks) {
            return tracks.firstOrNull { it.trackId == trackId }?.color ?: -1
        }
    }
}
