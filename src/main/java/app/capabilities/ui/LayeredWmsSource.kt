package app.capabilities.ui

import app.capabilities.ui.WmsCapabilities.Capability.Layer
import app.geo.Logger
import app.geo.TileMatrixHelper
import kotlin.math.max
import kotlin.math.min

/**
 * WMS tile source that requests a different WMS layer depending on the zoom level.
 *
 * @param config The WMS configuration.
 */
class LayeredWmsSource(
    config: WmsConfig
) : WmsTileSource(config) {

    var extraParams: String? = null
    private val serviceType = "wms"
    private var zoomLayers: Map<Int, String> = HashMap()
    private var maxZoom = -1

    private class MinScaleComparator : Comparator<Layer> {
        override fun compare(o1: Layer, o2: Layer): Int {
            // Double values are compared directly, so denominators less than 1 apart are still
            // ordered.
            return o1.getDouble("MinScaleDenominator").compareTo(o2.getDouble("MinScaleDenominator"))
        }
    }

    companion object {
        /**
         * Leaves out Layers, because the layer is appended per tile from the zoom-to-layer map.
         */
        private val defaultParams = arrayOf(
            WmsParam.Service,
            WmsParam.Request,
            WmsParam.Version,
            WmsParam.SRS,
            WmsParam.Styles,
            WmsParam.Exceptions,
            WmsParam.Format,
            WmsParam.Transparent
        )

        fun getDefaultParams(): Array<WmsParam> {
            return defaultParams
        }

        /**
         * Factory method to create a new instance of a WMS tile source using the WMS capabilities result from a
         * WMS server.
         *
         * Note: Null or empty capabilities result will throw a IllegalArgumentException!
         *
         * @param capabilities The capabilities result from the WMS server.
         * @param srs The SRS to use.
         * @param imgFormat The image format to use.
         * @return The created LayeredWmsSource
         */
        fun fromCapabilities(
            capabilities: WmsCapabilities?,
            srs: Int,
            imgFormat: String
        ): LayeredWmsSource {
            val capability = capabilities?.capabilities
            val layersArray =
                capability?.rootLayer?.layers
            if (capability == null || layersArray.isNullOrEmpty()) {
                throw IllegalArgumentException("WMSCapabilitiesInfo is null or insufficient")
            }

            val zoomLayers: MutableMap<Int, String> = HashMap()
            val ll: MutableList<Layer> = ArrayList()
            for (layer in layersArray.iterator()) {
                // Layers without both scale denominators are ignored and never serve a zoom level.
                if (layer.hasDouble("MinScaleDenominator") && layer.hasDouble(
                        "MaxScaleDenominator"
                    )
                ) ll.add(layer)
            }
            ll.sortWith(MinScaleComparator())
            var zoomMin = Int.MAX_VALUE
            var zoomMax = Int.MIN_VALUE

            for (layer in ll) {
                val msd =
                    layer.getDouble("MinScaleDenominator")
                val mxsd =
                    layer.getDouble("MaxScaleDenominator")
                // The larger scale denominator gives the lower zoom level, so MaxScaleDenominator
                // sets the layer's minimum zoom.
                val zoomLevelMin = TileMatrixHelper.getZoomLevel(mxsd)
                val zoomLevelMax = TileMatrixHelper.getZoomLevel(msd)
                zoomMin = min(zoomLevelMin, zoomMin)
                zoomMax = max(zoomLevelMax, zoomMax)
                if (zoomLevelMin <= zoomLevelMax) {
                    for (i in zoomLevelMin..zoomLevelMax) {
                        // Layers are visited by ascending MinScaleDenominator, so when ranges
                        // overlap the first layer keeps the zoom level.
                        if (!zoomLayers.containsKey(i)) {
                            // Throws if a layer with scale denominators has no name.
                            zoomLayers[i] = layer.name!!
                        }
                    }
                }
            }

            val config = WmsConfig(
                wmsVersion = WmsVersion.V1_3_0,
                getMapUrl = capability.mapHref!!,
                layerNames = null,
                srs = srs,
                imgFormat = imgFormat
            )
            config.params = getDefaultParams()

            val wmsSrc =
                LayeredWmsSource(config)
            wmsSrc.setZoomLayers(zoomLayers)
            wmsSrc.minZoomLevel = zoomMin
            wmsSrc.setMaxZoom(zoomMax)
            return wmsSrc
        }

        /**
         * @param config The WMS configuration.
         * @param zooms2layers The map containing the mapping from the map's zoom level to the WMS layer names.
         * @return The created LayeredWmsSource instance.
         */
        fun fromZoomLayers(
            config: WmsConfig,
            zooms2layers: Map<Int, String>
        ): LayeredWmsSource {
            var zoomMin = Int.MAX_VALUE
            var zoomMax = Int.MIN_VALUE
            // An empty map leaves minZoom at Int.MAX_VALUE and maxZoom at Int.MIN_VALUE.
            for ((key) in zooms2layers) {
                zoomMin = min(zoomMin, key)
                zoomMax = max(zoomMax, key)
            }

            // Overwrites any params already set on the passed config.
            config.params = getDefaultParams()
            val wmsSrc = LayeredWmsSource(config)
            wmsSrc.setZoomLayers(zooms2layers)
            wmsSrc.minZoomLevel = zoomMin
            wmsSrc.setMaxZoom(zoomMax)
            return wmsSrc
        }
    }

    override fun getCopyright(): String? = extraParams

    override fun getUrlTemplate(): String {
            return serviceType
        }

    override fun buildTileUrl(col: Long, row: Long, zoom: Int): String? {
        // Without zoom layers, the URL falls back to the base class with config.layers.
        return if (zoomLayers.isNotEmpty()) buildLayerUrl(
            col,
            row,
            zoom,
            config.tileSize,
            config.tileSize
        ) else buildTileUrl(
            col,
            row,
            zoom,
            config.tileSize,
            config.tileSize
        )
    }

    private fun setZoomLayers(zoomLayers: Map<Int, String>) {
        this.zoomLayers = zoomLayers
    }

    private fun setMaxZoom(maxZoom: Int) {
        this.maxZoom = maxZoom
    }

    private fun buildLayerUrl(col: Long, row: Long, zoom: Int, width: Int, height: Int): String? {
        val layer = zoomLayers[zoom]
        // A zoom level outside the map yields a null URL, not an exception.
        if (layer == null) {
            Logger.logWarning("No layer found for zoom level $zoom")
            return null
        }
        // Always uses fillTileBounds, even for srs 432623857, and extra parameters are not
        // appended here.
        tileMath.fillTileBounds(col, row, zoom, projection, bboxBuffer, config.tileSize)

        val sb = StringBuilder(baseUrl)
        sb.append("&LAYERS=")
        sb.append(layer)

        appendBbox(sb, bboxBuffer)
        appendSize(sb, width, height)

        return sb.toString()
    }
}
