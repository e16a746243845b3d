/*
 * Builds WMTS tile URLs, using the config's projection or Web Mercator when none is set.
 * Construction resolves the TileMatrixSet, prepares a REST template or a KVP GetTile prefix as the
 * base URL, and indexes each tile matrix by zoom together with its corner's pixel remainders.
 * buildTileUrl finds the matrix for a zoom and converts its top-left corner to a tile index
 * through the shared tmpPoint and tmpBounds. It then writes the column and row, offset by that
 * index, into the base URL and appends the extra parameters.
 */
package app.wmts

import com.miberen.mapapp.TileSourceInfo
import geo2.DoublePoint
import geo2.FloatPoint
import geo2.LongPoint
import projection.TileProjection
import projection.WebMercatorProjection

/**
 * TileSourceInfo for WMTS.
 */
class WmtsTileSource(private val config: WmtsTileConfig) :
    TileSourceInfo {
    private val tileSize: Int
    private val projection: TileProjection
    /**
     * Public and mutable; buildTileUrl reads the current value on every call, so a later
     * assignment changes all further URLs.
     */
    var params: String? = null
    private val tileMatrixSet: Capabilities.TileMatrixSet?
    private var resourceUrl: String? = null
    private val serviceType: String
    private val overlay: String? = null

    private val tmpCoords = DoubleArray(2)

    // these points are reused over and over to avoid recreation
    private val tmpPoint = DoublePoint()
    private val tmpSize = FloatPoint()
    /**
     * tmpPoint and tmpBounds are overwritten by each buildTileUrl call, so their values hold only
     * until the next one.
     */
    private val tmpBounds = LongPoint()

    private val tilesById = mutableMapOf<Int, Capabilities.TileMatrix>()
    private val columnOffsets = mutableMapOf<Int, Int>()
    private val rowOffsets = mutableMapOf<Int, Int>()

    init {
        tileSize = config.tileSize
        config.validate()
        // WmtsTileConfig.projection is always null, so this takes WebMercatorProjection.
        projection = config.projection ?: WebMercatorProjection()
        params = config.extraParams
        // A value that already begins with an ampersand is kept unchanged; "key=v&k2=w" becomes
        // "&key=v&k2=w" so it can be appended straight onto a query string.
        if (params != null && !params!!.startsWith("&")) {
            params = "&$params"
        }
        // The result can be null; the !! on tileMatrixSet before indexing then throws a
        // NullPointerException.
        tileMatrixSet = config.capabilities.findTileMatrixSet(config.tileMatrixSetId)
        if (config.tileMatrixSetId == null) {
            throw IllegalArgumentException("TileMatrixSet with id ${config.tileMatrixSetId} does not exist.")
        }
        when (config.requestType) {
            Capabilities.Encoding.REST -> {
                // The layer is looked up by layerId, else by the TileMatrixSet id. When nothing is
                // found, resourceUrl stays null and buildTileUrl returns null.
                config.capabilities.findLayer(config.layerId, config.tileMatrixSetId)?.run {
                    // Here resourceUrl is the layer's property; the field is set through
                    // this@WmtsTileSource.
                    var baseUrl =
                        resourceUrl?.template?.replace("{TileMatrixSet}", config.tileMatrixSetId!!)
                            ?: throw IllegalArgumentException("Resource URL template is null!")
                    baseUrl = config.style?.let { style ->
                        baseUrl.replace(
                            "{Style}",
                            style
                        )
                    } ?: baseUrl
                    this@WmtsTileSource.resourceUrl = baseUrl
                }
            }

            Capabilities.Encoding.KVP -> {
                val kvp = config.capabilities.getTileUrls[Capabilities.Encoding.KVP]
                // Without a KVP URL, resourceUrl stays null and every buildTileUrl call returns
                // null.
                if (kvp != null) {
                    resourceUrl = StringBuilder(kvp)
                        .append("Service=WMTS")
                        .append("&Request=GetTile&VERSION=1.0.0")
                        .append("&Layer=${config.layerId?.replace(' ', '+')}")
                        .append("&Style=${config.style}")
                        .append("&Format=${config.format}")
                        .append("&TileMatrixSet=${config.tileMatrixSetId}")
                        .append("&").toString()
                }
            }
        }
        tileMatrixSet!!.tileMatrices.forEach { tm ->
            val zoom = tm.zoomLevel
            tilesById[zoom] = tm
            val corner = tm.topLeftCorner
            projection.projectedToLonLat(corner[0], corner[1], tmpPoint)
            projection.lonLatToPixel(tmpPoint.x, tmpPoint.y, zoom, tileSize, tmpPoint)
            // The remainder uses 256, not tileSize; for example, pixel x 300 gives 44.
            columnOffsets[zoom] = (tmpPoint.x % 256).toInt()
            rowOffsets[zoom] = (tmpPoint.y % 256).toInt()
        }
        serviceType = "WMTS"
    }

    override fun getMinZoom(): Int {
        return tileMatrixSet?.minZoom ?: 0
    }

    override fun getTileSizeFor(zoom: Int): Int {
        return columnOffsets[zoom] ?: 0
    }

    override fun getCopyright(): String? {
        return params
    }

    override fun getMaxZoomFor(zoom: Int): Int {
        return rowOffsets[zoom] ?: 0
    }

    override fun getUrlTemplate(): String {
        return serviceType
    }

    override fun buildTileUrl(x: Long, y: Long, zoom: Int): String? {
        // Zooms outside the matrix set range, or zooms that were not indexed, give null.
        if (tileMatrixSet == null || zoom !in tileMatrixSet.minZoom..tileMatrixSet.maxZoom) return null
        val tm = this.tilesById[zoom] ?: return null
        tm.topLeftCorner.run {
            projection.projectedToLonLat(get(0), get(1), tmpPoint)
        }
        projection.lonLatToTileIndex(tmpPoint.x, tmpPoint.y, zoom, tileSize, tmpBounds, true) // the corner's lon/lat: lonLatToTile takes projected x/y
        // Example: x 5 and y 9 with a corner tile index of (3, 4) give col 2 and row 5.
        val (col, row) = listOf(x - tmpBounds.x, y - tmpBounds.y)
        val baseUrl = resourceUrl ?: return null
        return when (config.requestType) {
            Capabilities.Encoding.REST -> {
                // The identifier !! throws when the matrix has no identifier; params are appended
                // after the filled template.
                StringBuilder(
                    baseUrl.replace("{TileMatrix}", tm.identifier!!)
                        .replace("{TileCol}", col.toString())
                        .replace("{TileRow}", row.toString())
                ).run {
                    params?.let { append(it) }
                    toString()
                }
            }

            Capabilities.Encoding.KVP -> {
                // The prefix ends in "&", so TileMatrix=, TileRow, TileCol and params follow
                // directly.
                StringBuilder(baseUrl).run {
                    append("TileMatrix")
                    append("=")
                    append(tm.identifier)
                    append("&TileRow=" + row.toString())
                    append("&TileCol=" + col.toString())
                    params?.let { append(it) }
                    toString()
                }
            }
        }
    }

    /**
     * overlay is never assigned, so this is always null.
     */
    override fun getName(): String? {
        return overlay
    }
}
