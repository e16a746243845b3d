package app.capabilities.ui

import com.miberen.mapapp.CrsSupport
import projection.LayerRegistry
import projection.TileProjection

class WmsConfig(
    val wmsVersion: WmsVersion,
    val getMapUrl: String,
    val srs: Int,
    layerNames: String?,
    val imgFormat: String,
    val styles: String? = ""
) {
    companion object {
        fun create(
            wmsVersionString: String,
            getMapUrl: String,
            srs: Int,
            layers: String?,
            imgFormat: String,
            styles: String?,
        ): WmsConfig {
            // Any version string other than exactly "1.3.0" falls back to 1.1.1.
            val version = if (wmsVersionString == "1.3.0") {
                WmsVersion.V1_3_0
            } else WmsVersion.V1_1_1
            return WmsConfig(version, getMapUrl, srs, layers, imgFormat, styles)
        }
    }

    /**
     * Spaces in layer names become %20; a null list gives an empty LAYERS value.
     */
    val layers: String = layerNames?.let {
        layerNames.replace(" ", "%20")
    } ?: ""

    /**
     * Value of the EXCEPTIONS request parameter, which tells the server how to report errors.
     * The parameter is left out if this is null.
     */
    var exceptions: String? = null

    /**
     * Set TRUE if the background should be transparent on the server-side.
     */
    var transparent: Boolean = false

    /**
     * Extra parameters appended to the tile requests; a leading '&' is added if missing.
     */
    var extraParams: String? = null
        set(value) {
            // Prepends '&' when absent, so "a=1" is stored as "&a=1" and can be appended directly
            // to a URL.
            var p = value
            if (p != null && !p.startsWith("&")) p = "&$p"
            field = p
        }
    var params: Array<WmsTileSource.WmsParam> = WmsTileSource.getParams()
    var projection: TileProjection? = LayerRegistry.getProjection(srs)
        private set
    fun validate() {
        if (getMapUrl.isBlank())
            throw IllegalArgumentException("service base must not be blank !!")

        if (imgFormat.isBlank())
            throw IllegalArgumentException("image format must be given !!")

        // The projection comes from the registry (Web Mercator or EPSG:4326); only 432623857 can
        // go without one.
        if (projection == null && !CrsSupport.isWebMercatorCode(srs) && srs != 432623857) {
            throw IllegalArgumentException("For CRS != 3857 a map tile projection must be given !!")
        }
    }
    val axisOrder = AxisOrder.XY
    val tileSize = 256
}
