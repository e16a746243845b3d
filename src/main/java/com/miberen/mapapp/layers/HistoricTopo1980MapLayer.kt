/*
 * Supplies the 1980–2001 historic topographic layer as a cached tile source. Its fallback is a WMS
 * 1.3.0 source in EPSG:3857 that requests JPEG images, using the mapapp.datafordeler.url system
 * property as the base URL when set and the fixed service host otherwise.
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
 * Historic Danish topographic map (4 cm series, 1980-2001).
 */
class HistoricTopo1980MapLayer : CachedTileSource(res.LayerType.layerHist1980, "DkHist1980", ".png", 15, "") {

    override fun createFallbackBuilder(): TileSourceInfo {
        val conf = WmsConfig(
            WmsVersion.V1_3_0,
            (System.getProperty("mapapp.datafordeler.url") ?: "https://services.datafordeler.dk") + "/DKTopografiskeKortvaerk/topo4cm_1980_2001/1.0.0/wms",
            srs = 3857,
            layerNames = "",
            imgFormat = "image/jpeg"
        )

        // A failing key lookup is only logged; extraParams is left as constructed and the WMS
        // source is still built.
        try {
            conf.extraParams = AtlasUtils.keyParam("", atlId)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return WmsTileSource(conf)
    }

    override fun getLayerInfo(ctx: Context): com.miberen.mapapp.LayerInfo {
        return com.miberen.mapapp.LayerInfo(res.LayerType.configHist1980)
    }

    init {
        minZoomLevel = 3
    }
}
