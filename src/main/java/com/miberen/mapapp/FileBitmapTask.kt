/*
 * Decodes one tile's image file on a worker thread, caches the bitmap through the TileLoader and
 * reports the load state to the listener. renderTile must run before run, because it sets the
 * lateinit loader and listener that run depends on.
 */
package com.miberen.mapapp

import app.geo.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import android.graphics.BitmapFactory

class FileBitmapTask(tile: MapTile, private val file: File?) : TileRendererBase(tile) {

    private lateinit var fsProvider: TileLoader
    private lateinit var loadCallback: ViewListener

    override fun renderTile(fsProvider: TileLoader, cb: ViewListener) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {
        // A null file returns before the try, so finishLoading is not called for this tile.
        file ?: return
        try {
            try {
                FileInputStream(file).use {
                    val bmp = BitmapFactory.decodeStream(it)
                    // If decoding yields null, nothing is cached, but the tile is still reported
                    // with state 1.
                    if (bmp != null) {
                        fsProvider.cacheBitmap(getTile(), BitmapTile(bmp))
                    }
                }
                // load state: 1 = loaded, 2 = error
                fsProvider.notifyState(loadCallback, 1, getTile())
            } catch (ffne: FileNotFoundException) {
                Logger.logException(ffne)
                fsProvider.notifyState(loadCallback, 2, getTile())
            } catch (oom: OutOfMemoryError) {
                Logger.logException(oom)
                fsProvider.invalidate(loadCallback, getTile())
            }

        } finally {
            // Runs after success, a missing file or out-of-memory alike, so the loader always
            // learns that this tile finished.
            fsProvider.finishLoading(getTile())
        }
    }
}
