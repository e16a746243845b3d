/*
 * Supplies the orthophoto layer as a cached JPEG tile source whose fallback is a WMTS source built
 * from the service's capabilities document. createFallbackBuilder downloads and parses the
 * capabilities on the calling thread, with the API key parameter appended to the request URL. It
 * then builds the tile config from one named matrix set, layer and style in those capabilities.
 */
package com.miberen.mapapp.layers

import android.content.Context
import app.geo.Logger
import app.overlay.CachedTileSource
import app.wmts.WmtsCapabilitiesReader
import app.wmts.WmtsTileConfig
import app.wmts.WmtsTileSource
import com.miberen.mapapp.AtlasUtils
import res.LayerType
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TileSourceInfo

/**
 * Danish orthophoto tile layer.
 */
class DKOrthoImgMapLayer : CachedTileSource(res.LayerType.layerDkOrtho, "DKOrthoImg", ".jpeg", 19, "dk_ortho") {

    /**
     * Add API key if available
     */
    private val apiKeyParam: String?
        get() {
            // Every read repeats the key lookup; an exception is logged and yields null.
            try {
                return AtlasUtils.keyParam("", atlId)
            } catch (e: Exception) {
                Logger.logException(e)
            }

            return null
        }

    override fun createFallbackBuilder(): TileSourceInfo? {
        // A null capabilities result and any thrown exception both end in a null return, so the
        // caller gets no fallback source rather than an exception.
        try {
            val url = (System.getProperty("mapapp.datafordeler.url") ?: "https://services.datafordeler.dk") + "/GeoDanmarkOrto/orto_foraar_webm/1.0.0/WMTS?service=wmts&request=getCapabilities${this@DKOrthoImgMapLayer.apiKeyParam}"

            val caps = WmtsCapabilitiesReader().readCapabilities(url)

            if (caps != null) {
                val tParams = WmtsTileConfig(caps, "DFD_GoogleMapsCompatible", "orto_foraar_webm", "default")
                tParams.format = "image/jpeg"
                return WmtsTileSource(tParams)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return null
    }

    override fun getLayerInfo(ctx: Context): com.miberen.mapapp.LayerInfo {
        return com.miberen.mapapp.LayerInfo(res.LayerType.configDkOrtho)
    }

    init {
        minZoomLevel = 3
        idle = false
    }
}
