/*
 * Serves map tile bitmaps from an in-memory cache and, on a miss, starts an asynchronous load
 * whose result reaches config.tileLoadCallback instead of the caller. A load is chosen in a fixed
 * order: an existing disk cache file, then the layer's tile writer through an overlay, then a job
 * resolved by the layer, and finally a network download when online and the tile has a cache key.
 * The overlay is created lazily by the first tile whose layer has a tile writer. Once it exists,
 * setOffline, getTileQueue and getTileCount use it instead of the downloader, while
 * invalidateTiles, pauseLoading and release reach both. The disk loader, downloader and overlay
 * all share memoryCache.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import java.io.File

class DefaultMapTileProvider(private val config: TileProviderConfig) : MapTileProvider {

    /**
     * Read by loadTile to decide whether a network download may start; only setOfflineMode writes
     * it, and setOffline leaves it unchanged.
     */
    private var offline = false
    private var overlay: TileOverlay? = null
    private val memoryCache = BitmapCache(config.cacheSize)
    private val diskCache =
        TileLoader(memoryCache, config.sdCardCacheRoot, config.appCacheRoot)
    /**
     * Double the memory cache size, for example 100 for a cacheSize of 50, handed to both the
     * downloader and the overlay.
     */
    private val memoryLimit = config.cacheSize * 2
    /**
     * The loaders receive the application context, not config.ctx itself.
     */
    private val appContext: Context = config.ctx.applicationContext
    private val downloader =
        TileDownloader(
            appContext,
            memoryCache,
            config.sdCardCacheRoot,
            config.appCacheRoot,
            memoryLimit
        )

    /**
     * tileLoadCallback is passed to every load path, so it is the only way callers learn that a
     * tile finished loading.
     */
    class TileProviderConfig(
        val ctx: Context,
        val cacheSize: Int,
        val sdCardCacheRoot: File,
        val appCacheRoot: File,
        val tileLoadCallback: ViewListener
    )

    /**
     * Builds the overlay once; later calls only retune its thread count to the current layer. A
     * layer with concurrent rendering gets 4 threads and any other layer gets 1, so alternating
     * layers switches the count back and forth.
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
            if (tOverlay.getMaxConcurrent() != maxConcurrent) {
                tOverlay.setMaxConcurrent(maxConcurrent)
            }
        }
        // Not null here, because the first branch assigns overlay and the second branch starts
        // from a non-null value.
        return overlay!!
    }

    /**
     * The disk check comes first, so a tile with a cached file is never rendered or downloaded
     * again. Any exception is logged and swallowed, and getTile still returns null.
     */
    private fun loadTile(context: Context, mapTile: MapTile) {
        try {
            when {
                diskCache.isCached(context, mapTile) -> {
                    diskCache.loadFromCache(mapTile, config.tileLoadCallback)
                }
                mapTile.layer.getTileWriter(context) != null -> {
                    val tmpOverlay = getOrCreateOverlay(mapTile.layer)
                    tmpOverlay.requestTile(mapTile, config.tileLoadCallback)
                }
                else -> {
                    // A non-null job is run by the downloader; when it is null, a download is
                    // requested only if the provider is online and the tile has a cache key, and
                    // otherwise nothing is requested.
                    val loadJob = mapTile.layer.resolveTile(mapTile, downloader, config.tileLoadCallback)
                    if (loadJob != null) {
                        downloader.deliver(mapTile, loadJob)
                    } else if (!isOffline() && mapTile.cacheKey != null) {
                        downloader.requestDownload(mapTile, config.tileLoadCallback)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @Synchronized
    override fun setOffline(offline: Boolean) {
        val tOverlay = overlay
        if (tOverlay != null) {
            tOverlay.setOffline(offline)
        } else {
            downloader.setOffline(offline)
        }
    }

    override fun invalidateTiles(startTime: Long, endTime: Long, layerId: Int) {
        downloader.invalidateTiles(startTime, endTime, layerId)
        overlay?.invalidateTiles(startTime, endTime, layerId)
    }

    @Synchronized
    fun clearCache() {
        memoryCache.clear()
    }

    override fun pauseLoading() {
        downloader.pauseLoading()
        overlay?.pauseLoading()
    }

    /**
     * A null result means no bitmap is ready yet; a load may have started, and its outcome arrives
     * through the callback.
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
        // Once the overlay exists, its queue is reported and the downloader's queue is ignored.
        return if (overlay != null) overlay?.getTileQueue() else downloader.getTileQueue()
    }

    override fun getTileCount(): Int {
        return overlay?.getTileCount() ?: downloader.getTileCount()
    }

    override fun isOffline(): Boolean {
        return offline
    }

    @Synchronized
    override fun setOfflineMode(offline: Boolean) {
        if (this.offline == offline) return

        if (offline && overlay == null) {
            setOffline(true)
        }
        this.offline = offline
    }

    @Synchronized
    override fun release() {
        downloader.release()
        overlay?.release()

        memoryCache.clear()
    }

    override fun toString(): String {
        return "Default MapTileProvider"
    }
}

// the names this provider gives the members of the tile loaders it drives
private fun TiledMapLayer.resolveTile(tile: MapTile, downloader: TileDownloader, callback: ViewListener) =
    loadTile(tile, downloader, callback)

private fun TileLoader.isCached(ctx: Context, tile: MapTile) = hasTileFile(ctx, tile)

private fun TileLoader.loadFromCache(tile: MapTile, callback: ViewListener) = requestTile(tile, callback)

private fun TileDownloader.deliver(tile: MapTile, job: TileLoadJob) = submitRunnable(tile, job)

private fun TileDownloader.requestDownload(tile: MapTile, callback: ViewListener) = requestTile(tile, callback)

private fun TileOverlay.getMaxConcurrent() = threadCount

private fun TileOverlay.setMaxConcurrent(count: Int) {
    threadCount = count
}

// going offline stops the pending requests
private fun TileCacheLocation.setOffline(offline: Boolean) {
    if (offline) stopPendingRequests(false)
}

private fun TileCacheLocation.invalidateTiles(startTime: Long, endTime: Long, layerId: Int) =
    onDownloadProgress(startTime, endTime, layerId)

private fun TileCacheLocation.pauseLoading() = onDownloadFinished()

private fun TileCacheLocation.getTileQueue(): Collection<Any> = pendingRequestsList

private fun TileCacheLocation.getTileCount() = pendingCount

private fun TileCacheLocation.release() = shutdown()
