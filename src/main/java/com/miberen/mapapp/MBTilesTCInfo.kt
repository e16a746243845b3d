/*
 * Serves map tiles from an MBTiles SQLite database. Each tile request gets one of two tasks: a
 * task built from a fixed image when the tile lies outside the layer bounds, or a task that reads
 * the bitmap from the open database. The read task first receives its loader and listener through
 * renderTile, then run stores the bitmap in the loader's cache and reports the outcome through the
 * loader.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.OobTileTask
import com.miberen.mapapp.ErrorLogger

internal class MBTilesTCInfo : MBTilesLayerBase() {

    /**
     * With no bounds set, every tile counts as in bounds; otherwise intersects decides for that
     * tile at that zoom.
     */
    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int) =
        if (bounds == null) {
            true
        } else {
            intersects(bounds!!, tileX, tileY, zoomLevel)
        }

    override fun createTileRequest(tile: MapTile): TileRendererBase? {
        // No task is made while the database is missing or closed, so the caller gets null and has
        // nothing to run.
        return if (getDatabase()?.isOpen != true) {
            null
        } else {
            if (!isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
                // Out-of-bounds tiles never query the database; their task is built from the app
                // context and the image name given here.
                OobTileTask(appContext!!, tile, "tile_oob_white_256.png")
            } else {
                val db = getDatabase() ?: return null
                TileLoadTask(db, tile)
            }
        }
    }

    private class TileLoadTask constructor(
        private val db: SQLiteDatabase,
        tile: MapTile
    ) : TileRendererBase(tile) {

        private val reader = MbTilesReader()

        private lateinit var fsProvider: TileLoader
        private lateinit var loadCallback: ViewListener

        /**
         * This only stores the loader and listener. run reads both, including in its finally
         * block, so renderTile must be called before run.
         */
        override fun renderTile(fsProvider: TileLoader, cb: ViewListener) {
            this.fsProvider = fsProvider
            this.loadCallback = cb
        }

        override fun run() {
            try {
                setRunning(true)

                try {
                    val bmp = reader.loadTileBitmap(db, tile)
                    // State 1 follows a successful cache insert, while state 2 is sent both for a
                    // missing tile and for a failed read.
                    if (bmp != null) {
                        fsProvider.cacheBitmap(tile, BitmapTile(bmp))
                        fsProvider.notifyState(loadCallback, 1, tile)
                    } else { // a null value means there's a missing tile
                        fsProvider.notifyState(loadCallback, 2, tile)
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    fsProvider.notifyState(loadCallback, 2, tile)
                } catch (oom: OutOfMemoryError) {
                    ErrorLogger.logException(oom)
                    // Out of memory does not send state 2; the loader invalidates the tile for the
                    // listener instead.
                    fsProvider.invalidate(loadCallback, tile)
                }
            } finally {
                // Runs on every outcome, so the loader learns the tile is no longer loading and
                // the running flag is cleared.
                fsProvider.finishLoading(tile)
                setRunning(false)
            }

        }
    }
}

/** The out-of-bounds tile task under the name the MBTiles layer gives it. */
internal typealias OobTileTask = PartialDefinedTiledMapLayer.OobTileTask

/** The app's logger under the name the MBTiles layer gives it. */
internal typealias ErrorLogger = app.geo.Logger
