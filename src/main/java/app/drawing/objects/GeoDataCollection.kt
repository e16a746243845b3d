/*
 * Groups map overlays into typed lists and computes a lazily cached bounding box over them. It
 * also exports all of them as a GeoJSON FeatureCollection. Every add method sets this collection
 * as the object's owner, appends the object and sets the dirty flag. getBoundingBox rebuilds the
 * box only while that flag is set, so adding through these methods, rather than straight into the
 * public lists, keeps the bounds current. getAllObjects fixes one order (points, markers, paths,
 * polygons, multi-polygons), and this order is shared by export and lookup.
 */
package app.drawing.objects

import com.miberen.mapapp.TrackPoint
import geo2.BoundingBox
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class GeoDataCollection {

    /**
     * Set by every add method and by clear so the next getBoundingBox call recomputes.
     */
    private var dirty = true

    val points = ArrayList<Overlay>()
    val markers = ArrayList<Overlay>()
    val paths = ArrayList<PolylineObject>()
    val polygons = ArrayList<PolygonObject>()
    val multiPolygons = ArrayList<MultiPolygonOverlay>()

    private var bbox = BoundingBox()
    private val propertyListeners = arrayListOf<Any>()
    var properties: HashMap<*, *>? = null
        private set
    var shapeRecord: TrackPoint? = null

    /**
     * Add the given `gdObject` to this data collection.
     */
    fun addObject(gdObject: Overlay) {
        // A GeoCircle counts as a point here. Any Overlay that matches none of these types falls
        // through every branch and is not stored.
        if (gdObject is PointObject || gdObject is GeoCircle) {
            addNode(gdObject)
        } else if (gdObject is PolylineObject) {
            addPath(gdObject)
        } else if (gdObject is PolygonObject) {
            addPolygon(gdObject)
        } else if (gdObject is MultiPolygonOverlay) {
            addMultiPolygon(gdObject)
        }
    }

    fun addMultiPolygon(multiPolygon: MultiPolygonOverlay) {
        multiPolygon.setOwner(this)
        multiPolygons.add(multiPolygon)
        dirty = true
    }

    fun addPath(path: PolylineObject) {
        path.setOwner(this)
        paths.add(path)
        dirty = true
    }

    fun addNode(node: Overlay) {
        node.setOwner(this)
        points.add(node)
        dirty = true
    }

    fun addPolygon(polygon: PolygonObject) {
        polygon.setOwner(this)
        polygons.add(polygon)
        dirty = true
    }

    /**
     * Called when the property of the object with the given id has changed.
     */
    fun notifyPropertyChanged(id: Long, propertyName: String) {
        for (cb in propertyListeners) {
        }
    }

    /**
     * Returns a new list, so changing it leaves this collection's lists untouched, although the
     * overlay objects themselves are shared.
     */
    fun getAllObjects(): ArrayList<Overlay> {
        return ArrayList<Overlay>().apply {
            addAll(points)
            addAll(markers)
            addAll(paths)
            addAll(polygons)
            addAll(multiPolygons)
        }
    }

    fun getBoundingBox(): BoundingBox {
        // The box is cached until the next add or clear. It is reset on each recompute, so paths
        // and polygons are included only into the bounds of the current objects.
        if (dirty) {
            bbox = BoundingBox()
            // Starting from infinities lets the first point set all four edges. For example,
            // points at (lat 10, lon 20) and (lat 12, lon 18) give north 12, east 20, south 10 and
            // west 18.
            if (points.isNotEmpty()) {
                var south = Double.POSITIVE_INFINITY
                var west = Double.POSITIVE_INFINITY
                var north = Double.NEGATIVE_INFINITY
                var east = Double.NEGATIVE_INFINITY

                for (p in points) {
                    val lon = p.center.longitude
                    val lat = p.center.latitude
                    west = min(west, lon)
                    east = max(east, lon)
                    south = min(south, lat)
                    north = max(north, lat)
                }
                bbox.setBounds(north, east, south, west)
            }

            for (m in markers) {
            }

            for (p in paths) {
                bbox.union(p.getBbox())
            }

            for (p in polygons) {
                bbox.union(p.getBbox())
            }

            for (p in multiPolygons) {
                bbox.union(p.bbox)
            }
            dirty = false
        }
        return bbox
    }

    /**
     * Searches in the same order as getAllObjects, so when ids are duplicated, the first match in
     * that order is returned.
     */
    fun findById(id: Long): Overlay? {
        for (g in points) {
            if (g.id == id) {
                return g
            }
        }
        for (g in markers) {
            if (g.id == id) {
                return g
            }
        }
        for (g in paths) {
            if (g.id == id) {
                return g
            }
        }
        for (g in polygons) {
            if (g.id == id) {
                return g
            }
        }
        for (g in multiPolygons) {
            if (g.id == id) {
                return g
            }
        }
        return null
    }

    /**
     * Markers are not checked, so a collection that holds only markers reports itself as empty.
     */
    val isEmpty: Boolean
        get() = points.isEmpty() && polygons.isEmpty() && paths.isEmpty() && multiPolygons.isEmpty()

    /**
     * Every list is emptied, including markers. The dirty flag makes the next getBoundingBox call
     * start again from a fresh default box.
     */
    fun clear() {
        synchronized(this) {
            points.clear()
            markers.clear()
            paths.clear()
            polygons.clear()
            multiPolygons.clear()
            dirty = true
        }
    }

    /**
     * Each object becomes one Feature, in getAllObjects order. The properties key is written only
     * when toPropertiesJson returns a non-null object.
     */
    fun toGeoJson(): JSONObject {
        return JSONObject().apply {
            this.put("type", "FeatureCollection")
            val jaFeatures = JSONArray()
            getAllObjects().forEach { o ->
                val jo = JSONObject().apply {
                    this.put("type", "Feature")
                    this.put("geometry", o.toGeometryJson())
                    o.toPropertiesJson()?.let {
                        this.put("properties", it)
                    }
                }
                jaFeatures.put(jo)
            }
            this.put("features", jaFeatures)
        }
    }
}
