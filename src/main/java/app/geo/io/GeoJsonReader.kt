package app.geo.io

import android.content.Context
import app.drawing.objects.GeoDataCollection
import app.drawing.objects.GeoObjectHelper
import app.drawing.objects.GeoStyle
import app.drawing.objects.GeometryType
import app.drawing.objects.MultiPolygonOverlay
import app.drawing.objects.Overlay
import app.drawing.objects.PointObject
import app.drawing.objects.PolygonObject
import app.drawing.objects.PolygonStyle
import app.drawing.objects.PolylineObject
import app.geo.Logger
import app.kml.ImportSettings
import com.miberen.mapapp.AlwaysAcceptFilter
import com.miberen.mapapp.BoundsFilter
import geo2.GeoPoint
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * GeoJSON reader implementation.
 *
 * @param ctx the usual context
 * @param coordTransform transforms the read coordinates and decides which of them are accepted.
 */
class GeoJsonReader(
    ctx: Context,
    private val coordTransform: BoundsFilter = AlwaysAcceptFilter()
) : FeatureImporter() {
    /**
     * One style instance is shared by every polygon this reader creates, including each part of a
     * MultiPolygon.
     */
    private var polygonStyle: GeoStyle = PolygonStyle(ctx)
    /**
     * Reused for every coordinate; callers of accept() must copy what they keep before the next
     * coordinate overwrites it.
     */
    private val scratchPoint = GeoPoint()
    /**
     * Ids handed to geometries whose feature has no "id"; reset to 1 at the start of each
     * parseFeatures() call.
     */
    private var nextId: Long = 1L
    private var fillPolygons = false

    override fun readStream(
        ctx: Context,
        stream: InputStream?,
        types: List<GeometryType>?,
        settings: ImportSettings?
    ): GeoDataCollection? {
        // A missing stream yields null, the same result as malformed JSON.
        stream ?: return null

        val json = BufferedReader(
            InputStreamReader(stream)
        ).use { reader ->
            reader.readText()
        }

        // Only JSON errors are turned into a null result; other exceptions from parsing still
        // propagate.
        return try {
            parseGeoJson(ctx, json, types)
        } catch (e: JSONException) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Convert a passed GeoJSON string to [GeoDataCollection].
     *
     * @param ctx the usual context
     * @param geoJsonString the GeoJSON string.
     * @param types the type of GeoJSON data object that may be ignored. Default: null
     * @param settings the data import settings. Default: null
     */
    fun parseGeoJson(
        ctx: Context,
        geoJsonString: String,
        types: List<GeometryType>? = null,
        settings: ImportSettings? = null
    ): GeoDataCollection {
        val geoJson: JSONObject = JSONObject(geoJsonString)
        return parseFeatures(ctx, geoJson, types, settings)
    }

    /**
     * Parses [FeatureCollection] and/or [Feature] from the GeoJSON object and all children.
     *
     * @param ctx the usual context
     * @param geoJson the whole GeoJSON object in a [JSONObject].
     * @return a [GeoDataCollection] holding the objects; unknown or unsupported geometry
     * objects are skipped.
     */
    fun parseFeatures(
        ctx: Context,
        geoJson: JSONObject,
        types: List<GeometryType>?,
        settings: ImportSettings?
    ): GeoDataCollection {
        // Restarting at 1 per call means generated ids are unique only within one parsed document,
        // and may repeat an explicit feature id.
        nextId = 1L
        // Anything other than a FeatureCollection or Feature is parsed as a bare geometry; the
        // types filter is not applied on this path.
        return when (geoJson.getString("type")) {
            "FeatureCollection" -> parseFeatureCollection(ctx, geoJson, types)
            "Feature" -> parseFeatureCollection(
                ctx, JSONObject().put("features", JSONArray().put(geoJson)), types
            )
            else -> {
                GeoDataCollection().apply {
                    val parsedGeoObj = parseGeometry(ctx, geoJson, null)
                    if (parsedGeoObj != null) {
                        addObject(parsedGeoObj)
                    }
                }
            }
        }
    }

    /**
     * Parse an GeoJSON [FeatureCollection] object.
     *
     * @param ctx the usual context
     * @param geoJson the GeoJSON object in the [JSONObject] class.
     * @param types the type of GeoJSON data object that may be ignored.
     * @return the intermediary representation of an [FeatureCollection] object as
     * [GeoDataCollection].
     */
    private fun parseFeatureCollection(
        ctx: Context,
        geoJson: JSONObject,
        types: List<GeometryType>?
    ): GeoDataCollection = GeoDataCollection().apply {
        val features = geoJson.getJSONArray("features")

        for (j in 0 until features.length()) {
            val feature = features.getJSONObject(j)

            val properties =
                if (feature.has("properties")) feature.optJSONObject("properties") else null

            // Every property value is read as a string, so numbers and booleans become their text
            // form; an empty properties object gives an empty map, not null.
            val meta: HashMap<String, String>? = if (null != properties) {
                val m = HashMap<String, String>()
                properties.keys().forEach { k ->
                    m[k] = properties.getString(k)
                }
                m
            } else null


            // A feature without a "geometry" object throws JSONException and aborts the whole
            // collection.
            val geometry = feature.getJSONObject("geometry")
            val id = (if (feature.has("id")) {
                try { feature.getLong("id") } catch (e: JSONException) { null }
            } else null)
            val parsedGeoObj = parseGeometry(ctx, geometry, id)
            if (parsedGeoObj != null) {
                // Extract feature title and description (if any) and delete them from meta.
                meta?.also {
                    // Title and description move out of the attribute map, so they are not also
                    // stored as attributes.
                    it["title"]?.also { title ->
                        parsedGeoObj.title = title
                        it.remove("title")
                    }
                    it["description"]?.also { descr ->
                        parsedGeoObj.description = descr
                        it.remove("description")
                    }
                }

                val type = GeoObjectHelper.getType(parsedGeoObj)
                // The list names types to leave out: an object is added only when its type is
                // absent from the list, or when no list is given.
                if (types == null || !types.contains(type)) {
                    addObject(parsedGeoObj)
                    parsedGeoObj.attributes = meta
                }
            }
        }
    }

    /**
     * Parse a GeoJSON geometry object.
     *
     * @param ctx the usual context
     * @param geoJson the GeoJSON object assumed to be a GeoJSON geometry object.
     * @return An [Overlay]
     */
    private fun parseGeometry(ctx: Context, geoJson: JSONObject, id: Long?): Overlay? {
        // An explicit feature id wins; otherwise the counter supplies one and advances.
        val layerId = id ?: nextId++

        return when (geoJson.getString("type")) {
            "LineString" -> {
                val coordinates = geoJson.getJSONArray("coordinates")
                // An empty LineString yields no object, but one whose points were all rejected by
                // coordTransform still yields an empty polyline.
                if (coordinates.length() > 0) {
                    PolylineObject(ctx, layerId).apply {
                        for (i in 0 until coordinates.length()) {
                            val c = coordinates.getJSONArray(i)
                            // GeoJSON positions are [longitude, latitude, ...]; only the first two
                            // values are passed on and altitude is dropped.
                            if (coordTransform.accept(c.getDouble(0), c.getDouble(1), scratchPoint)) {
                                this.addPoint(scratchPoint)
                            }
                        }
                    }
                } else {
                    null
                }
            }

            "Point" -> {
                val coordinates = geoJson.getJSONArray("coordinates")
                // A point rejected by coordTransform yields no object.
                if (coordTransform.accept(coordinates.getDouble(0), coordinates.getDouble(1), scratchPoint)) {
                    // The point is built from the shared scratch point; see the note on scratchPoint.
                    PointObject(ctx, layerId, scratchPoint)
                } else {
                    null
                }
            }

            "Polygon" -> {
                // A polygon consists of one or more rings; every ring after the first is a hole
                val rings = geoJson.getJSONArray("coordinates")
                val numRings = rings.length()
                PolygonObject(layerId, polygonStyle).apply {
                    for (i in 0 until numRings) {
                        // Ring 0 is the outer boundary; each later ring is opened as a hole before
                        // its points are added and closed after them.
                        if (i > 0) startNewHole()
                        val coordinates = rings.getJSONArray(i)
                        // A null ring counts as zero points, so only the hole markers are emitted
                        // for it.
                        val size = coordinates?.length() ?: 0
                        for (j in 0 until size) {
                            val c = coordinates.getJSONArray(j)
                            if (coordTransform.accept(c.getDouble(0), c.getDouble(1), scratchPoint)) {
                                addPoint(scratchPoint)
                            }
                        }
                        if (i > 0) closeHole()
                    }
                }
            }

            "MultiPolygon" -> {
                // A MultiPolygon is handled as a group of polygons.
                MultiPolygonOverlay(layerId).apply {
                    // Whether the parts are merged follows fillPolygons, which this class never
                    // changes from false.
                    setMerge(fillPolygons)
                    val polygons = geoJson.getJSONArray("coordinates")
                    for (i in 0 until polygons.length()) {
                        // Each part takes an id from the shared counter, so parts never reuse the
                        // overlay's own generated id.
                        val polygonPart = PolygonObject(nextId++, polygonStyle)
                        val rings = polygons.getJSONArray(i)
                        for (j in 0 until rings.length()) {
                            if (j > 0) polygonPart.startNewHole()
                            val coordinates = rings.getJSONArray(j)
                            for (k in 0 until coordinates.length()) {
                                val c = coordinates.getJSONArray(k)
                                if (coordTransform.accept(c.getDouble(0), c.getDouble(1), scratchPoint)) {
                                    polygonPart.addPoint(scratchPoint)
                                }
                            }
                            if (j > 0) polygonPart.closeHole()
                        }
                        addPolygon(polygonPart)
                    }
                }
            }

            else -> null
        }
    }

    companion object
}
