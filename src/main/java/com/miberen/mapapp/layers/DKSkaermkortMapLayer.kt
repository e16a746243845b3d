/*
 * Provides the screen map layer, whose tile grid comes from the service's WMTS capabilities at
 * fetch time rather than being fixed. When the device is online, fetchTileSource reads the
 * capabilities and keeps them, builds a TileMatrix from the View1 matrix set, and installs it as
 * both tileMatrix and the layer projection. createFallbackBuilder and the tile bounds check depend
 * on that stored state and return null or false until it exists. The lat/lon check uses only the
 * bounds box.
 */
package com.miberen.mapapp.layers

import android.content.Context
import app.geo.Logger
import app.wmts.Capabilities
import app.wmts.WmtsCapabilitiesReader
import app.wmts.WmtsReprojectingTileSource
import app.wmts.WmtsTileConfig
import com.miberen.mapapp.AtlasTileLayer
import res.LayerType
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.AtlasUtils
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TileSourceInfo
import geo2.BoundingBox
import geo2.LongPoint
import geo2.LongRect
import projection.TileMatrix
import projection.TileProjection

/**
 * Danish screen map (Skærmkort) layer, set up from the WMTS capabilities of the service.
 */
class DKSkaermkortMapLayer : AtlasTileLayer(
    res.LayerType.layerDkSkaerm,
    "",
    ".jpeg",
    20,
    "dk_skaerm"
) {

    private var capabilities: Capabilities? = null
    private var tileMatrix: TileMatrix? = null
    /**
     * Holds the tile rectangle for each zoom level; only non-null results are stored, so a lookup
     * made before the matrix exists is tried again later.
     */
    private val zoomBoundsCache = HashMap<Int, LongRect>()
    override var bounds: BoundingBox = MapBounds.getDefaultBounds()

    /**
     * Add API key if available
     */
    private val apiKeyParam: String?
        get() {
            try {
                return AtlasUtils.keyParam("", atlId)
            } catch (e: Exception) {
                Logger.logException(e)
            }

            return null
        }

    /**
     * Tile range covered by the tile matrix at the given zoom level, cached per zoom level.
     */
    private fun getZoomBounds(zoomLevel: Int): LongRect? {
        if (zoomBoundsCache.containsKey(zoomLevel))
            return zoomBoundsCache[zoomLevel]!!

        // The rectangle is found by projecting the north-west and south-east corners of the matrix
        // bounds at this zoom into tile coordinates, which give left/top and right/bottom.
        val matrix = tileMatrix
        matrix?.let {
            val rect = it.tileBounds(zoomLevel)
            val dataRc = LongRect().apply {
                val pt = LongPoint()
                TileProjection.project(it, rect.west, rect.north, zoomLevel, tileSize, pt, false)
                left = pt.x
                top = pt.y

                TileProjection.project(it, rect.east, rect.south, zoomLevel, tileSize, pt, false)
                right = pt.x
                bottom = pt.y
            }
            zoomBoundsCache[zoomLevel] = dataRc
            return dataRc
        }

        return null
    }

    public override fun createFallbackBuilder(): TileSourceInfo? {
        // Both values are set only by fetchTileSource. If View1 is missing, capabilities is set
        // but tileMatrix is not, and this method still returns null.
        val caps = capabilities ?: return null
        val matrix = tileMatrix ?: return null

        try {
            val tParams = WmtsTileConfig(caps, "View1", "default")
            tParams.alternativeOrder = false
            return WmtsReprojectingTileSource(tParams, matrix)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return null
    }

    override fun fetchTileSource(ctx: Context, callback: TiledMapLayer.LayerCallback): Boolean {
        // When offline, the layer is flagged as retryable, a retryable no-network error is
        // reported, and the method returns true without calling the superclass fetch.
        return if (!MapWebApi.isOnline(ctx)) {
            isRetryable = true
            callback.onLayerError(this, TiledMapLayer.LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY, null);
            true
        } else {
            try {
                val url = (System.getProperty("mapapp.datafordeler.url") ?: "https://services.datafordeler.dk") + "/Dkskaermkort/topo_skaermkort_wmts/1.0.0/wmts?service=wmts&request=getCapabilities${this@DKSkaermkortMapLayer.apiKeyParam}"
                val caps = WmtsCapabilitiesReader().readCapabilities(url) ?: throw IllegalStateException("")
                // The capabilities are stored before the matrix set lookup, so a missing View1
                // leaves capabilities set and tileMatrix unchanged.
                capabilities = caps
                val matrixSet = caps.findTileMatrixSet("View1") ?: throw IllegalStateException("tilematrix View1 not found !")
                val matrix = TileMatrix(caps, matrixSet)
                tileMatrix = matrix
                projection = matrix
            } catch (e: Exception) {
                Logger.logException(e)
            }

            // This also runs after a logged exception, so whenever the device is online the
            // superclass fetch happens, even without a tile matrix.
            super.fetchTileSource(ctx, callback)
        }
    }

    override fun getLayerInfo(ctx: Context): com.miberen.mapapp.LayerInfo {
        return com.miberen.mapapp.LayerInfo(res.LayerType.configDkSkaerm)
    }

    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        // For example, with minZoomLevel 7 a tile at zoom 6 is rejected here before any projection
        // is done.
        if (zoomLevel < minZoomLevel || zoomLevel > maxZoomLevel) return false
        val zoomBounds = this.getZoomBounds(zoomLevel)
        return (zoomBounds != null) && zoomBounds.contains(tileX, tileY)
    }

    override fun isLatLonInBounds(lat: Double, lon: Double, zoomLevel: Int): Boolean {
        return getDefaultBounds().containsCoordinate(lat, lon)
    }

    fun getDefaultBounds(): BoundingBox {
        return bounds
    }

    init {
        minZoomLevel = 7
        idle = false
    }

    override val zoomLevelOffset = 1

    companion object
}
