/*
 * Draws a track being recorded in two parts: a stored, simplified part held in a ZoomTrackCache
 * (trackData) and a short list of recent live fixes (trackPoints). loadTrackAsync fills the cache
 * from TrackDatabase on a worker thread and keeps active false until it finishes, so
 * updateLocation drops fixes until then. Recorded fixes are appended to trackPoints. Past 100
 * fixes, reloadTrackData folds a snapshot into a new cache, and onReady trims the folded points
 * and joins the two parts. trackPoints is the lock shared by the location updates, the cache
 * callback and drawing.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.bulkdownload.TrackDatabase
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.Orientation
import geo2.Track2
import app.overlay.MapOverlay2
import app.overlay.TrackOverlay
import app.geo.Logger
import app.geo.GeoMath
import app.geo.ZoomTrackCache

class LiveTrackOverlay(ctx: Context, color: Int, strokeWidth: Float,
                       trackIconStart: IconFactory.WaypointType) : LiveTrackOverlayBase(ctx), ZoomTrackCache.Callback {

    private val linePaint: Paint

    /**
     * Drawn at lastPoint in onDraw; it may be null if the factory returns no icon.
     */
    private var trackIcon: IconFactory.MarkerIcon?

    private var lastPoint: GeoPoint? = null

    private var trackData: ZoomTrackCache? = null

    private var paused = false

    /** Array to hold the last locations of the trace recording. */
    private val trackPoints = ArrayList<GeoPoint>()

    private val segmentChecker = GeoMath()

    /**
     * Scratch screen coordinates reused on every draw; drawPolyline and onDraw overwrite them
     * rather than allocating new points.
     */
    private val endPoint = FloatPoint(0f, 0f)

    private val viewBounds = BoundingBox()

    private val startPoint = FloatPoint(0f, 0f)

    /** Newest live point handed to the last reload; null means the whole list is replaced. */
    private var reloadedUpTo: GeoPoint? = null

    /**
     * Created on first use, by loadTrackAsync or onTrackPaused, with the colour and stroke width
     * given to the constructor.
     */
    private val segmentMarker: TrackOverlay by lazy {
        TrackOverlay(appContext, IconFactory.WaypointType.TrackSegmentStart, IconFactory.WaypointType.TrackSegmentEnd, color, strokeWidth)
    }

    init {
        linePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.color = color
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
        }

        ctx.resources
        trackIcon = IconFactory(ctx).getIcon(trackIconStart)
    }

    fun loadTrackAsync() {
        Logger.logDebug("LiveTrackOverlay2#fetchTrackdataAsynchron")

        active = false
        // Clearing reloadedUpTo makes the next onReady replace the whole live list instead of
        // trimming a prefix.
        reloadedUpTo = null
        object : Thread() {
            override fun run() {
                try {
                    val tdb = TrackDatabase.getInstance(appContext)

                    val rt: Track2? = tdb.getRecordedTrack()

                    // With a recorded track, only points whose _id is above the track's highest
                    // segment stop id are loaded as live-cache input; without one, every stored
                    // point of the track is loaded.
                    val gpts: ArrayList<GeoPoint>? = if (rt != null) {
                        /* first load track segment markers */
                        segmentMarker.addTrack(rt, linePaint.color)

                        /* load the remaining points of the track from the database. */
                        val lastTpSegId = tdb.maxStopIdOfSegment(64558L)
                        Logger.logDebug("tp seg max id: $lastTpSegId")

                        val selection = "track_id=? AND _id>?"
                        val args = arrayOf("64558", lastTpSegId.toString())
                        tdb.queryLatLngs(selection, args, null)
                    } else {
                        /* load all 'stored' track points */
                        tdb.queryLatLngsOfTrack(64558L)
                    }

                    if (gpts != null) {
                        /* Create preliminary track data. */
                        ZoomTrackCache().loadGpsPoints(gpts, this@LiveTrackOverlay)

                        /* remember last point */
                        if (gpts.size > 1) {
                            // lastPoint is set only when at least two points were loaded.
                            lastPoint = gpts.last()
                        }
                    }
                } finally {
                    // Runs even if the load throws, so updateLocation resumes recording either
                    // way.
                    active = true
                }
            }
        }.start()
    }

    fun setTrackPoints(trackPoints: List<GeoPoint>) {
        this.trackPoints.clear()
        this.trackPoints.addAll(trackPoints)
        // The list must not be empty, because last() throws on an empty list.
        lastPoint = trackPoints.last()
    }

    fun onTrackPaused() {
        Logger.logDebug("LiveTRackOverlay2#updateForTrackPaused")

        val tdb = TrackDatabase.getInstance(appContext)
        val rt = tdb.getRecordedTrack()

        // Nothing changes unless the recorded track has segments. Otherwise the segment markers
        // take over drawing through paused, and the live points, lastPoint and cached track are
        // discarded.
        if (rt != null && rt.hasSegments()) {

            /* first load track segment markers */
            segmentMarker.addTrack(rt, linePaint.color)

            paused = true

            /* Clear last points */
            trackPoints.clear()
            lastPoint = null
            trackData = null
        }
    }

    override fun onReady(cache: ZoomTrackCache) {

        synchronized(trackPoints) {
            val upTo = reloadedUpTo
            // Removes every point up to and including the exact object handed to the last reload;
            // === avoids matching an equal coordinate elsewhere in the list. Example: live list
            // [a,b,c,d] after a reload of [a,b,c] gives idx 3, leaving [d] and then [s,d], where s
            // is the simplified track's last point. If the point is not found, idx is 0 and
            // nothing is removed.
            val idx = if (upTo == null) trackPoints.size else trackPoints.indexOfFirst { it === upTo } + 1
            trackPoints.subList(0, idx).clear()
            /* Copy the end point of the simplified track to the
             * start of the list of track points. */
            val simplified = cache.getLevelForZoom(0, 1f)
            if (simplified.isNotEmpty()) {
                trackPoints.add(0, simplified.last())
            }
        }
        // When a cache already exists, the swap happens under its lock, the same lock
        // drawStoredTrack holds while drawing from it.
        trackData?.let {
            /* set prepared track data */
            synchronized(it) {
                trackData = cache
            }
        } ?: run {
            trackData = cache
        }
    }

    /**
     * The live part is drawn before the stored part, then the track icon at lastPoint if it is in
     * view. Segment markers are drawn only after onTrackPaused.
     */
    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        System.currentTimeMillis()
        mapView.computeVisibleBoundingBox(viewBounds)
        drawLiveTrack(canvas, mapView, viewBounds)

        val zoomLevel = mapView.getZoomLevelAdjustedToEPSG3857()
        drawStoredTrack(canvas, mapView, viewBounds, zoomLevel)

        if (startIconShown && tracking && lastPoint != null && viewBounds.contains(lastPoint!!)) {
            mapView.toScreenPoint(lastPoint!!, endPoint)
            trackIcon?.drawAt(canvas, endPoint)
        }

        if (paused) {
            segmentMarker.onDraw(canvas, mapView, drawTarget, matrix)
        }
    }

    /**
     * Draws a three-stroke zigzag fitted to the canvas. On a 100x100 canvas, border is 6.25 and
     * gradH is 25, giving lines (6.25,93.75)-(25,25), (25,25)-(75,75) and (75,75)-(93.75,6.25).
     */
    override fun drawOnto(canvas: Canvas) {
        val w = canvas.width
        val w2 = w.toFloat() / 2f
        val h = canvas.height
        val h2 = h.toFloat() / 2f
        val border = Math.min(w2, h2) / 8f
        val gradH = Math.min(w, h) / 4f

        canvas.drawLine(border, h - border, w2 - gradH, h2 - gradH, linePaint)
        canvas.drawLine(w2 - gradH, h2 - gradH, w2 + gradH, h2 + gradH, linePaint)
        canvas.drawLine(w2 + gradH, h2 + gradH, w - border, border, linePaint)
    }

    override fun updateLocation(loc: Location, orientation: Orientation?, record: Boolean) {
        if (!active) return

        if (record) {
            val gp = GeoPoint(loc.latitude, loc.longitude)

            // lastPoint is only set while still null, so it keeps the earliest known point instead
            // of following each fix.
            if (lastPoint == null) {
                lastPoint = gp
            }

            /* add new point to recording points */
            synchronized(trackPoints) {
                trackPoints.add(gp)
            }

            // Past 100 live points the list is folded into a new ZoomTrackCache. onReady then
            // drops the folded points and adds one joining point, which keeps per-frame drawing
            // bounded.
            if (trackPoints.size > 100) {
                reloadTrackData()
            }
        }
    }

    override fun setLineColor(color: Int) {
        linePaint.color = color
    }

    override fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    private fun drawStoredTrack(canvas: Canvas, mapView: TiledMapView, bounds: BoundingBox, zoom: Int) {
        trackData?.let {
            // Drawing is skipped until the cache has finished and its bounding box overlaps the
            // view. The cache and then the chosen zoom level are locked while the level is drawn.
            if (it.finished && it.boundingBox != null && bounds.overlaps(it.boundingBox!!)) {
                synchronized(it) {
                    val levelTrack = it.getLevelForZoom(zoom, mapView.baseScale)
                    synchronized(levelTrack) {
                        drawPolyline(canvas, mapView, bounds, levelTrack)
                    }
                }
            }
        }
    }

    private fun drawLiveTrack(canvas: Canvas, mapView: TiledMapView, bounds: BoundingBox) {
        synchronized(trackPoints) {
            drawPolyline(canvas, mapView, bounds, trackPoints)
        }
    }

    /**
     * Only segments that cross bbox are drawn. After a drawn segment, its projected end becomes
     * the next start, so consecutive visible points are projected once. Once a segment is skipped,
     * lastInside stays false and every later start is re-projected. Example: for A,B,C,D with B-C
     * outside, A-B is drawn, B-C is skipped, and C-D starts from a fresh projection of C. Fewer
     * than two points draws nothing.
     */
    private fun drawPolyline(canvas: Canvas, mapView: TiledMapView, bbox: BoundingBox, coords: ArrayList<GeoPoint>) {
        synchronized(coords) {
            val size = coords.size
            if (size >= 2) {
                var s = coords[0]
                mapView.toScreenPoint(s, startPoint)

                var lastInside = true

                for (i in 1 until size) {
                    val e = coords[i]

                    if (segmentChecker.segmentIntersectsBbox(s, e, bbox)) {
                        if (!lastInside) {
                            mapView.toScreenPoint(s, startPoint)
                        }
                        mapView.toScreenPoint(e, endPoint)
                        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, linePaint)

                        startPoint.setFrom(endPoint)
                    } else {
                        lastInside = false
                    }
                    s = e
                }
            }
        }
    }

    fun reloadTrackData() {
        // A snapshot is taken under the lock so the cache is built from a fixed list while new
        // fixes keep arriving. Its last point is stored in reloadedUpTo for onReady. The previous
        // cache is passed to the new one.
        val pts = synchronized(trackPoints) { ArrayList(trackPoints) }
        reloadedUpTo = pts.lastOrNull()
        ZoomTrackCache(trackData, true).loadGpsPoints(pts, this)
    }

    companion object {
        const val SEGMENT_LIMIT = 8
    }
}
