package app.overlay

import com.miberen.mapapp.AtlasTileLayer
import com.miberen.mapapp.MapBounds
import geo2.BoundingBox

abstract class CachedTileSource protected constructor(minZoom: Int, localCacheName: String, imgFileExt: String, maxZoom: Int,
                                                      atlId: String) : AtlasTileLayer(minZoom, localCacheName, imgFileExt, maxZoom, atlId,
        "tile_oob_white_256.png") {

    /**
     * Every subclass reports the shared default map bounds as its default box.
     */
    private val  defaultBboxInt: BoundingBox = MapBounds.getDefaultBounds()

    open val defaultBbox: BoundingBox
        get() = defaultBboxInt

    /** The layer-data bounds the tile engine checks tiles against: the default box. */
    override var bounds: BoundingBox = defaultBbox

    /** The layer's default box (its [bounds]). */
    open fun getDefaultBounds(): BoundingBox = bounds
}
