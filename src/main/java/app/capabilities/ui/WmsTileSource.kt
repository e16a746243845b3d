package app.capabilities.ui

import app.geo.ResourceHolder
import app.geo.WmsUrls
import com.miberen.mapapp.TileSource2
import geo2.GeoEnvelope
import projection.LayerRegistry
import projection.ProjectionTransformer
import projection.TileProjection
import projection.WebMercatorProjection

/**
 * Basic WMS tile source class. Subclasses may override [buildTileUrl] to build the tile URLs differently.
 */
open class WmsTileSource(wmsTileUrlBuilderConfig: WmsConfig) : TileSource2 {

    val config: WmsConfig = wmsTileUrlBuilderConfig

    /**
     * Each entry selects one query parameter that the init block writes into baseUrl.
     */
    enum class WmsParam {
        Layers, Format, Service, Version, Request, Styles, SRS, Exceptions, Transparent
    }

    companion object {
        /**
         * Default value of WmsConfig.params; unlike LayeredWmsSource's default list, it includes
         * Layers.
         */
        private val allParams = arrayOf(
            WmsParam.Service,
            WmsParam.Request,
            WmsParam.Version,
            WmsParam.SRS,
            WmsParam.Layers,
            WmsParam.Styles,
            WmsParam.Exceptions,
            WmsParam.Format,
            WmsParam.Transparent
        )

        /**
         * Compared with contentEquals, so only this exact order and length triggers the '&'-only
         * branch in init; it has no Exceptions or Transparent.
         */
        private val paramOrder = arrayOf(
            WmsParam.Layers,
            WmsParam.Format,
            WmsParam.Service,
            WmsParam.Version,
            WmsParam.Request,
            WmsParam.Styles,
            WmsParam.SRS
        )

        fun getParams(): Array<WmsParam> {
            return allParams
        }
    }

    override fun getName(): String = config.getMapUrl
    /**
     * This is the '&'-prefixed extraParams string from WmsConfig's setter; buildUrl appends it to
     * every tile URL.
     */
    override fun getCopyright(): String? = config.extraParams
    /**
     * LayeredWmsSource's factories set this to the smallest zoom key they map.
     */
    var minZoomLevel: Int = 0
    override fun getMinZoom(): Int = minZoomLevel
    override fun getUrlTemplate(): String = serviceType

    override fun buildTileUrl(col: Long, row: Long, zoom: Int): String? {
        return buildTileUrl(
            col,
            row,
            zoom,
            config.tileSize,
            config.tileSize
        )
    }

    private val bboxFormatter = WmsUrls()
    val tileMath = ProjectionTransformer()
    val baseUrl: String
    protected val projection: TileProjection
    private val serviceType = "WMS"
    /**
     * Scratch envelope reused by every tile request, so its contents are valid only until the next
     * call.
     */
    protected val bboxBuffer = GeoEnvelope()

    private val lazyProvider = lazy {
        ResourceHolder()
    }

    init {
        // Runs first, so a blank URL or image format throws IllegalArgumentException before any
        // URL is built.
        config.validate()
        val sb = StringBuilder(config.getMapUrl)
        // When params is exactly paramOrder, only a trailing '&' is ensured; otherwise a '?' or
        // '&' is added unless the URL already ends in '?' or '&', or ends in '/' and holds a '?'.
        if (config.params.contentEquals(paramOrder)) {
            if (!config.getMapUrl.endsWith("&")) {
                sb.append("&")
            }
        } else if (!config.getMapUrl.endsWith("?") &&
            !config.getMapUrl.endsWith("&") &&
            (!config.getMapUrl.endsWith("/") || !config.getMapUrl.contains("?"))
        ) {
            if (!config.getMapUrl.contains("?")) {
                sb.append("?")
            } else {
                sb.append("&")
            }
        }
        // The index drives appendSeparator: index 0 adds no separator because the '?' or '&' added
        // above already ends the string.
        config.params.forEachIndexed { index, param ->
            when (param) {
                // Checked case-insensitively against the URL built so far, so a SERVICE=WMS
                // already in getMapUrl is not repeated.
                WmsParam.Service -> if (!sb.toString().lowercase().contains(
                        "service=wms"
                    )
                ) {
                    appendSeparator(sb, index)
                    sb.append("SERVICE=WMS")
                }

                WmsParam.Request -> {
                    appendSeparator(sb, index)
                    sb.append("REQUEST=GetMap")
                }

                WmsParam.Version -> {
                    appendSeparator(sb, index)
                    sb.append("VERSION=${config.wmsVersion.versionString}")
                }

                WmsParam.SRS -> {
                    appendSeparator(sb, index)
                    appendSrs(sb)
                }

                WmsParam.Layers -> {
                    appendSeparator(sb, index)
                    sb.append("LAYERS=${config.layers}")
                }

                WmsParam.Styles -> {
                    appendSeparator(sb, index)
                    sb.append("STYLES=${config.styles ?: ""}")
                }

                WmsParam.Exceptions -> {
                    // Left out entirely when config.exceptions is null.
                    config.exceptions?.let {
                        appendSeparator(sb, index)
                        sb.append("EXCEPTIONS=${config.exceptions}")
                    }
                }

                WmsParam.Format -> {
                    appendSeparator(sb, index)
                    sb.append("FORMAT=${config.imgFormat}")
                }

                // Written only when config.transparent is true.
                WmsParam.Transparent -> if (config.transparent) {
                    appendSeparator(sb, index)
                    sb.append("transparent=TRUE")
                }
            }
        }

        // Computed once, so later changes to config.params, exceptions or transparent do not
        // affect URLs from this instance.
        baseUrl = sb.toString()
        projection = resolveProjection(config)
    }

