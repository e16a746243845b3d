/*
 * Runs one tile download on the overlay's pool, where the layer's tile writer saves the tile to
 * outFile. Unless the task was cancelled, the callback then gets status 3 on success or 4 on
 * failure. A missing writer or a thrown exception counts as a failure. The finally block always
 * asks the overlay to drop this tile's pending entry and clears the running flag.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import java.io.File

class TileFetchTask(
    ctx: Context,
    private val retriever: TileOverlay,
    tile: MapTile,
    private val outFile: File,
    private val callback: ViewListener
) : TileLoadJob(tile) {

    private val tileWriter: DownloadListener?

    init {
        tileWriter = tile.layer.getTileWriter(ctx)
    }

    override fun run() {
        try {
            this.setRunning(true)

            val success = tileWriter?.onProgress(tile.tileX, tile.tileY, tile.zoom, outFile) ?: false
            if (!this.isCancelled) {
                // status 3: tile written, 4: failed
                retriever.notifyCallback(
                    callback,
                    if (success) 3 else 4,
                    tile
                )
            }
        } catch (ex: Exception) {
            Logger.logError(ex)
            if (!this.isCancelled) {
                retriever.notifyCallback(callback, 4, tile)
            }
        } finally {
            retriever.removeRequest(tile)
            this.setRunning(false)
        }
    }
}
