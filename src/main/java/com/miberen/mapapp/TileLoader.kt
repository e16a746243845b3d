/*
 * Loads map tiles on a three-thread pool, skipping repeat requests by tile name, and gives the
 * render tasks access to the cache folders, the in-memory bitmap store and the view listener. A
 * request records the tile name, hands this loader and the listener to the renderer, then queues
 * it. Until finishLoading removes that name, further requests for the same tile are ignored.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.util.HashSet
import java.util.concurrent.Executors

/** The name the file load tasks give [TileLoader]. */
typealias FileSystemProvider = TileLoader

class TileLoader(
    private val memCache: KeyedStore,
    private val sdCardRoot: File,
    private val appCacheRoot: File
) {

    private val executor = Executors.newFixedThreadPool(3)

    private val pendingTiles = HashSet<String>()

    /**
     * Layers flagged isNotCacheable use appCacheRoot, all others sdCardRoot.
     */
    private fun getCacheDir(tile: TileCacheEntry): File {
        return if (tile.layer.isNotCacheable) {
            appCacheRoot
        } else {
            sdCardRoot
        }
    }

    fun getTileFile(tile: TileCacheEntry): File? {
        return tile.getExistingFile(getCacheDir(tile))
    }

    fun invalidate(callback: ViewListener, tile: TileCacheEntry) {
        // Clears every bitmap in memCache, not just this tile's.
        memCache.clear()
        callback.onViewChanged(2, tile)
    }

    fun hasTileFile(ctx: Context, tile: TileCacheEntry): Boolean {
        return tile.isFileValid(ctx, getCacheDir(tile))
    }

    fun requestTile(tile: TileCacheEntry, callback: ViewListener) {
        // Nothing is queued when the layer returns no request object.
        tile.layer.createTileRequest(tile)?.let { renderer ->
            if (!synchronized(pendingTiles) { pendingTiles.add(tile.tileName) })
                return // request for this tile is already on the wait...

            renderer.renderTile(this, callback)
            executor.execute(renderer)
        }
    }

    fun notifyState(callback: ViewListener, state: Int, tile: TileCacheEntry) {
        callback.onViewChanged(state, tile)
    }

    fun cacheBitmap(tile: TileCacheEntry, bmp: BitmapTile) {
        memCache.put(tile.tileName, bmp)
    }

    fun finishLoading(tile: TileCacheEntry) {
        synchronized(pendingTiles) {
            pendingTiles.remove(tile.tileName)
        }
    }
}
