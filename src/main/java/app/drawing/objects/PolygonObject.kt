package app.drawing.objects

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import com.miberen.mapapp.MapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.Track
import org.json.JSONArray
import org.json.JSONObject
import res.R

/**
 * [Overlay] for geometry type 'polygon'.
 *
 */
class PolygonObject(
    id: Long,
    private val dc: GeoStyle
) : Overlay(id), FillStyle {

    constructor(ctx: Context, id: Long) : this(id, PolygonStyle(ctx))

    enum class Orientation {
        Clockwise,
        Counterclockwise
    }

    private val points = ArrayList<GeoPoint>()

    /**
     * The list of holes assigned to this polygon, if any.
     */
    private val holes = ArrayList<Track>()
    private val screenPoints = ArrayList<PointF>()

    /**
     * A scratch point to be reused.
     */
    private val screenPoint = FloatPoint()

    /**
     * The [BoundingBox] of the exterior ring points.
     */
    private val bbox: BoundingBox = BoundingBox()

    private var pointCount = 0
    private var signedArea = Double.NaN
    private var scratchPath: Path? = null
    private var currentHole: Track? = null

    private var centroid: GeoPoint? = null

    override fun toGeometryJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "Polygon")
        val geometryCoordinates = JSONArray()
        val coordinates = JSONArray()
        // Holes are not written, only the exterior ring. It is written as stored, without
        // repeating the first point at the end.
        for (pt in points) {
            val current = JSONArray()
            current.put(pt.longitude)
            current.put(pt.latitude)
            coordinates.put(current)
        }
        geometryCoordinates.put(coordinates)
        json.put("coordinates", geometryCoordinates)
        return json
    }

    /**
     * Add the coordinate to the exterior ring, if no hole has been created yet,
     * or to the last hole created if not 'closed'.
     *
     * @param lat The latitude.
     * @param lon The longitude.
     */
    fun addCoordinate(lat: Double, lon: Double) {
        // While a hole is open, coordinates go to the hole and neither the exterior ring, the bbox
        // nor pointCount changes.
        currentHole?.let {
            it.addLatLon(lat, lon)
        } ?: run {
            points.add(GeoPoint(lat, lon))
            // The first point seeds the bbox, because extending an unset bbox would include its
            // initial bounds.
            if (pointCount == 0) {
                bbox.setBounds(lat, lon, lat, lon)
            } else {
                bbox.extendTo(lat, lon)
            }
            pointCount++
        }
    }

    fun addPoint(point: GeoPoint2) = addCoordinate(point.latitude, point.longitude)

    fun addPoints(points: List<GeoPoint2>) {
        for (pt in points) {
            addPoint(pt)
        }
    }

    /**
     * Check if the given point is contained within this polygon.
     *
     * Fast implementation with the ray casting algorithm.
     *
     * @param lat The latitude.
     * @param lon The longitude.
     * @return `true` if contained within the exterior ring (not the holes), `false` otherwise.
     */
    fun contains(lat: Double, lon: Double): Boolean {
        // Cheap rejection before the loop; points outside the exterior bbox can never be inside
        // the ring. Holes are never tested here.
        if (!bbox.containsCoordinate(lat, lon)) {
            return false
        }
        val npol = points.size
        var c = false
        var i = 0
        var j = npol - 1
        while (i < npol) {
            if ((points[i].latitude > lat) != (points[j].latitude > lat)) {
                // Standard ray-casting crossing test: toggles each time a horizontal ray from the
                // point crosses edge i-j. The condition above guarantees the two latitudes differ,
                // so the division never divides by zero.
                if (lon < (points[j].longitude - points[i].longitude) * (lat - points[i].latitude) / (points[j].latitude - points[i].latitude) + points[i].longitude) {
                    c = !c
                }
            }
            // Assigns j the old i, then increments i, so j always trails i and the first edge
            // closes the ring from the last point back to the first.
            j = i++
        }
        return c
    }

    /**
     * Checks if the given other [PolygonObject] is contained within this exterior ring (not the holes).
     *
     * @param other the other [PolygonObject]
     * @return `true` if contained, otherwise `false`.
     */
    fun containsPolygon(other: PolygonObject): Boolean {
        for (pt in other.points) {
            if (!contains(pt.latitude, pt.longitude)) {
                return false
            }
        }
        return true
    }

    fun draw(
        c: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: Path,
        style: GeoStyle?
    ) {
        val drawConfig = style ?: dc
        isVisible = if (points.isNotEmpty() && bbox.overlaps(mapBbox)) {
            val npts = points.size
            reuse.reset()
            var lastPt = points.first()
            npts.let { npol ->
                mapView.projectLatLon(lastPt.latitude, lastPt.longitude, screenPoint, true)
                reuse.moveTo(screenPoint.x, screenPoint.y)
                if (isEnabled) {
                    screenPoints.clear()
                    screenPoints.add(PointF(screenPoint.x, screenPoint.y))
                }
                for (i in 1 until npol) {
                    lastPt = points[i]
                    mapView.projectLatLon(lastPt.latitude, lastPt.longitude, screenPoint, true)
                    reuse.lineTo(screenPoint.x, screenPoint.y)
                    if (isEnabled) {
                        screenPoints.add(PointF(screenPoint.x, screenPoint.y))
                    }
                }
            }
            reuse.close()

            // Holes are only cut when the style reports highlighted; otherwise the exterior is
            // filled solid.
            if (dc.highlighted && holes.isNotEmpty()) {
                val mpp = mapView.getMetersPerPixel()
                for (hole in holes) {
                    // Holes whose bounds diagonal is no larger than one pixel's worth of meters
                    // are skipped, since cutting them would not change the drawn shape.
                    if (hole.bounds.overlaps(mapBbox) && hole.bounds.diagonal() > mpp) {
                        // scratchPath is only created by startNewHole, and holes only get filled
                        // through that path, so it is non-null whenever holes is not empty.
                        scratchPath!!.reset()
                        for ((idx, pt) in hole.points.withIndex()) {
                            mapView.projectLatLon(pt.latitude, pt.longitude, screenPoint, true)
                            if (idx == 0) {
                                scratchPath!!.moveTo(screenPoint.x, screenPoint.y)
                            } else {
                                scratchPath!!.lineTo(screenPoint.x, screenPoint.y)
                            }
                        }
                        scratchPath!!.close()

                        // Cuts the hole out of the exterior path, so the fill paint and the
                        // contour that follow both leave it empty.
                        reuse.op(scratchPath!!, Path.Op.DIFFERENCE)
                    }
                }
            }
            drawConfig.getFillPaint()?.let { paint ->
                c.drawPath(reuse, paint)
            }

            c.drawPath(
                reuse,
                if (isHighlighted()) drawConfig.getContourHighlightPaint() else drawConfig.getContourPaint()
            )
            true
        } else {
            false
        }
    }

    fun closeHole() {
        // An empty hole stays open, so coordinates added later still go into it.
        currentHole?.let { hole ->
            if (hole.points.isNotEmpty()) {
                holes.add(hole)
                currentHole = null
            }
        }
    }

    /**
     * Get the bbox of this polygon.
     *
     * @return the bbox of this polygon.
     */
    fun getBbox(): BoundingBox = bbox

    /**
     * Get the orientation. Information won't help if you are not aware of the coordinate system.
     *
     * @return The orientation.
     */
    fun getOrientation(): Orientation {
        // Shoelace sum, cached after the first call. Points added later don't reset it. A unit
        // square taken counterclockwise (0,0),(1,0),(1,1),(0,1) in lon/lat gives a sum of 2, so
        // the result is Counterclockwise.
        if (signedArea.isNaN()) {
            var sum = 0.0
            val npts = points.size
            for (i in 0 until npts) {
                val pt = points[i]
                val pt1 = if (i < npts - 1) {
                    points[i + 1]
                } else {
                    points.first()
                }
                sum += pt.longitude * pt1.latitude - pt1.longitude * pt.latitude
            }
            signedArea = sum
        }
        // A zero area, including an empty ring, reports Clockwise.
        return if (signedArea > 0.0) {
            Orientation.Counterclockwise
        } else {
            Orientation.Clockwise
        }
    }

    fun getPoints() = points

    /**
     * Start a new hole.
     */
    fun startNewHole() {
        currentHole = Track()
        scratchPath = Path()
    }

    // FillStyle implementation

    override fun setStrokeColor(color: Int) {
        dc.getContourPaint().color = color
    }

    override fun setStrokeOpacity(alpha: Float) {
        dc.getContourPaint().alpha = (alpha * 255f).toInt()
    }

    override fun getStrokeOpacity(): Float = dc.getContourPaint().alpha.toFloat() / 255f

    override fun setFillOpacity(alpha: Float) {
        dc.getFillPaint()?.let {
            it.alpha = (alpha * 255f).toInt()
        }
    }

    override fun setFillColor(color: Int) {
        dc.getFillPaint()?.color = color
    }

    override fun getFillOpacity(): Float {
        return dc.getFillPaint()?.let {
            it.alpha.toFloat() / 255f
        } ?: 1f
    }


    // Overlay implementation

    override fun hitTest(screenX: Float, screenY: Float): Boolean {
        val npol = screenPoints.size
        var c = false
        var i = 0
        var j = npol - 1
        while (i < npol) {
            // Same crossing test in screen space, using the points cached by the last draw. Those
            // are only filled while isEnabled, so only the entries present in screenPoints are
            // tested.
            if (screenPoints[i].y > screenY != screenPoints[j].y > screenY &&
                screenX < (screenPoints[j].x - screenPoints[i].x)
                * (screenY - screenPoints[i].y) / (screenPoints[j].y - screenPoints[i].y) + screenPoints[i].x
            ) {
                c = !c
            }
            j = i++
        }
        return c
    }

    override fun drawOverlay(
        canvas: Canvas,
        mapView: MapView,
        bbox: BoundingBox,
        reuse: Any?,
        style: GeoStyle?
    ) {
        draw(canvas, mapView, bbox, reuse as Path, style)
    }

    override val center: GeoPoint get() {
        // Computed once from the bbox and cached; points added after the first call don't move it.
        return centroid ?: bbox.center().also {
            centroid = it
        }
    }

    override fun setStrokeWidth(width: Float) {
        dc.getContourPaint().strokeWidth = width * dc.strokeWidth
    }

    override fun toString(): String {
        return StringBuilder("Polygon").apply {
            when (getOrientation()) {
                Orientation.Clockwise -> append(": Orientation Clockwise")
                Orientation.Counterclockwise -> append(": Orientation Counterclockwise")
            }
        }.toString()
    }

    override fun getTypeName(ctx: Context) = ctx.getString(R.string.polygon)

}
