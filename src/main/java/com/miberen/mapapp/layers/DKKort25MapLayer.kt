/*
 * Supplies the 1:25k topographic raster layer as a cached tile source. Its fallback tile source is
 * a WMS 1.3.0 endpoint in Web Mercator (EPSG:3857) that returns PNG images. The base URL comes
 * from the mapapp.datafordeler.url system property, or the fixed service host when that is unset,
 * and the API key parameter is looked up again each time a fallback source is built.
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
 * Layer providing the topographic 1:25k raster map of Denmark.
 */
class DKKort25MapLayer : CachedTileSource(res.LayerType.layerDkKort25, "", ".png", 17, "") {

    /**
     * Add API key if available
     */
    private val apiKeyParam: String?
        get() {
            // The getter has no backing field, so every read repeats the key lookup; any exception
            // is logged and the result becomes null.
            try {
                return AtlasUtils.keyParam("", atlId)
            } catch (e: Exception) {
                Logger.logException(e)
            }

            return null
        }

    override fun createFallbackBuilder(): TileSourceInfo {
        val conf = WmsConfig(
            WmsVersion.V1_3_0,
            (System.getProperty("mapapp.datafordeler.url") ?: "https://services.datafordeler.dk") + "/DKtopokort/dtk_25/1.0.0/WMS",
            srs = 3857,
            layerNames = "",
            imgFormat = "image/png"
        )
        conf.exceptions = null
        conf.extraParams = apiKeyParam
        return WmsTileSource(conf)
    }

    init {
        minZoomLevel = 6
    }

    override fun getLayerInfo(ctx: Context): com.miberen.mapapp.LayerInfo {
        return com.miberen.mapapp.LayerInfo(res.LayerType.configDkKort25)
    }
}
