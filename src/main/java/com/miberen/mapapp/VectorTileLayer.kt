package com.miberen.mapapp

import android.content.Context
import geo2.BoundingBox

/**
 * Base class for vector tile layer implementations.
 */
abstract class VectorTileLayer protected constructor(oobTileAssetName: String = "tile_oob_256.png") :
    BoundedTileLayer(oobTileAssetName) {

    /** Static bounding box for the rendered area. */
    override var bounds: BoundingBox = BoundingBox.world

    /**
     * Returns the bounding box of this layer.
     */
    open var defaultBounds: BoundingBox = bounds
        protected set


    init {
        // Flags the layer for initialization and marks its tiles as not cacheable.
        needsInit = true
        isCacheable = false
    }

    /**
     * Tiles of this layer have no file path.
     */
    override fun getTileFileName(x: Long, y: Long, z: Int): String? {
        return null
    }

    override fun fetchTileSource(ctx: Context, callback: TiledMapLayer.LayerCallback): Boolean {
        // There is nothing to set up, so this reports success at once and never uses the callback.
        return true
    }

    /**
     * Tiles of this layer have no URL.
     */
    override fun getTileUrl(x: Long, y: Long, z: Int): String? {
        return null
    }

    /**
     * Configuration for a VectorTileLayer instance.
     *
     * @property assetName The asset with the tile/icon.
     * @property bbox The bounding box.
     */
    class TileLayerConfig(
        assetName: String?,
        private val bbox: BoundingBox,
        label: String,
        imgFileExt: String?,
        minZoomLevel: Int,
        maxZoomLevel: Int,
        tileSize: Int = 256,
        private val tileFormat: String? = null
    ) : TiledMapLayer.LayerConfig("", label, null, imgFileExt, minZoomLevel, maxZoomLevel, tileSize, false, false) {

        val assetName: String?

        init {
            this.assetName = assetName
        }
    }
}
