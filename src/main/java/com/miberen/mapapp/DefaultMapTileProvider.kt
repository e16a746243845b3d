package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import java.io.File

class DefaultMapTileProvider(private val config: TileProviderConfig) : MapTileProvider {

    private var offline = false
    private var overlay: TileOverlay? = null
    private val memoryCache = BitmapCache(config.cacheSize)
    private val diskCache =
        TileLoader(memoryCache, config.sdCardCacheRoot, config.appCacheRoot)
    /**
     * The download and overlay memory limit is twice the size of the bitmap cache.
     */
    private val memoryLimit = config.cacheSize * 2
    private val appContext: Context = config.ctx.applicationContext
    private val downloader =
        TileDownloader(
            appContext,
            memoryCache,
            config.sdCardCacheRoot,
            config.appCacheRoot,
            memoryLimit
        )

    class TileProviderConfig(
        val ctx: Context,
        val cacheSize: Int,
        val sdCardCacheRoot: File,
        val appCacheRoot: File,
        val tileLoadCallback: ViewListener
    )

    /**
     * The overlay is created lazily and then reused. Later layers only adjust its concurrency: 4
     * when the layer supports concurrent rendering, otherwise 1.
     */
    private fun getOrCreateOverlay(layer: TiledMapLayer): TileOverlay {
        val maxConcurrent = if (layer.supportsConcurrentRendering()) 4 else 1
        val tOverlay = overlay
        if (tOverlay == null) {
            overlay = TileOverlay(
                appContext,
                memoryCache,
                config.sdCardCacheRoot,
                config.appCacheRoot,
                memoryLimit,
                maxConcurrent
            )
        } else {
            if (tOverlay.threadCount != maxConcurrent) {
                tOverlay.threadCount = maxConcurrent
            }
        }
        return overlay!!
    }

    /**
     * Lookup order is disk cache, then the tile overlay for layers that use it, then layer
     * resolution, then download. A tile is downloaded only when the provider is online and the
     * tile has a cache key.
     */
    private fun loadTile(context: Context, mapTile: MapTile) {
        try {
            when {
                diskCache.hasTileFile(context, mapTile) -> {
                    diskCache.requestTile(mapTile, config.tileLoadCallback)
                }
                mapTile.layer.getTileWriter(context) != null -> {
                    val tmpOverlay = getOrCreateOverlay(mapTile.layer)
                    tmpOverlay.requestTile(mapTile, config.tileLoadCallback)
                }
                else -> {
                    val cc = mapTile.layer.loadTile(mapTile, downloader, config.tileLoadCallback)
                    if (cc != null) {
                        downloader.submitRunnable(mapTile, cc)
                    } else if (!isOffline() && mapTile.cacheKey != null) {
                        downloader.requestTile(mapTile, config.tileLoadCallback)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @Synchronized
    override fun setOffline(offline: Boolean) {
        // Once an overlay exists it receives the flag in place of the downloader.
        val tOverlay = overlay
        if (tOverlay != null) {
            if (offline) tOverlay.stopPendingRequests(false)
        } else {
            if (offline) downloader.stopPendingRequests(false)
        }
    }

    override fun invalidateTiles(startTime: Long, endTime: Long, layerId: Int) {
        downloader.onDownloadProgress(startTime, endTime, layerId)
        val tmpOverlay = overlay
        tmpOverlay?.onDownloadProgress(startTime, endTime, layerId)
    }

    @Synchronized
    fun clearCache() {
        memoryCache.clear()
    }

    override fun pauseLoading() {
        downloader.onDownloadFinished()
        val olay = overlay
        olay?.onDownloadFinished()
    }

    /**
     * Returns a tile only from the memory cache. On a miss it starts loading and returns null, so
     * callers must rely on the load callback.
     */
    override fun getTile(ctx: Context, tile: MapTile): BitmapTile? {
        // first, let the cache answer the request
        val bitmap = memoryCache.get(tile.tileName)
        if (bitmap != null) {
            return bitmap
        }
        // not cached yet, start loading it
        loadTile(ctx, tile)
        return null
    }

    override fun getTileQueue(): Collection<Any>? {
        // The overlay's queue takes precedence whenever an overlay exists.
        return if (overlay != null) overlay?.pendingRequestsList else downloader.pendingRequestsList
    }

    override fun getTileCount(): Int {
        return overlay?.pendingCount ?: downloader.pendingCount
    }

    override fun isOffline(): Boolean {
        return offline
    }

    @Synchronized
    override fun setOfflineMode(offline: Boolean) {
        // Repeated calls with the unchanged mode do nothing.
        if (this.offline == offline) return

        if (offline && overlay == null) {
            setOffline(true)
        }
        this.offline = offline
    }

    @Synchronized
    override fun release() {
        // The memory cache is cleared after both loaders are released.
        downloader.shutdown()
        overlay?.shutdown()

        memoryCache.clear()
    }

    override fun toString(): String {
        return "Default MapTileProvider"
    }
}
