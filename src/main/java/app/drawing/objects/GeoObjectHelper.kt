/*
 * Builds grouped overlays from point lists and answers per-type questions about any Overlay by
 * checking its concrete class. createPolylineGroup and createPolygonGroup both draw ids from the
 * shared nextId counter, so ids stay distinct across both builders for as long as this object
 * lives. getBbox and getType fall back to point handling for any class they don't match, and
 * describeItems turns a collection's counts into one readable line.
 */
package app.drawing.objects

import android.content.Context
import geo2.BoundingBox
import geo2.GeoPoint
import res.R
import shared.R as SharedR

/**
 * Helpers for [Overlay] or [GeoDataCollection].
 *
 */
object GeoObjectHelper {

    /**
     * Each postfix use hands out the current value and then advances it; a group of n points uses
     * n + 1 ids.
     */
    private var nextId: Long = 0L

    /**
     * Line and polygon overlays return their stored box; any other overlay gets a box built from
     * its center point alone.
     */
    fun getBbox(gdObject: Overlay): BoundingBox = when (gdObject) {
        is PolylineObject -> gdObject.getBbox()
        is PolygonObject -> gdObject.getBbox()
        is MultiPolygonOverlay -> gdObject.bbox
        else -> BoundingBox.fromPoints(gdObject.center)
    }

    /**
     * Example: points [a, b, c] with nextId 7 give a path with id 7, then markers 8, 9 and 10 in
     * input order. An empty list gives a collection holding only an empty path.
     */
    fun createPolylineGroup(ctx: Context, points: List<GeoPoint>): GeoDataCollection {
        val result = GeoDataCollection()
        PolylineObject(ctx, nextId++).also { path ->
            result.addObject(path)
            for (pt in points) {
                path.addPoint(pt)
                result.addObject(PointObject(ctx, nextId++, pt))
            }
        }
        return result
    }

    /**
     * Works like createPolylineGroup, but the first object added is a polygon that takes the same
     * points.
     */
    fun createPolygonGroup(ctx: Context, points: List<GeoPoint>): GeoDataCollection {
        val result = GeoDataCollection()
        PolygonObject(ctx, nextId++).also { polygon ->
            result.addObject(polygon)
            for (pt in points) {
                polygon.addPoint(pt)
                result.addObject(PointObject(ctx, nextId++, pt))
            }
        }
        return result
    }

    /**
     * Only nonzero counts are joined with ", ", in the order points, paths, areas.
     */
    fun describeItems(
        ctx: Context,
        fc: GeoDataCollection,
        noItemString: String = ctx.getString(R.string.no_items)
    ): String {
        val sb = StringBuilder()

        fc.points.size.apply {
            if (this > 0) {
                sb.append(ctx.resources.getQuantityString(SharedR.plurals.points, this, this))
            }
        }
        fc.paths.size.apply {
            if (this > 0) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(ctx.resources.getQuantityString(SharedR.plurals.paths, this, this))
            }

        }
        // Polygons and multipolygons are counted together, so 1 of each reports 2 areas.
        val areaCount = fc.polygons.size + fc.multiPolygons.size
        if (areaCount > 0) {
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append(ctx.resources.getQuantityString(SharedR.plurals.areas, areaCount, areaCount))
        }

        // Every count was zero, so nothing was appended.
        return if (sb.isBlank()) {
            noItemString
        } else {
            sb.toString()
        }
    }

    /**
     * If this named geometry has a title set, use that. If not use the
     * type name of this geometry.
     *
     * @return A non-empty string representing the name or label of this geometry.
     */
    fun getDisplayName(ctx: Context, gdObject: Overlay) = gdObject.title.let { title ->
            if (title.isNullOrBlank()) {
                gdObject.getTypeName(ctx)
            } else {
                title
            }
        }

    fun getType(gdObject: Overlay): GeometryType = when (gdObject) {
        is PolylineObject -> GeometryType.Path
        is PolygonObject -> GeometryType.Polygon
        is MultiPolygonOverlay -> GeometryType.MultiPolygon
        else -> GeometryType.Point
    }
}
