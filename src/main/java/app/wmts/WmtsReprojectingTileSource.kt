/*
 * Builds WMTS tile URLs for tiles addressed in a given TileProjection. The constructor validates
 * the config, resolves its TileMatrixSet and prepares one base URL: either a REST layer template
 * with the matrix set and style filled in, or a KVP GetTile query prefix. It then indexes the tile
 * matrices by zoom, projecting each top-left corner to pixels and keeping the remainders modulo
 * the tile size. buildTileUrl finds the matrix for a zoom, turns its corner into a tile index,
 * subtracts that from the requested x and y, and writes the resulting column and row into the base
 * URL.
 */
package app.wmts

import app.geo.Logger
import app.geo.TileMatrixHelper
import com.miberen.mapapp.TileSourceInfo
import geo2.DoublePoint
import geo2.FloatPoint
import geo2.LongPoint
import projection.TileProjection

/**
 * [TileSourceInfo] for WMTS.
 */
class WmtsReprojectingTileSource(
    private val config: WmtsTileConfig,
    private val projection: TileProjection
) : TileSourceInfo {
    private val tileSize: Int
    /**
     * Extra query parameters, prefixed with "&" in init so they can be appended as they are; they
     * are added at the end of every built URL.
     */
    private var params: String? = null
    private val tileMatrixSet: Capabilities.TileMatrixSet?
    private var resourceUrl: String? = null
    private val serviceType: String
    private val overlay: String? = null
    private val tmpSize = FloatPoint()
    private val tmpPoint = DoublePoint()

    private val tilesById = mutableMapOf<Int, Capabilities.TileMatrix>()
    /**
     * Pixel position of each matrix's top-left corner modulo tileSize, per zoom; Kotlin's % keeps
     * the sign, so a negative pixel gives a negative remainder.
     */
    private val columnOffsets = mutableMapOf<Int, Int>()
    private val rowOffsets = mutableMapOf<Int, Int>()

    init {
        tileSize = config.tileSize
        config.validate()
        params = config.extraParams
        // Ensures extra params begin with "&".
        if (params != null && !params!!.startsWith("&")) params = "&$params"
        val matrixSetId =
            config.tileMatrixSetId ?: throw IllegalArgumentException("no tilematrixsetID specified")
        // A failed lookup throws, so after construction tileMatrixSet is never null here despite
        // its nullable type.
        tileMatrixSet = config.capabilities.findTileMatrixSet(matrixSetId)
            ?: throw IllegalArgumentException("TileMatrixSet with id $matrixSetId does not exist.")
        when (config.requestType) {
            Capabilities.Encoding.REST -> {
                // The layer is found by layerId, else by matrix set id; when none matches,
                // resourceUrl stays null and no URL is built.
                config.capabilities.findLayer(config.layerId, matrixSetId)?.run {
                    // Inside run, resourceUrl is the layer's property, which is why the field is
                    // written through this@WmtsReprojectingTileSource below.
                    var baseUrl = resourceUrl?.template?.replace("{TileMatrixSet}", matrixSetId)
                        ?: throw IllegalArgumentException("Resource URL template is null!")
                    baseUrl = config.style?.let { style ->
                        baseUrl.replace(
                            "{Style}",
                            style
                        )
                    } ?: baseUrl
                    this@WmtsReprojectingTileSource.resourceUrl = baseUrl
                }
            }

            Capabilities.Encoding.KVP -> {
                val kvp = config.capabilities.getTileUrls[Capabilities.Encoding.KVP]
                    ?: throw IllegalStateException("KVP request url is null !!")
                // A null layerId or style is interpolated as the text "null"; spaces in the layer
                // id become '+'.
                resourceUrl = StringBuilder(kvp)
                    .append("Service=WMTS")
                    .append("&Request=GetTile&VERSION=1.0.0")
                    .append("&Layer=${config.layerId?.replace(' ', '+')}")
                    .append("&Style=${config.style}")
                    .append("&Format=${config.format}")
                    .append("&TileMatrixSet=$matrixSetId")
                    .append("&").toString()
            }
        }
        try {
            val iter =
                (if (config.alternativeOrder) TileMatrixHelper.filterByScale(tileMatrixSet) else tileMatrixSet.tileMatrices).iterator()
            while (iter.hasNext()) {
                val tm = iter.next()
                val zoom = tm.zoomLevel
                tilesById[zoom] = tm
                val point = tm.topLeftCorner
                // tmpPoint is both input and output: it first holds lon/lat, then is overwritten
                // with pixel coordinates at this zoom.
                projection.projectedToLonLat(point[0], point[1], tmpPoint)
                projection.lonLatToPixel(tmpPoint.x, tmpPoint.y, zoom, tileSize, tmpPoint)
                // Example: pixel (300.5, 520) with tileSize 256 stores column offset 44 and row
                // offset 8.
                columnOffsets[zoom] = (tmpPoint.x % tileSize).toInt()
                rowOffsets[zoom] = (tmpPoint.y % tileSize).toInt()
            }
        } catch (e: Exception) {
            // An exception ends the loop; zooms indexed before it stay, later ones are missing,
            // and buildTileUrl returns null for them.
            Logger.logException(e)
        }
        serviceType = "WMTS"
    }

    override fun getMinZoom(): Int = tileMatrixSet?.minZoom ?: 0

    override fun getTileSizeFor(zoom: Int) = columnOffsets[zoom] ?: 0

    override fun getCopyright(): String? {
        return params
    }

    override fun getMaxZoomFor(zoom: Int) = rowOffsets[zoom] ?: 0

    override fun getUrlTemplate(): String {
        return serviceType
    }

    override fun buildTileUrl(x: Long, y: Long, zoom: Int): String? {
        if (tileMatrixSet == null || zoom !in tileMatrixSet.minZoom..tileMatrixSet.maxZoom) return null
        val tm = tilesById[zoom] ?: return null
        // x is compared with tileHeight and y with tileWidth (the reader stores the matrix's
        // column and row counts there); indices outside them produce no URL.
        if (x !in 0 until tm.tileHeight || y !in 0 until tm.tileWidth) return null
        val tmpTopLeftCorner = tm.topLeftCorner
        val tiledGeo = projection.projectedToLonLat(tmpTopLeftCorner[0], tmpTopLeftCorner[1], DoublePoint())
        val tmpTilePt = LongPoint()
        projection.lonLatToTileIndex(tiledGeo.x, tiledGeo.y, zoom, tileSize, tmpTilePt, true) // the corner's lon/lat: lonLatToTile takes projected x/y
        // Example: x 10 and y 7 with a corner tile index of (2, 3) give TileCol 8 and TileRow 4.
        val (col, row) = x - tmpTilePt.x to y - tmpTilePt.y
        val baseUrl = resourceUrl ?: return null
        return when (config.requestType) {
            Capabilities.Encoding.REST -> {
                // tm.identifier must be non-null or this throws; params go after the filled
                // template.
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

    override fun getName(): String? = overlay
}
