/*
 * Draws tracks on the map as colored polylines with start and end icons, and lets a touch near a
 * track's first or last point select that track. addTrack splits each track into TrackSegment
 * entries and starts a ZoomTrackCache for each; until that cache's onReady callback marks the
 * segment ready, it is drawn only from its RouteSection label points with a faded paint. The
 * segment list, track ids and colors are shared by the synchronized methods under the instance
 * lock. saveState writes the track ids under a key, and restoreState reads them back into
 * pendingIds, leaving out ids passed to the most recent removeTracks call.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import app.geo.Logger
import app.geo.PolylineHelper
import app.geo.ZoomTrackCache
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.IconFactory
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.RouteSection
import geo2.FastDrawTrack as RouteSections
import geo2.Track2
import geo2.TrackPoint
import java.util.Collections
import kotlin.math.min
import res.DimenRes

class TrackOverlay(
    ctx: Context,
    trackIconStartType: IconFactory.WaypointType,
    trackIconEndType: IconFactory.WaypointType,
    private val defaultColor: Int,
    strokeWidth: Float,
) : MapOverlay2() {

    private val linePaint = Paint().apply {
        color = defaultColor
        this.strokeWidth = strokeWidth
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    /**
     * The copy takes linePaint's values at construction; alpha 102 of 255 is about 40% opacity,
     * and later setStrokeWidth calls change only linePaint.
     */
    private val fadedPaint = Paint(linePaint).apply {
        alpha = 102
    }
    private val renderer = PolylineHelper()

    private var showStartIcon = true
    private var showEndIcon = true

    /**
     * One entry per track segment with more than one point, so several entries can share a
     * trackId.
     */
    private val segments = arrayListOf<TrackSegment>()

    /**
     * A track whose info is missing is stored under -1.
     */
    private var trackIds: ArrayList<Long> = arrayListOf()

    private val colors = hashMapOf<Long, Int>()

    // IDs of removed tracks; they are filtered out of the ids restored in [restoreState]
    private val excludedIds = hashSetOf<Long>()

    /**
     * Last color passed to setTrackColor, even for an unknown id; only drawOnto reads it.
     */
    private var currentColor = defaultColor

    /**
     * One screen-space buffer reused for both the start and the end icon position on each frame.
     */
    private val startPoint = FloatPoint()

    /**
     * Recomputed on each drawTracks call; hitTest checks points against the box from the latest
     * draw.
     */
    private val visibleBox = BoundingBox()

    private val startIcon: IconFactory.MarkerIcon
    private val endIcon: IconFactory.MarkerIcon

    private val enabled = true

    /**
     * Set on each onDraw, so hitTest and TrackSegment.onReady do nothing before the first draw.
     */
    private var mapView: TiledMapView? = null

    var selectedTrackId: Long = -1L
        private set

    private val hitRect = RectF()
    private val touchPoint = FloatPoint()
    private val hitSlop: Float

    private var touchActive = false

    var pendingIds: LongArray? = null
        private set

    /**
     * Returns null for no tracks, so saveState writes no key at all.
     */
    private fun toLongArray(): LongArray? {
        if (trackIds.isEmpty()) return null
        val result = LongArray(trackIds.size)
        var idx = 0
        for (trackId in trackIds) {
            result[idx++] = trackId
        }
        return result
    }

    /**
     * A requested icon type that yields null falls back to the default start or end icon; the !!
     * throws if that fallback is also null.
     */
    init {
        val iconCache = IconFactory(ctx)
        startIcon = iconCache.getIcon(trackIconStartType) ?: iconCache.getIcon(
            IconFactory.WaypointType.TrackStart)!!
        endIcon = iconCache.getIcon(trackIconEndType) ?: iconCache.getIcon(
            IconFactory.WaypointType.TrackEnd)!!
        hitSlop = ctx.resources.getDimension(DimenRes.hitSlop)
    }

    /**
     * A hit is a square of side 2 * hitSlop around the point's screen position; e.g. hitSlop 24
     * and a point at (100, 200) accept x in 76..124 and y in 176..224.
     */
    private fun hitTest(point: TrackPoint, x: Float, y: Float): Boolean {
        if (!visibleBox.contains(point)) return false
        val mv = mapView ?: return false
        mv.toScreenPoint(point, touchPoint)
        hitRect.set(touchPoint.x, touchPoint.y, touchPoint.x, touchPoint.y)
        hitRect.inset(-hitSlop, -hitSlop)
        return hitRect.contains(x, y)
    }

    @Synchronized
    private fun drawTracks(canvas: Canvas, mapView: TiledMapView, matrix: Matrix?) {
        if (segments.isEmpty()) return

        try {
            mapView.computeVisibleBoundingBox(visibleBox)
            visibleBox.normalize()

            for (segment in segments) {
                if (!segment.isVisible) continue
                // A segment whose cache is not ready is drawn faded from its label points, or
                // skipped when it has no label.
                if (!segment.isReady) {
                    segment.label?.also { label ->
                        renderer.drawPolyline(canvas, mapView, visibleBox, label.fdPoints as List<geo2.GeoPosition>, fadedPaint, null)
                    }
                    continue
                }

                val path = segment.path ?: continue
                val startPoint = path.firstPoint
                // The cache hands back the point level matching the current zoom and base scale.
                val geoPoints = path.getLevelForZoom(
                    mapView.zoomLevelAdjustedToEPSG3857,
                    mapView.baseScale)
                if (geoPoints.isEmpty()) continue

                drawPolyline(canvas, mapView, geoPoints, segment.color)

                // Icons are drawn only when the endpoint lies inside the visible box; the point is
                // projected even when its icon is turned off.
                if (startPoint != null && visibleBox.contains(startPoint)) {
                    projectPoint(mapView, startPoint, matrix, this.startPoint)
                    if (showStartIcon) startIcon.drawAt(canvas, this.startPoint)
                }

                val endPoint = path.lastPoint
                if (endPoint != null && visibleBox.contains(endPoint)) {
                    projectPoint(mapView, endPoint, matrix, this.startPoint)
                    if (showEndIcon) endIcon.drawAt(canvas, this.startPoint)
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged, so they never leave onDraw.
            Logger.logException(e)
        }
    }

    private fun drawPolyline(canvas: Canvas, mapView: TiledMapView, points: List<GeoPoint>, color: Int) {
        linePaint.color = color
        renderer.drawPolyline(canvas, mapView, visibleBox, points, linePaint, null)
    }

    val segmentCount: Int
        get() = segments.size

    /**
     * Draws three joined lines, bottom-left, through the center diagonal, to top-right; e.g.
     * 200x100 gives offset 6.25 and arm 25, so (6.25, 93.75) to (75, 25) to (125, 75) to (193.75,
     * 6.25).
     */
    override fun drawOnto(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height

        val cx = width.toFloat() / 2f
        val cy = height.toFloat() / 2f

        val offset = min(cx, cy) / 8f
        val arm = min(width, height) / 4f

        linePaint.color = currentColor
        canvas.drawLine(offset, height.toFloat() - offset, cx - arm, cy - arm, linePaint)
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, linePaint)
        canvas.drawLine(cx + arm, cy + arm, width.toFloat() - offset, offset, linePaint)
    }

    @Synchronized
    fun isTrackVisible(trackId: Long): Boolean {
        for (segment in segments) {
            if (segment.trackId == trackId) return segment.isVisible
        }
        return false
    }

    /**
     * On DOWN, each ready, visible segment is tried first at its first point, then at its last,
     * and the first hit selects its track; later MOVE events are consumed while the touch is
     * active, and UP consumes once and ends it. A miss leaves selectedTrackId as it was.
     */
    fun onTouch(event: MotionEvent): Boolean {
        if (!enabled || segments.isEmpty()) return false
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> synchronized(this) {
                for (seg in segments) {
                    if (!seg.isReady || !seg.isVisible) continue
                    touchActive = hitTest(seg.points.first(), event.x, event.y)
                    if (touchActive) {
                        selectedTrackId = seg.trackId
                        return@synchronized true
                    }
                    touchActive = hitTest(seg.points.last(), event.x, event.y)
                    if (touchActive) {
                        selectedTrackId = seg.trackId
                        return@synchronized true
                    }
                }
                false
            }
            MotionEvent.ACTION_MOVE -> touchActive
            MotionEvent.ACTION_UP -> {
                if (touchActive) {
                    touchActive = false
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        this.mapView = mapView
        drawTracks(canvas, mapView, matrix)
    }

    @Synchronized
    fun clearTracks() {
        segments.clear()
        trackIds.clear()
        colors.clear()
    }

    @Synchronized
    fun removeTracks(ids: LongArray?) {
        if (ids == null || ids.isEmpty()) return

        // Only ids from this call are kept for restoreState to filter.
        excludedIds.clear()

        for (id in ids) {
            trackIds.remove(id)
            excludedIds.add(id) // so that a later restoreState() can be filtered
            colors.remove(id)
        }

        // Matches are collected first and removed afterwards, because removing from segments while
        // iterating it would throw ConcurrentModificationException.
        val tmp = arrayListOf<TrackSegment>()
        if (segments.isNotEmpty()) {
            for (seg in segments) {
                if (excludedIds.contains(seg.trackId)) tmp.add(seg)
            }
        }
        for (seg in tmp) {
            segments.remove(seg)
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val ids = savedInstanceState.getLongArray(key)
        if (ids != null) {
            // E.g. saved ids [1, 2, 3] after removeTracks([2]) give pendingIds [1, 3].
            if (excludedIds.isNotEmpty()) {
                val filtered = arrayListOf<Long>()
                for (id in ids) {
                    if (!excludedIds.contains(id)) filtered.add(id)
                }
                if (filtered.size > 0) {
                    val result = LongArray(filtered.size)
                    for (i in 0 until result.size) {
                        result[i] = filtered[i]
                    }
                    pendingIds = result
                }
            } else {
                pendingIds = ids
            }
        } else {
            pendingIds = null
        }
    }

    fun setEndIconEnabled(enabled: Boolean) {
        showEndIcon = enabled
    }

    fun setStartIconEnabled(enabled: Boolean) {
        showStartIcon = enabled
    }

    fun setStrokeWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    @Synchronized
    fun setTrackColor(trackId: Long, color: Int) {
        // currentColor changes before the id check, so it is updated for unknown ids too.
        currentColor = color

        // Segments and the colors map change only for a track that was added.
        if (!trackIds.contains(trackId)) return
        colors[trackId] = color
        if (segments.isEmpty()) return

        for (segment in segments) {
            if (segment.trackId == trackId) {
                segment.color = color
            }
        }
    }

    @Synchronized
    fun setTrackVisible(trackId: Long, visible: Boolean) {
        for (segment in segments) {
            if(segment.trackId == trackId) {
                segment.isVisible = visible
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        val ids = toLongArray()
        if (ids != null) {
            outState.putLongArray(key, ids)
        }
    }

    @Synchronized
    fun addTrack(track: Track2?, color: Int, sections: RouteSections? = null) {
        if (track == null) return
        if (track.getPointCount() < 2) return

        val trackId = track.getInfo()?.id ?: -1L
        if (trackIds.contains(trackId)) return

        trackIds.add(trackId)
        val segs = track.segments
        if (segs.isEmpty()) return
        colors[trackId] = color

        val labels = sections?.sections
        val labelSize = labels?.size ?: 0
        for ((i, seg) in segs.withIndex()) {
            val pts = seg.points
            if (pts == null || pts.size <= 1) continue
            val segment = TrackSegment(trackId, pts, color)
            // Labels pair with segments by index i, which also counts skipped one-point segments.
            if (i < labelSize) {
                segment.label = labels?.get(i)
            }
            segments.add(segment)
        }

        // Every segment, including those of earlier tracks, gets a fresh cache and goes back to
        // not ready until its callback fires.
        for (segment in segments) {
            val path = ZoomTrackCache()
            segment.isReady = false
            path.loadTrackPoints(segment.points, segment)
            segment.path = path
        }
    }

    fun getTrackCount(): Int = trackIds.size

    fun getTrackColor(trackId: Long): Int = colors[trackId] ?: defaultColor

    /**
     * The unmodifiable list is a read-only view of trackIds, so it reflects later additions and
     * removals.
     */
    fun getTrackIds(): MutableList<Long>? {
        return if (trackIds.isEmpty()) null else Collections.unmodifiableList(trackIds)
    }

    /**
     * Per-segment draw state, and the callback target for its own ZoomTrackCache.
     */
    private inner class TrackSegment(
        val trackId: Long,
        val points: ArrayList<TrackPoint>,
        var color: Int
    ) : ZoomTrackCache.Callback {

        var path: ZoomTrackCache? = null
        var label: RouteSection? = null
        var isReady = false
        var isVisible = true

        /**
         * Marks the segment ready, then calls release on the map view from the latest draw.
         */
        override fun onReady(pdg: ZoomTrackCache) {
            isReady = true
            mapView?.release()
        }
    }
}
