package app.drawing.objects

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import app.R
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.GeoPoint
import org.json.JSONObject

/**
 * A group of polygons. With merging enabled, a polygon matching an already added one
 * is added as a hole to that one.
 */
class MultiPolygonOverlay(id: Long, style: GeoStyle? = null) : Overlay(id) {
    /**
     * Only top-level polygons are kept. A merged polygon lives on only as a hole inside the
     * polygon that contains it.
     */
    private val polygons = ArrayList<PolygonObject>()
    private var merge = false

    override val center = GeoPoint()

    val bbox: BoundingBox = BoundingBox()

    /**
     * Searches for an already added polygon which contains the given one.
     */
    private fun findMatchingPolygon(gdPoly: PolygonObject): PolygonObject? {
        // The first container in insertion order wins, so nested holes always attach to the
        // earliest matching polygon.
        for (poly in polygons) if (poly.containsPolygon(gdPoly)) return poly
        return null
    }

    override fun toGeometryJson(): JSONObject {
        val geom = JSONObject()
        // Only the type is written and no coordinates, so the JSON holds no geometry of its parts.
        geom.put("type", "MultiPolygon")
        return geom
    }

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(R.string.multi_polygon)
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        return polygons.any { it.hitTest(x, y) }
    }

    override fun drawOverlay(canvas: Canvas, mapView: TiledMapView, bbox: BoundingBox, obj: Any?, style: GeoStyle?) {
        this.drawPolygons(canvas, mapView, bbox, obj as Path, style)
    }

    fun addPolygon(gdPolygon: PolygonObject) {
        // The bbox grows to cover merged holes too, even though they add no separate polygon.
        if (polygons.isEmpty()) bbox.setFrom(gdPolygon.getBbox()) else bbox.union(gdPolygon.getBbox())
        bbox.center(center)

        // Merging affects only polygons added after it is turned on. Earlier ones are never
        // regrouped.
        if (merge) {
            val match = findMatchingPolygon(gdPolygon)

            if (match != null) {
                // make this gdPolygon a 'hole' in the matching one
                match.startNewHole()
                for (point in gdPolygon.getPoints()) match.addPoint(point)
                match.closeHole()
                return
            }
        }

        polygons.add(gdPolygon)
    }

    fun drawPolygons(canvas: Canvas, mapView: TiledMapView, mapBbox: BoundingBox, reuse: Path, style: GeoStyle?) {
        var onScreen = false
        // An off-screen group is not drawn and is marked not visible.
        if (bbox.overlaps(mapBbox)) {
            for (gdPolygon in polygons) {
                gdPolygon.draw(canvas, mapView, mapBbox, reuse, style)
            }
            onScreen = true
        }

        isVisible = onScreen
    }

    fun setMerge(merge: Boolean) {
        this.merge = merge
    }

    override fun setHighlighted(highlighted: Boolean) {
        polygons.forEach {
            it.setHighlighted(highlighted)
        }
    }
}
