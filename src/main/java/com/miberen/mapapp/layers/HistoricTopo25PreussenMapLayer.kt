/*
 * Supplies the Prussian plane table sheet layer as a cached tile source. Its WMS 1.3.0 fallback in
 * EPSG:3857 requests the dtk_preussen_maalebordsblade layer as JPEG. The layer carries its own
 * bounding box in degrees and reports it through the overridable bounds property.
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
import geo2.BoundingBox

/**
 * Historic Prussian plane table sheets (Preussiske Maalebordsblade) of Denmark.
 */
class HistoricTopo25PreussenMapLayer : CachedTileSource(
    res.LayerType.layerPreussen,
    "DkHistPreussen2",
    ".png",
    15,
    ""
) {

    /**
     * Spans latitude 54.42 to 55.7 and longitude 7.86 to 10.55; for example, a point at 55.0, 9.0
     * falls within both ranges.
     */
    private val defaultBounds = BoundingBox(
        55.7, // north
        10.55, // east
        54.42, // south
        7.86 // west
    )

    override var bounds: BoundingBox = defaultBounds

    override fun createFallbackBuilder(): TileSourceInfo {
        val conf = WmsConfig(
            WmsVersion.V1_3_0,
            (System.getProperty("mapapp.datafordeler.url") ?: "https://services.datafordeler.dk") + "/PreussiskeMaalebordsblade/topo25_preussen_maalebordsblade/1.0.0/wms",
            srs = 3857,
            layerNames = "dtk_preussen_maalebordsblade",
            imgFormat = "image/jpeg"
        )

        // If the key lookup fails, the error is logged and the source is built without setting
        // extraParams.
        try {
            conf.extraParams = AtlasUtils.keyParam("", atlId)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return WmsTileSource(conf)
    }

    override fun getLayerInfo(ctx: Context): com.miberen.mapapp.LayerInfo {
        return com.miberen.mapapp.LayerInfo(res.LayerType.configPreussen)
    }

    /**
     * Returns the current bounds, which start as defaultBounds but reflect any later assignment to
     * bounds.
     */
    override fun getDefaultBounds(): BoundingBox {
        return bounds
    }

    init {
        minZoomLevel = 3
    }
}
