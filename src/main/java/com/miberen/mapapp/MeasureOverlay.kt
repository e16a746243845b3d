/*
 * Lets the user build a path or polygon on a map by tapping, select and drag its vertices, and
 * read off its length or area. Every change to the vertex list or shape kind runs as a command
 * through the undo stack, and each command's execute and cancel edit the shared points list and
 * selectedPoint and then call release on the map view. A drag starts with startDrag, which records
 * dragIndex and the touch-down position; onDrag then updates the pixel offset that onDraw adds to
 * that vertex, and on release it commits a MovePointAction. The listener must be set before any
 * command touches the map.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.ThemeColors
import com.miberen.mapapp.ui.VerticalAlign
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.ShapeItem.ShapeKind
import app.overlay.MapOverlay2.DrawTarget
import app.overlay.MarkerPainter
import app.overlay.PointState
import res.ColorRes
import res.DimenRes
import app.geo.AbstractCommand
import app.geo.AreaCalculator
import app.geo.DistanceCalculator
import app.geo.Measurement as FormattedValue
import app.geo.GeoMath
import app.geo.Logger
import app.geo.PolylineHelper
import app.geo.UndoStack
import app.geo.UnitFormatter
import java.util.Collections

class MeasureOverlay(ctx: Context, view: ImageView?) : SpotOverlay(ctx, view) {

    /**
     * Source of the map view for commands; any command that reads mapView throws
     * IllegalStateException while this is null.
     */
    var listener: MapStateProvider? = null

    /**
     * Vertices in drawing order; a PATH joins them in sequence, and an AREA also joins the last
     * one back to the first.
     */
    val points = ArrayList<GeoPoint>()

    val history = UndoStack(ctx.getString(StringRes.undo), ctx.getString(StringRes.redo))
    /**
     * Selection is by identity in points, so any action that replaces a vertex must also update
     * this field.
     */
    var selectedPoint: GeoPoint? = null
        private set
    var type: ShapeKind = ShapeKind.PATH

    /**
     * Screen position, in whole pixels, of the touch that hit a vertex; drag offsets are measured
     * from it.
     */
    private var downX = 0
    private var downY = 0
    private var dragOffsetX = 0
    private var dragOffsetY = 0

    private val visibleGeoBounds = BoundingBox()
    private val tmpGeoPoint = GeoPoint()

    private val distanceComparator = DistanceComparator()

    private val linePaint: Paint = ThemeColors.linePaint(ctx)
    private val haloPaint: Paint = ThemeColors.haloPaint(ctx)
    private val fillPaint: Paint = ThemeColors.fillPaint(ctx)

    private val vertexRenderer = MarkerPainter(ctx)
    private val touchRadius = ctx.resources.getDimensionPixelSize(Dimens.touchRadius)

    /**
     * Index of the vertex being dragged, or -1 when no drag is under way.
     */
    private var dragIndex = -1
    /**
     * Live geographic position of the dragged vertex, recomputed from its screen position on each
     * draw.
     */
    private val dragPoint = GeoPoint()

    private val areaCalculator = AreaCalculator()
    private val geoCalculator = DistanceCalculator()
    private val screenGeometry = PolylineHelper()

    private val scratchPoint = FloatPoint()
    private val midpoint = FloatPoint()

    private val labelColor = ContextCompat.getColor(ctx, ColorRes.labelBackground)
    private val labelTextColor = Color.WHITE
    private val labelSpacing = ctx.resources.getDimension(Dimens.minLabelSegmentLength)

    private val liveLabel = TextLabel(
        ctx,
        "",
        ctx.resources.getDimension(DimenRes.liveLabelTextSize),
        ContextCompat.getColor(ctx, ColorRes.liveLabelText),
        ContextCompat.getColor(ctx, ColorRes.liveLabelBackground),
        HorizontalAlign.LEFT,
        VerticalAlign.CENTER
    )
    private val liveLabelPadding = ctx.resources.getDimension(Dimens.liveLabelTop)
    private val liveLabelMarginRight = ctx.resources.getDimension(Dimens.touchRadius)

    private val labelFormatter = CoordFormatFactory.fromPreferences(ctx)
    private val lengthFormatter = FormattedValue()


    /**
     * Yields -1 both when nothing is selected and when the selected point is no longer in points,
     * because indexOf returns -1 there.
     */
    private val selectedIndex: Int
        get() {
            val gp = selectedPoint
            if (gp == null) {
                return -1
            } else {
                return points.indexOf(gp)
            }
        }


    fun canRedo() = history.canRedo()
    fun redo() = history.redo()

    fun canUndo() = history.canUndo()

    fun undo() = history.undo()

    override fun getDescription(ctx: Context): String {
        return ctx.getString(StringRes.measure)
    }

    /**
     * Draws in a fixed order: area fill, then halo, then line, then segment labels, then vertex
     * markers. Later layers cover earlier ones, so markers always end up on top. Nothing is drawn
     * when there are no points.
     */
    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        if (points.size < 1) {
            return
        }

        val countPoints: Int = points.size
        projectPoint(mapView, points[0], matrix, scratchPoint)
        // The dragged vertex is drawn at its stored position plus the pixel offset, and that
        // shifted position is also turned back into dragPoint.
        if (dragIndex == 0) {
            scratchPoint.x += dragOffsetX
            scratchPoint.y += dragOffsetY
            mapView.screenToLatLon(scratchPoint.x, scratchPoint.y, dragPoint)
        }

        if (countPoints > 1) {
            path.reset()
            path.moveTo(scratchPoint.x, scratchPoint.y)

            for (i in 1 until countPoints) {
                val curP = points[i]
                projectPoint(mapView, curP, matrix, scratchPoint)

                if (dragIndex == i) {
                    scratchPoint.x += dragOffsetX
                    scratchPoint.y += dragOffsetY
                    mapView.screenToLatLon(scratchPoint.x, scratchPoint.y, dragPoint)
                    drawLiveLabel(canvas, mapView)
                }
                path.lineTo(scratchPoint.x, scratchPoint.y)
            }

            // Closing the path makes the fill and the outline include the segment from the last
            // vertex back to the first.
            if (type == ShapeKind.AREA) {
                path.close()
                canvas.drawPath(path, fillPaint)
            }

            canvas.drawPath(path, haloPaint)
            canvas.drawPath(path, linePaint)
        }

        // Segment labels go only to the on-screen map view, not to other draw targets.
        if (drawTarget == DrawTarget.MapView) {
            drawSegmentLabels(canvas, mapView, matrix)
        }

        val selIdx = selectedIndex
        for ((idx, pnt) in points.withIndex()) {
            projectPoint(mapView, pnt, matrix, scratchPoint)
            if (dragIndex == idx) {
                scratchPoint.x += dragOffsetX
                scratchPoint.y += dragOffsetY
            }
            vertexRenderer.drawMarker(canvas, scratchPoint.x, scratchPoint.y, selIdx == idx)
        }

    }

    fun changeType(mapView: TiledMapView, type: ShapeKind) {
        history.execute(SetTypeAction(mapView, type))
    }

    fun getTypeName(ctx: Context): String {
        return when (type) {
            ShapeKind.PATH -> ctx.getString(StringRes.path)
            ShapeKind.AREA -> ctx.getString(StringRes.area)
        }
    }


    /**
     * Fills the given object and returns it, so a caller can reuse one instance. Too few vertices
     * give zero rather than an error: fewer than 2 for a path, or fewer than 3 for an area, where
     * length is zeroed as well.
     */
    fun measure(reuse: Measurement): Measurement {
        val countPoints = points.size

        when (type) {
            ShapeKind.PATH -> {
                reuse.type = ShapeKind.PATH
                reuse.length = if (countPoints < 2) {
                    0.0
                } else {
                    GeoMath.pathLength(points)
                }
                reuse.area = 0.0
            }

            ShapeKind.AREA -> {
                reuse.type = ShapeKind.AREA
                if (countPoints < 3) {
                    reuse.area = 0.0
                    reuse.length = reuse.area
                    return reuse
                }
                // The points are copied into a list of the GeoPoint2 type before being passed to
                // the area calculator.
                reuse.area = areaCalculator.areaOf(ArrayList<GeoPoint2>(points))
                reuse.length = areaCalculator.perimeterOf(ArrayList<GeoPoint2>(points))
            }
        }

        return reuse
    }

    /**
     * The new point goes in right after the current selection, not always at the end, and then
     * becomes the selection.
     */
    fun addPoint(mapView: TiledMapView, gp: GeoPoint) {
        history.execute(AddPointAction(mapView, gp, selectedPoint))
        selectedPoint = gp
    }

    /**
     * Shifts the selected vertex by dx, dy screen pixels as an undoable move. The moved point
     * keeps the extras of the old one. Nothing happens when there is no selection or when the
     * shifted pixel cannot be converted to a position.
     */
    fun nudgeSelected(mapView: TiledMapView, dx: Float, dy: Float) {
        val selIdx = selectedIndex
        if (selIdx != -1 && selIdx <= points.size - 1) {
            val p = points[selIdx]
            val sp = FloatPoint()
            mapView.toScreenPoint(p, sp)
            mapView.screenToLatLon(sp.x + dx, sp.y + dy, null)?.also { moved ->
                moved.copyExtrasFrom(p)
                history.execute(MovePointAction(mapView, selIdx, moved))
            }
        }
    }

    /**
     * Only vertices inside the visible bounds are tested. They are tried from nearest to farthest
     * by geographic distance from the touch, and the first one whose screen position lies within
     * touchRadius on both axes wins. A hit also stores the touch position in downX and downY for a
     * drag that follows.
     */
    private fun findPointAt(x: Float, y: Float, mapView: TiledMapView): PointState? {
        if (points.isEmpty()) {
            return null
        }

        mapView.computeVisibleBoundingBox(visibleGeoBounds)
        val list = ArrayList<GeoPoint>()
        for (gp in points) {
            if (visibleGeoBounds.contains(gp)) {
                list.add(gp)
            }
        }

        mapView.screenToLatLon(x, y, tmpGeoPoint)
        distanceComparator.refLat = tmpGeoPoint.latitude
        distanceComparator.refLon = tmpGeoPoint.longitude

        // nearest points first
        Collections.sort(list, distanceComparator)
        val sp = scratchPoint
        for (gp in list) {
            mapView.toScreenPoint(gp, sp)
            val rect = RectF(sp.x, sp.y, sp.x, sp.y)
            // A negative inset grows the zero-size rect into a square of side 2 × touchRadius
            // centred on the vertex.
            rect.inset(-touchRadius.toFloat(), -touchRadius.toFloat())
            if (rect.contains(x, y)) {
                val idx = points.indexOf(gp)
                this.downX = x.toInt()
                this.downY = y.toInt()
                val result = PointState(gp)
                result.index = idx
                // The returned state carries the rounded touch coordinates in startIndex and
                // endIndex, next to the vertex index.
                result.startIndex = this.downX
                result.endIndex = this.downY
                return result
            }
        }
        return null
    }

    /**
     * Begins a drag when the touch hits a vertex. It selects that vertex and calls
     * setVisible(true) and draw(mapView, downX, downY) before the map is invalidated. Returns
     * false and leaves dragIndex at -1 on a miss.
     */
    fun startDrag(x: Float, y: Float, mapView: TiledMapView): Boolean {
        dragIndex = -1
        val pas = findPointAt(x, y, mapView)
        if (pas != null) {
            dragIndex = pas.index
            selectedPoint = pas.point as GeoPoint
            setVisible(true)
            draw(mapView, downX, downY)
            mapView.invalidate()
            return true
        }
        return false
    }

    /**
     * Tapping the selected vertex clears the selection, tapping any other vertex selects it, and
     * tapping empty map adds a vertex after the current selection. The event is always reported as
     * handled.
     */
    fun onTap(event: MotionEvent, mapView: TiledMapView): Boolean {
        dragIndex = -1

        val pas = findPointAt(event.x, event.y, mapView)

        if (pas != null) {
            selectedPoint = if (selectedPoint != null && points.indexOf(selectedPoint) == pas.index) {
                null
            } else {
                pas.point as GeoPoint
            }

            mapView.release()
        } else {
            val newPoint = mapView.screenToLatLon(event.x, event.y, null)
            val curSel = selectedPoint
            selectedPoint = newPoint
            if (newPoint != null) {
                history.execute(AddPointAction(mapView, newPoint, curSel))
            }
        }

        return true
    }

    /**
     * Ignores events unless startDrag found a vertex. Example: a touch-down at (100, 200) followed
     * by a move to (130, 190) gives an offset of (30, -10), which onDraw adds to the dragged
     * vertex.
     */
    fun onDrag(event: MotionEvent, mapView: TiledMapView): Boolean {
        if (dragIndex == -1) {
            return false
        }

        var result = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                result = true
            }

            MotionEvent.ACTION_MOVE -> {
                dragOffsetX = event.x.toInt() - downX
                dragOffsetY = event.y.toInt() - downY
                result = true

                mapView.invalidate()
                draw(mapView, downX + dragOffsetX, downY + dragOffsetY)
            }

            // On release the vertex's current screen position plus the offset is converted to a
            // new position and committed as a MovePointAction. All drag state is reset before the
            // action runs, so its redraw shows the vertex at its stored position.
            MotionEvent.ACTION_UP -> {
                val p = points[dragIndex]
                val sp = FloatPoint()
                mapView.toScreenPoint(p, sp)
                sp.x += dragOffsetX
                sp.y += dragOffsetY
                mapView.screenToLatLon(sp.x, sp.y, null)?.also { moved ->
                    moved.copyExtrasFrom(p)
                    val dragIdx = dragIndex
                    dragIndex = -1
                    dragOffsetX = 0
                    dragOffsetY = 0
                    downX = 0
                    downY = 0
                    history.execute(MovePointAction(mapView, dragIdx, moved))

                    setVisible(false)
                }
                result = true
            }
        }
        return result
    }

    /**
     * Shared base for the undoable edits. It supplies the live map view from the listener, and
     * centres the map when a point falls outside the screen area set up at construction.
     */
    private abstract inner class MapAction(mapView: TiledMapView) : AbstractCommand() {
        private val scratch = FloatPoint()

        // screen area in which a point counts as visible, leaving a margin at top and bottom
        private val bounds = RectF(0f, 64f, (mapView as View).width.toFloat(), (mapView.height - 64).toFloat())

        protected val mapView: TiledMapView
            get() {
                val callback = listener
                if (callback == null) {
                    throw IllegalStateException("No callback set!!")
                }
                return callback.getMapView()
            }

        protected fun centerIfOffscreen(gPoint: GeoPoint) {
            val mv = mapView
            val sp = scratch
            mv.toScreenPoint(gPoint, sp)
            if (!bounds.contains(sp.x, sp.y)) {
                mv.setMapCenter(gPoint)
            }
        }

        protected fun refreshMap() {
            mapView.release()
        }
    }

    private inner class AddPointAction(mapView: TiledMapView, private val point: GeoPoint, private val afterPoint: GeoPoint?) : MapAction(mapView) {
        /**
         * Appends unconditionally and clears the selection, unlike execute, which inserts after
         * afterPoint and selects the new point.
         */
        override fun run() {
            points.add(point)
            centerIfOffscreen(point)
            selectedPoint = null
            refreshMap()
        }

        override fun execute() {
            synchronized(points) {
                afterPoint?.also {
                    // Falls back to appending when afterPoint is no longer in the list.
                    val insertIdx = points.indexOf(it)
                    if (insertIdx != -1) {
                        points.add(insertIdx + 1, point)
                    } else {
                        points.add(point)
                    }
                } ?: run {
                    points.add(point)
                }
            }
            selectedPoint = point
            refreshMap()
        }

        /**
         * Removes the added point, then centres on the vertex that is now last when any remain.
         * Example: with 3 points, centerPointIdx starts at 3, removal leaves 2, and index 3 − 2 =
         * 1 is the last one.
         */
        override fun cancel() {
            var centerPointIdx = points.size
            synchronized(points) {
                points.remove(point)
            }
            if (centerPointIdx > 1) {
                centerPointIdx -= 2
                centerIfOffscreen(points[centerPointIdx])
            }
            selectedPoint = null
            refreshMap()
        }
    }

    /**
     * Replaces the vertex at index in place while keeping the replaced object, so undo can put
     * back that exact instance.
     */
    private inner class MovePointAction(mapView: TiledMapView, private val index: Int, private val newPoint: GeoPoint) : MapAction(mapView) {
        private lateinit var movedPoint: GeoPoint

        override fun execute() {
            // Inserting first pushes the old vertex to index + 1, where it is removed. For
            // example, [A, B, C] with index 1 and B' becomes [A, B', B, C] and then [A, B', C].
            points.add(index, newPoint)
            movedPoint = points.removeAt(index + 1)
            selectedPoint = newPoint
            refreshMap()
        }

        override fun cancel() {
            points.add(index, movedPoint)
            points.removeAt(index + 1)
            selectedPoint = movedPoint
            refreshMap()
        }

        override fun getDescription(): String {
            return context.getString(StringRes.movePoint)
        }
    }

    private inner class SetTypeAction(mapView: TiledMapView, private val newType: ShapeKind) : MapAction(mapView) {
        /**
         * The current type is captured when the action is created, so undo restores the type as it
         * was at that moment.
         */
        private val oldType = type

        override fun execute() {
            type = newType
            refreshMap()
            // Notifies the listener after every change of type, both on execute and on undo.
            listener?.onShapeKindChanged(type)
        }

        override fun cancel() {
            type = oldType
            refreshMap()
            listener?.onShapeKindChanged(type)
        }

        override fun getDescription(): String {
            return context.getString(StringRes.changeType)
        }
    }


    // while dragging, the vertex at dragIndex is replaced by its live position
    private fun pointAt(i: Int) = if (dragIndex == i) dragPoint else points[i]

    /**
     * A label prepared for one segment, together with the screen position it is drawn at.
     */
    class CachedLabel(private var x: Float, private var y: Float, private var distance: Double, private val label: TextLabel) {

        constructor(p: FloatPoint, distance: Double, label: TextLabel) : this(p.x, p.y, distance, label)

        fun draw(canvas: Canvas) {
            label.draw(canvas, x, y)
        }
    }

    class Measurement {
        var type: ShapeKind = ShapeKind.PATH
        var length = 0.0
        var area = 0.0
    }

    /**
     * Builds a bold label from the distance in metres, formatted by the detailed distance
     * formatter.
     */
    private fun createLabel(p: FloatPoint, distance: Double): CachedLabel {
        val text = UnitFormatter.formatDistanceDetailed(distance, null, lengthFormatter).formatWithValue(context)
        val label = TextLabel(context, text, context.resources.getDimension(DimenRes.labelTextSize), labelTextColor, labelColor)
        label.textPaint.typeface = Typeface.DEFAULT_BOLD
        return CachedLabel(p, distance, label)
    }

    /**
     * Shows the coordinates of the dragged vertex, placed touchRadius in from the right edge at
     * the live-label top offset.
     */
    private fun drawLiveLabel(canvas: Canvas, mapView: TiledMapView) {
        liveLabel.text = labelFormatter.formatObject(dragPoint, " ")
        liveLabel.draw(
            canvas,
            (mapView as View).width - (liveLabelMarginRight),
            (liveLabelPadding)
        )
    }


    private val path = Path()

    private val cachedLabels = ArrayList<CachedLabel>()

    /**
     * Rebuilds every label on each draw. A segment gets a label only when its on-screen length is
     * greater than labelSpacing, and the label sits at the midpoint. Screen positions come from
     * the stored vertices, while distances use pointAt, so a dragged vertex's live position feeds
     * the distance.
     */
    private fun drawSegmentLabels(canvas: Canvas, mapView: TiledMapView, matrix: Matrix?) {
        if (points.size < 2) {
            return
        }

        val prev = FloatPoint()
        var prevGp: GeoPoint? = null
        cachedLabels.clear()
        for ((idx, gp) in points.withIndex()) {
            val gpDrag = pointAt(idx)

            projectPoint(mapView, gp, matrix, scratchPoint)
            if (prevGp != null && (screenGeometry.pointDistance(prev, scratchPoint)) > labelSpacing) {
                val distance = geoCalculator.distanceMeters(prevGp, gpDrag)
                val midpt = screenGeometry.interpolatePoints(prev, scratchPoint, 0.5f, midpoint)
                cachedLabels.add(createLabel(midpt, distance))
            }

            prev.setFrom(scratchPoint)
            prevGp = gpDrag
        }

        // closing segment of an area, from the last point back to the first
        if (type == ShapeKind.AREA && points.size > 2) {
            val first = pointAt(0)
            val last = pointAt(points.size - 1)
            projectPoint(mapView, points.first(), matrix, scratchPoint)
            if ((screenGeometry.pointDistance(prev, scratchPoint)) > labelSpacing) {
                val distance = geoCalculator.distanceMeters(last, first)
                val midpt = screenGeometry.interpolatePoints(prev, scratchPoint, 0.5f, midpoint)
                cachedLabels.add(createLabel(midpt, distance))
            }
        }

        Logger.logDebug("${cachedLabels.size} cached labels")
        // Draws from a copy of the list, not from cachedLabels itself.
        for (cl in cachedLabels.toList()) {
            cl.draw(canvas)
        }
    }
}
