/*
 * Carries the settings a WMTS tile source reads: capabilities, matrix set id, layer, style,
 * format, tile size, request type and extra parameters, with defaults for the ones not passed in.
 */
package app.wmts

import projection.TileProjection

class WmtsTileConfig(
    val capabilities: Capabilities,
    val tileMatrixSetId: String?,
    layerIdArg: String?,
    val style: String?
) {
    val projection: TileProjection? = null
    val extraParams: String? = null
    var requestType = Capabilities.Encoding.REST
        private set
    var format = "image/png"
    /**
     * Falls back to the last capability layer's identifier; with no layers it stays null.
     */
    var layerId =
        layerIdArg ?: if (capabilities.layers.isNotEmpty()) capabilities.layers.last().identifier
                       else layerIdArg
    var tileSize = 256
        private set

    var alternativeOrder = true

    /**
     * The request type is taken from the capabilities only when exactly one encoding is listed;
     * otherwise it stays REST.
     */
    init {
        if (capabilities.encodings.size == 1) {
            requestType = capabilities.encodings.last()
        }
    }

    /**
     * Passes no layer id, so layerId takes the fallback above.
     */
    constructor(capabilities: Capabilities, tileMatrixSetId: String, style: String?) : this(
        capabilities,
        tileMatrixSetId,
        null,
        style
    )

    fun validate() {
        if (tileMatrixSetId == null) {
            throw IllegalArgumentException("tileMatrixSetId must not be null!")
        }
    }
}
