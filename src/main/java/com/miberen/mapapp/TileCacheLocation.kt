package com.miberen.mapapp

import java.io.File

/**
 * Location for a tile cache.
 *
 * @param appCacheRoot The root dir of the tile cache in the application directory.
 * @param sdcardRoot The root dir of the tile cache on the sdcard.
 * @param useSdcard Default is false.
 */
abstract class TileCacheLocation(private val appCacheRoot: File, private val sdcardRoot: File, useSdcard: Boolean = false) {

    /**
     * The layer decides which root is used: the app cache when it uses the app cache, otherwise
     * the sdcard root.
     */
    fun getTileFile(tile: TileCacheEntry): File? {
        return tile.resolveFile(if (tile.layer.isNotCacheable) appCacheRoot else sdcardRoot)
    }

    /** The requests waiting or running. */
    abstract val pendingRequestsList: Collection<MtFutureTask>

    /** The number of requests waiting or running. */
    abstract val pendingCount: Int

    /** Requests the tile; [callback] hears when it is there. */
    abstract fun requestTile(tile: TileCacheEntry, callback: ViewListener)

    /** Stops the loader for good. */
    abstract fun shutdown()

    /** Cancels the pending requests, with a new executor if [restart]. */
    abstract fun stopPendingRequests(restart: Boolean)

    /**
     * Progress callback. Does nothing by default.
     */
    open fun onDownloadProgress(downloaded: Long, total: Long, notLoaded: Int) {

    }

    /**
     * Finish callback. Does nothing by default.
     */
    open fun onDownloadFinished() {

    }
}
