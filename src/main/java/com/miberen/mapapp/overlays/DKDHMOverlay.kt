/*
 * Builds an overlay of shaded relief tiles from a WMTS service. Tiles are cached as ".png" from
 * zoom 8 up. fetchTileSource reads the service capabilities and looks up the "View1" tile matrix
 * set. createFallbackBuilder then turns both into a reprojecting tile source. Bounds stay at the
 * app default.
 */
package com.miberen.mapapp.overlays

import android.content.Context
import capabilities.LayerItem
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.TileSourceInfo
import com.miberen.mapapp.TiledMapLayer
import app.geo.Logger
import geo2.BoundingBox
import maplayer.LayerCategory
import app.overlay.CachedTileSource
import projection.MatrixInfo
import app.wmts.Capabilities
import app.wmts.WmtsCapabilitiesReader
import app.wmts.WmtsReprojectingTileSource
import app.wmts.WmtsTileConfig

class DKDHMOverlay : CachedTileSource(LayerCategory.OVERLAY, "DKDHM2", ".png", 19, "dk_odhm") {

    private var tileService: Capabilities? = null
    private var matrixInfo: MatrixInfo? = null
    private val tileMatrixId = "View1"
    private var bounds: BoundingBox = MapBounds.getDefaultBounds()


    init {
        minZoom = 8
        idle = false
    }

    override fun createFallbackBuilder(): TileSourceInfo? {
        // Returns null until fetchTileSource has loaded both the capabilities and the matrix info.
        val wmts = tileService ?: return null
        val mi = matrixInfo ?: return null

        return try {
            val config = WmtsTileConfig(wmts, tileMatrixId, "default").apply {
                isAlternativeOrder = false
            }

            WmtsReprojectingTileSource(config, mi)
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    override fun fetchTileSource(ctx: Context, callback: TiledMapLayer.LayerCallback): Boolean {
        // When offline it flags a retry, reports the error and returns true without calling super.
        if (!MapWebApi.isOnline(ctx)) {
            hasNetworkRetry = true
            callback.onError(this, TiledMapLayer.LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        // Any failure below is only logged. tileService may then be set while matrixInfo is not,
        // and super still runs.
        try {
            tileService = WmtsCapabilitiesReader().readCapabilities("https://services.datafordeler.dk/DHMSkyggekort/dhm_overflade_skyggekort/1.0.0/WMTS?service=wmts&request=getCapabilities&username=YOUR_USERNAME&password=YOUR_PASSWORD")
                ?: throw IllegalStateException("")

            val tileMatrixSet = tileService?.findTileMatrixSet(tileMatrixId)
                ?: throw IllegalStateException("tilematrix $tileMatrixId not found !")

            matrixInfo = MatrixInfo(tileService!!, tileMatrixSet)
            matrixInfo?.let { setMatrixInfo(it) }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return super.fetchTileSource(ctx, callback)
    }

    override fun getSources(ctx: Context): List<LayerItem> {
        // Lists a single layer item.
        return listOf(
            LayerItem(
                "https://services.kortforsyningen.dk/dhm",
                "dhm_terraen_skyggekort_transparent"
            )
        )
    }

    override fun getDefaultBounds(): BoundingBox {
        return bounds
    }

    override fun setBounds(value: BoundingBox) {
        // Bounds can't be changed from outside; any call throws.
        throw AbstractMethodError()
    }
}
