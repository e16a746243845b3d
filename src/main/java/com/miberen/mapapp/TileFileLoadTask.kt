/*
 * Reads one cached tile image from a file and decodes it into a bitmap. Successful loads go to the
 * provider's cache, and a file that cannot be decoded is deleted. The result is reported through
 * the provider using the callback. renderTile must be called before run, because run uses the
 * lateinit fields that renderTile sets.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Loads a Tile from a provided filename.
 */
open class TileFileLoadTask(tile: TileCacheEntry) : TileRendererBase(tile) {

    protected lateinit var fsProvider: FileSystemProvider
    protected lateinit var loadCallback: LoadCallback

    override fun renderTile(fsProvider: FileSystemProvider, cb: LoadCallback) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {
        // The method returns before the try block when no file is found, so in that case
        // finishLoading is not called.
        val file = fsProvider.getTileFile(tile) ?: return

        try {
            var isCorruptedOrDeleted = false
            FileInputStream(file).use {
                val bitmap = BitmapFactory.decodeStream(it)
                // A null from decodeStream means the data could not be decoded. Only a flag is set
                // here; the file is deleted after use has closed the stream.
                if (bitmap == null) {
                    Logger.logDebug("Deleted corrupted tile " + file.absolutePath)
                    isCorruptedOrDeleted = true
                } else {
                    val tb = BitmapTile(bitmap)
                    fsProvider.cacheBitmap(tile, tb)
                }
            }

            if (isCorruptedOrDeleted) {
                if (file.delete()) {
                    Logger.logDebug("Tile file deleted !!")
                }
            }
            // state 1: tile loaded
            fsProvider.notifyState(loadCallback, 1, tile)

        } catch (e: FileNotFoundException) {
            Logger.logError(e)
            // state 2: loading failed
            fsProvider.notifyState(loadCallback, 2, tile)
        } catch (e: IOException) {
            Logger.logError(e)
            fsProvider.notifyState(loadCallback, 2, tile)
        } catch (e: OutOfMemoryError) {
            Logger.logError(e)
            fsProvider.invalidate(loadCallback, tile)
        } finally {
            // Runs after every outcome inside the try block.
            fsProvider.finishLoading(tile)
        }
    }
}