    override fun getTileSizeFor(zoom: Int): Int {
        return 0
    }

    override fun getMaxZoomFor(zoom: Int): Int {
        return 0
    }

    protected fun appendBbox(sb: StringBuilder, bbox: GeoEnvelope) {
        sb.append("&BBOX=")
        sb.append(bboxFormatter.formatBBox(bbox, config.axisOrder))
    }

    fun appendSize(sb: StringBuilder, width: Int, height: Int) {
        sb.append("&WIDTH=" + width + "&HEIGHT=" + height)
    }

    /**
     * Helper method to generate the area for the provided tile x and y and zoom level
     * and delegate it to [buildUrl]
     *
     * @return The URL that points to the server.
     */
    fun buildTileUrl(col: Long, row: Long, zoom: Int, width: Int, height: Int): String? {
        // Fills bboxBuffer in place and then hands that same buffer to buildUrl.
        fillBbox(col, row, zoom, width, height, bboxBuffer)
        return buildUrl(bboxBuffer, width, height)
    }

    fun buildUrl(bbox: GeoEnvelope, width: Int, height: Int): String? {
        val sb = StringBuilder(baseUrl)
        appendBbox(sb, bbox)
        appendSize(sb, width, height)
        // Resolved through getCopyright, so a subclass override changes what is appended.
        copyright?.let {
            sb.append(it)
        }
        return sb.toString()
    }

    private fun appendSeparator(sb: StringBuilder, index: Int) {
        if (index <= 0) return
        // Picks '&' as soon as the builder holds any '?', otherwise starts the query with '?'.
        val c = if (sb.indexOf("?") != -1) "&" else "?"
        sb.append(c)
    }

    private fun appendSrs(sb: StringBuilder) {
        // Version 1.1.1 uses the SRS key and 1.3.0 uses CRS; any other version writes the value
        // with no key.
        when (config.wmsVersion) {
            WmsVersion.V1_1_1 -> sb.append("SRS=")
            WmsVersion.V1_3_0 -> sb.append("CRS=")
            else -> {}
        }

        // For example, 4326 under 1.3.0 gives CRS=CRS:84 and under 1.1.1 gives SRS=EPSG:4326; an
        // unlisted code such as 25832 gives EPSG:25832.
        val srsValue = when (config.srs) {
            3857 -> "EPSG:3857"
            4326, 432623857 ->
                when (config.wmsVersion) {
                    WmsVersion.V1_3_0 -> "CRS:84"
                    else -> "EPSG:4326"
                }
            102100 -> "EPSG:102100"
            102113 -> "EPSG:102113"
            900913 -> "EPSG:900913"
            else -> "EPSG:${config.srs}"
        }
        sb.append(srsValue)
    }

    private fun createProjection(srid: Int): TileProjection {
        // This code gets a WebMercatorProjection; any other code without a registry entry makes
        // error() throw IllegalStateException.
        return if (srid == 432623857) {
            WebMercatorProjection()
        } else {
            val projection = LayerRegistry.getProjection(srid)
            projection ?: error("No projection found for $srid")
        }
    }

    private fun resolveProjection(config: WmsConfig): TileProjection {
        val srid = config.srs
        // Uses the projection WmsConfig looked up from the registry when it built the config, and
        // falls back to createProjection only when that is null.
        return config.projection ?: createProjection(srid)
    }

    private fun fillBbox(
        col: Long,
        row: Long,
        zoom: Int,
        width: Int,
        height: Int,
        bbox: GeoEnvelope
    ): GeoEnvelope {
        // Code 432623857 computes bounds with fillTileBoundsAlt; every other code uses
        // fillTileBounds with the resolved projection.
        if (config.srs == 432623857) {
            tileMath.fillTileBoundsAlt(col, row, zoom, projection, bbox, config.tileSize)
        } else {
            tileMath.fillTileBounds(col, row, zoom, projection, bbox, config.tileSize)
        }
        return bbox
    }
}
