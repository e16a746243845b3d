/*
 * Supplies the 1953–1976 historic topographic layer as a cached tile source. Its fallback is a WMS
 * 1.3.0 source in EPSG:3857 that requests JPEG images, with the base URL taken from the
 * mapapp.datafordeler.url system property or, when that is unset, the fixed service host.
 */
package com.miberen.mapapp.layers

import android.content.Context
import app.capabilities.ui.WmsConfig
import app.capabilities.ui.WmsTileSource
import app.capabilities.ui.WmsVersion
import app.geo.Logger
import app.overlay.CachedTileSource
import com.miberen.mapapp.AtlasUtils
import res.LayerType
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TileSourceInfo

/**
 * Historic Danish topographic map (4 cm series, 1953-1976).
 */
class HistoricTopo1953MapLayer : CachedTileSource(res.LayerType.layerHist1953, "DkHist1953", ".png", 15, "") {

    override fun createFallbackBuilder(): TileSourceInfo {
        val conf = WmsConfig(
            WmsVersion.V1_3_0,
            (System.getProperty("mapapp.datafordeler.url") ?: "https://services.datafordeler.dk") + "/DKTopografiskeKortvaerk/topo4cm_1953_1976/1.0.0/Wms",
            srs = 3857,
            layerNames = "",
            imgFormat = "image/jpeg"
        )

        // If the key lookup fails, the error is logged and extraParams keeps the value WmsConfig
        // gave it, so a source is still returned.
        try {
            conf.extraParams = AtlasUtils.keyParam("", atlId)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return WmsTileSource(conf)
    }

    override fun getLayerInfo(ctx: Context): com.miberen.mapapp.LayerInfo {
        return com.miberen.mapapp.LayerInfo(res.LayerType.configHist1953)
    }


    init {
        minZoomLevel = 3
    }
}
