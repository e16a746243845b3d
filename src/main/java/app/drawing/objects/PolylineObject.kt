/*
 * Stores an ordered point list for a line overlay and widens its bounding box as points arrive. It
 * writes that list out as a GeoJSON LineString and draws it through PolylineHelper. Each draw that
 * overlaps the visible map stores the map view and box, and hitTest needs both to project the
 * points. Until such a draw has happened, hitTest always returns false. The style setters change
 * the paints of dc directly.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import com.miberen.mapapp.MapView
import geo2.BoundingBox
import geo2.GeoPoint
import geo2.GeoPoint2
import org.json.JSONArray
import org.json.JSONObject
import res.R
import app.geo.PolylineHelper
import java.util.Collections

/**
 * [Overlay] for geometry type 'line' or 'polyline'.
 *
 */
class PolylineObject(
    ctx: Context,
    id: Long,
    private val dc: GeoStyle = LineStyle(ctx)
) : Overlay(id), Drawable2 {

    private val points = ArrayList<GeoPoint2>()
    private val bbox = BoundingBox()
    private val centroid = GeoPoint()
    private val lineRenderer = PolylineHelper()
    /**
     * Distance around the line that still counts as a hit, read from a dimension resource.
     */
    private val hitTolerance = ctx.resources.getDimension(R.dimen.hit_tolerance)

    /**
     * Both stay null until the first draw whose box overlaps the map, and are only replaced by
     * later overlapping draws.
     */
    private var lastMapView: MapView? = null
    private var lastBbox: BoundingBox? = null

    /**
     * GeoJSON order is longitude first, then latitude.
     */
    override fun toGeometryJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "LineString")
        val coordinates = JSONArray()
        for (pt in points) {
            val coord = JSONArray()
            coord.put(pt.longitude)
            coord.put(pt.latitude)
            coordinates.put(coord)
        }
        json.put("coordinates", coordinates)
        return json
    }

    /**
     * Example: a box with north 10, south 5, east 20 and west 15 becomes north 12 and west 14
     * after adding (12, 14).
     */
    fun addCoordinate(lat: Double, lon: Double) {
        points.add(GeoPoint(lat, lon))
        if (points.size == 1) {
            bbox.setBounds(lat, lon, lat, lon)
        } else {
            bbox.setBounds(
                Math.max(bbox.north, lat),
                Math.max(bbox.east, lon),
                Math.min(bbox.south, lat),
                Math.min(bbox.west, lon)
            )
        }
    }

    fun addPoint(point: GeoPoint2) {
        addCoordinate(point.latitude, point.longitude)
    }

    /**
     * Draw the [PolylineObject] on the given [Canvas].
     *
     * @param c The [Canvas] to draw it on.
     * @param mapView The [MapView] where this object is drawn on.
     * @param reuse A scratch [Path] object to reuse.
     */
    fun draw(c: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Path, style: GeoStyle?) {
        // isVisible also records whether the line was drawn this frame. An off-screen line
        // reports false.
        isVisible = if (bbox.overlaps(mapBbox)) {
            // The highlight paint is drawn first, so the normal contour is painted over it.
            if (isHighlighted()) {
                lineRenderer.drawPolylinePath(
                    c,
                    mapView,
                    mapBbox,
                    points,
                    dc.getContourHighlightPaint(),
                    null
                )
            }
            lineRenderer.drawPolylinePath(
                c,
                mapView,
                mapBbox,
                points,
                dc.getContourPaint(),
                null
            )
            // lastMapView and lastBbox both follow every drawn frame. hitTest
            // uses both to project the points.
            lastMapView = mapView
            lastBbox = mapBbox
            true
        } else {
            false
        }
    }

    fun getBbox(): BoundingBox = bbox

    /**
     * Callers get a read-only view, so they can't add points without going through addCoordinate,
     * which would skip the box update.
     */
    fun getPoints(): List<GeoPoint2> = Collections.unmodifiableList(points)

    override fun setStrokeColor(color: Int) {
        dc.getContourPaint().color = color
    }

    override fun setStrokeOpacity(alpha: Float) {
        // Example: opacity 0.5 gives 127, because toInt truncates 127.5.
        dc.getContourPaint().alpha = (alpha * 255f).toInt()
    }

    override fun getStrokeOpacity(): Float = dc.getContourPaint().alpha.toFloat() / 255f

    override fun hitTest(screenX: Float, screenY: Float): Boolean {
        val mapView = lastMapView ?: return false
        val bbox = lastBbox ?: return false
        return lineRenderer.isNearPolyline(
            mapView,
            bbox,
            points,
            screenX,
            screenY,
            hitTolerance
        )
    }

    // Overlay implementation

    override fun drawOverlay(
        canvas: Canvas,
        mapView: MapView,
        bbox: BoundingBox,
        reuse: Any?,
        style: GeoStyle?
    ) {
        // Any reuse object that isn't a Path fails the cast with a ClassCastException.
        draw(canvas, mapView, bbox, reuse as Path, style)
    }

    override val center: GeoPoint get() {
        return bbox.center(centroid)
    }

    override fun setStrokeWidth(width: Float) {
        // The width scales the style's base width, so 2 with a base of 3 gives 6.
        dc.getContourPaint().strokeWidth = width * dc.strokeWidth
    }

    override fun getTypeName(ctx: Context) = ctx.getString(R.string.path)
}
