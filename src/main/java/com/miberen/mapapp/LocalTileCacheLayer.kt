package com.miberen.mapapp

import android.content.Context
import app.geo.LongRangeFormatter as TilePathBuilder
import app.geo.TileUrlProvider
import java.io.File

/**
 * Access a local filesystem based tile cache.
 */
class LocalTileCacheLayer : TiledMapLayer() {

    private lateinit var localPathBuilder: TilePathBuilder

    /**
     * Returns if the tiles provided by this layer contain transparent pixels.
     */
    private var transparent: Boolean = true

    override var isTransparent: Boolean
        get() = transparent
        set(value) { transparent = value }

    /**
     * The layer stays flagged as needing init until initialize receives a cacheDir.
     */
    init {
        baseUrl = null
        tileSize = 256
        needsInit = true
    }

    /**
     * Given an initialization configuration with at least a cacheDir set and probably
     * an imgFileExt set, setup the [TilePathBuilder].
     */
    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)

        val cacheDir = initConfig.cacheDir
        // Without a cacheDir, localPathBuilder is never assigned. Any later path lookup or tile
        // request would then throw UninitializedPropertyAccessException.
        if (cacheDir == null) {
            errorLog?.addError("An error occurred", "The path to the cache is not set!")
        } else {
            val cacheDirFile = File(cacheDir)
            // A missing directory is only logged; setup still completes.
            if (!cacheDirFile.exists()) {
                errorLog?.addError("An error occurred", "The given dir ${cacheDirFile.absolutePath} does not exist!")
            }
            this.cacheDir = cacheDir
            isCacheable = true
            tiledOverlay = false

            // Ensures a trailing separator, e.g. "/data/tiles" becomes "/data/tiles/". An existing
            // backslash also counts.
            val sb = StringBuilder(cacheDir)
            // append a separator unless the path already ends with one
            if (!(cacheDir.endsWith("\\") || cacheDir.endsWith("/"))) {
                sb.append("/")
            }

            val baseUrl: String = sb.toString()
            val imgFileExt = initConfig.imgFileExt
            localPathBuilder = TileUrlProvider.DefaultExtTileUrlProvider(baseUrl, imgFileExt)
            needsInit = false
        }
    }

    /**
     * Build and return the local file path for the given tile properties.
     */
    private fun getLocalTilePath(tileX: Long, tileY: Long, zoom: Int): String {
        return localPathBuilder.format(tileX, tileY, zoom)
    }

    override fun getLocalTileName(tileX: Long, tileY: Long, zoom: Int): String {
        return getLocalTilePath(tileX, tileY, zoom)
    }

    /**
     * There is no remote source; tiles come only from local files.
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return null
    }

    override fun getTileFileName(tileX: Long, tileY: Long, zoom: Int): String? {
        return null
    }

    override val isNotCacheable: Boolean get() {
        return false
    }

    override fun createTileRequest(tile: TileCacheEntry): TileRendererBase {
        val f = File(getLocalTilePath(tile.tileX, tile.tileY, tile.zoom))
        return FileBitmapTask(tile, f)
    }
}
