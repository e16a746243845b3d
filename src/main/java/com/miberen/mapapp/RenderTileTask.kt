package com.miberen.mapapp

import app.geo.Logger.logException
import java.io.File

/**
 * Runnable rendering a tile into its cache file through the given renderer.
 * Extends [TileDownloadTask] and uses the inherited functions to notify
 * the [TileDownloadTask.TileDownloadCallback] about the result.
 *
 * @param tile The [MapTile] to get rendered.
 * @param fRoot The cache dir
 * @param renderer Renders the tile into the file.
 * @param callback To notify about the result.
 *
 * @see TileDownloadTask
 */
internal class RenderTileTask(
    tile: MapTile,
    fRoot: File,
    private val renderer: DownloadListener,
    callback: TileDownloadTask.TileDownloadCallback
) : TileDownloadTask(tile, fRoot, callback) {

    override fun run() {
        try {
            // When the tile gives no cache file, the tile counts as failed without calling the
            // renderer.
            tile.resolveFile(fRoot)?.also {
                // A false return from the renderer means the tile was not produced, and it is
                // reported as failed.
                if (renderer.onProgress(tile.tileX, tile.tileY, tile.zoom, it)) {
                    // In debug mode no callback is made, whether rendering succeeds or fails.
                    if (!isDebug) {
                        // The size passed on is the rendered file's length, cut to Int.
                        callback.onTileDownloaded(tile, it.length().toInt(), cachedSize)
                    }
                } else if (!isDebug) {
                    callback.onTileFailed(tile)
                }
            } ?: run {
                if (!isDebug) {
                    callback.onTileFailed(tile)
                }
            }
        } catch (e: Exception) {
            logException(e)
            if (!isDebug) {
                callback.onTileFailed(tile)
            }
        }
    }
}
