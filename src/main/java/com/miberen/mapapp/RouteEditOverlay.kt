/*
 * Holds the point list of a route being edited, draws it as a projected path with optional
 * markers, and applies the edit mode's gestures to it. Every change goes through remember first,
 * which snapshots the points onto the undo stack; undo and redo swap snapshots between the two
 * stacks. The point list is guarded by its own lock for drawing and copying, while the selection
 * index, drag flag and stacks are plain fields. The callback is used only so that undo and redo
 * can redraw the map view.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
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

    /**
     * Returns a copy, so callers and the undo stack never see later edits.
     */
    fun getPoints(): List<GeoPoint> = synchronized(points) { ArrayList(points) }

    /** Replaces the points with those of the stored route [id]. */
    fun setRoute(routePoints: List<GeoPoint>, id: Long) {
        // Loading a route neither records an undo step nor marks the overlay modified, and it
        // leaves the stacks and the selection index as they were.
        synchronized(points) {
            points.clear()
            points.addAll(routePoints)
        }
        routeId = id
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        synchronized(points) {
            if (points.isEmpty()) return
            // The path object is reused, so it is reset before the points are added again.
            path.reset()
            for ((i, gp) in points.withIndex()) {
                projectPoint(mapView, gp, matrix, scratch)
                // The first point starts the path, and each later one adds a straight segment.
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

    // editing: selection, drag, undo/redo (what the route edit mode calls)

    /** Gives the edit mode's map view to the overlay. */
    interface MapViewProvider {
        fun getMapView(): ScreenTileMapView2
    }

    /** The edit mode that works on this overlay. */
    var callback: MapViewProvider? = null

    /** Index of the selected point, -1 when none is. */
    private var selectedIdx = -1

    /** True while the selected point follows the finger. */
    private var dragging = false

    /** True once the points were changed here (a loaded route counts as unchanged). */
    private var modified = false

    /**
     * Each entry is a full copy of the points, taken before a change.
     */
    private val undoStack = ArrayList<List<GeoPoint>>()
    private val redoStack = ArrayList<List<GeoPoint>>()

    /** Length of the line through the points, in metres. */
    val length: Double
        get() = synchronized(points) { app.geo.DistanceCalculator().pathLength(points) }

    /**
     * Saving needs a change made here and at least two points, i.e. one segment.
     */
    fun canSave(): Boolean = modified && pointCount > 1

    fun canUndo(): Boolean = undoStack.isNotEmpty()

    fun canRedo(): Boolean = redoStack.isNotEmpty()

    fun hasSelection(): Boolean = selectedIdx in 0 until pointCount

    /** Keeps the points as they are for undo; a new change drops what could be redone. */
    private fun remember() {
        undoStack.add(getPoints())
        redoStack.clear()
        modified = true
    }

    private fun restore(from: ArrayList<List<GeoPoint>>, to: ArrayList<List<GeoPoint>>): Boolean {
        if (from.isEmpty()) return false
        // The current points go onto the opposite stack first, so the step can be reversed again.
        to.add(getPoints())
        val pts = from.removeAt(from.size - 1)
        synchronized(points) {
            points.clear()
            points.addAll(pts)
        }
        // The selection is dropped because its index may not exist in the restored points.
        selectedIdx = -1
        modified = true
        callback?.getMapView()?.invalidate()
        return true
    }

    /** Takes back the last change; true if there was one. */
    fun undo(): Boolean = restore(undoStack, redoStack)

    /** Makes the last change taken back again; true if there was one. */
    fun redo(): Boolean = restore(redoStack, undoStack)

    /** Index of the point within the touch radius of the screen position, -1 if none. */
    private fun pointAt(x: Float, y: Float, mapView: TiledMapView): Int {
        // The hit radius is 24 density-independent pixels. At density 2 that is 48 px, compared as
        // the squared distance 2304 to avoid a square root.
        val radius = context.resources.displayMetrics.density * 24f
        var best = -1
        var bestDist = radius * radius
        synchronized(points) {
            for ((i, gp) in points.withIndex()) {
                mapView.projectLatLon(gp.latitude, gp.longitude, scratch, false)
                val d = (scratch.x - x) * (scratch.x - x) + (scratch.y - y) * (scratch.y - y)
                // With <= a later point wins a tie, so among stacked points the one whose marker
                // is drawn last, on top, is picked.
                if (d <= bestDist) {
                    bestDist = d
                    best = i
                }
            }
        }
        return best
    }

    /** Selects the point at the screen position; true if one was hit. */
    fun selectAt(x: Float, y: Float, mapView: TiledMapView): Boolean {
        val idx = pointAt(x, y, mapView)
        if (idx == -1) return false
        selectedIdx = idx
        mapView.invalidate()
        return true
    }

    /** Puts a point where the map was pressed (after the selected one); true as it always takes it. */
    fun onSingleTap(e: MotionEvent, mapView: TiledMapView): Boolean {
        val gp = mapView.screenToLatLon(e.x, e.y, GeoPoint())
        insertPoint(mapView, gp)
        return true
    }

    /** Inserts the point after the selected one (or at the end) and selects it. */
    fun insertPoint(mapView: TiledMapView, gp: GeoPoint) {
        remember()
        synchronized(points) {
            // With 5 points and point 2 selected, the new point goes to index 3; with no
            // selection, it is appended at index 5.
            val idx = if (hasSelection()) selectedIdx + 1 else points.size
            points.add(idx, gp)
            selectedIdx = idx
        }
        mapView.invalidate()
    }

    /** Moves the selected point with the finger that went down on it; true while it does. */
    fun dragSelectedPoint(e: MotionEvent, mapView: TiledMapView): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!hasSelection() || pointAt(e.x, e.y, mapView) != selectedIdx) return false
                // The snapshot is taken once, on touch down, so a whole drag undoes as one step.
                remember()
                dragging = true
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves are not consumed unless a drag started on the selected point.
                if (!dragging) return false
                val gp = mapView.screenToLatLon(e.x, e.y, GeoPoint())
                synchronized(points) { points[selectedIdx] = gp }
                mapView.invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val was = dragging
                dragging = false
                // The release is consumed only if it ends a drag.
                return was
            }
        }
        return false
    }

    fun reverseRoute(mapView: TiledMapView) {
        remember()
        synchronized(points) { points.reverse() }
        // The selection follows its point: with 5 points, index 1 becomes 3.
        if (hasSelection()) selectedIdx = pointCount - 1 - selectedIdx
        mapView.invalidate()
    }

    /** Deletes the selected point; true if there was one. */
    fun deleteSelected(mapView: TiledMapView): Boolean {
        if (!hasSelection()) return false
        remember()
        synchronized(points) { points.removeAt(selectedIdx) }
        selectedIdx = -1
        mapView.invalidate()
        return true
    }

    fun clearRoute(mapView: TiledMapView) {
        // Clearing is recorded like any edit, so it can be undone.
        remember()
        synchronized(points) { points.clear() }
        selectedIdx = -1
        mapView.invalidate()
    }
}
