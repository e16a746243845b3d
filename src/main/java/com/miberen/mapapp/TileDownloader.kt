/*
 * Queues tile loads on a thread pool and keeps at most one pending task per tile name, so repeated
 * requests for a tile already queued are dropped. requestTile and submitRunnable register an
 * MtFutureTask in the pending map under this object's lock, and removeTask takes a tile off the
 * map so it can be requested again. stopPendingRequests cancels and unqueues every pending task
 * and can replace the executor, while shutdown discards it and nothing here recreates it. The
 * shuttingDown flag turns removals and callbacks into no-ops while a stop is in progress.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.DefaultSslContext
import app.geo.Logger
import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.SSLContext

/**
 * Manages downloading the tiles.
 *
 * @param ctx the context.
 * @param memCache the in-memory cache.
 * @param sdcardRoot the root of teh sdcard path.
 * @param appCacheRoot the app specific path.
 * @param poolSize the thread pool size.
 */
class TileDownloader(ctx: Context, private val memCache: KeyedStore, sdcardRoot: File, appCacheRoot: File, private val poolSize: Int) : TileCacheLocation(appCacheRoot, sdcardRoot) {

    /**
     * True only while stopPendingRequests runs; reset in its finally block.
     */
    private var shuttingDown = false
    /**
     * Keyed by tile name; written under this object's monitor.
     */
    private val pending: MutableMap<String, MtFutureTask> = mutableMapOf()
    private var executor: ThreadPoolExecutor? = createExecutor()

    override val pendingRequestsList: Collection<MtFutureTask>
        get() = pending.values

    override val pendingCount: Int
        get() = pending.size

    val packageName: String

    init {
        packageName = ctx.packageName

        // This property is set for the whole JVM process, not just this downloader.
        System.setProperty("http.keepAlive", "false")
    }

    /**
     * Created on first access only.
     */
    val sslContext: SSLContext by lazy { DefaultSslContext.create() }

    private fun createExecutor(): ThreadPoolExecutor {
        return ExecutorUtils.createThreadPoolExecutor(4, poolSize, 8L)
    }

    fun cacheBitmap(tile: TileCacheEntry, bmp: BitmapTile) {
        memCache.put(tile.tileName, bmp)
    }

    fun removeTask(tile: TileCacheEntry) {
        // Skipped during stopPendingRequests, which clears the whole map itself.
        if (!shuttingDown) {
            synchronized(this) {
                pending.remove(tile.tileName)
            }
        }
    }

    @Synchronized
    override fun requestTile(tile: TileCacheEntry, callback: ViewListener) {
        if (shuttingDown) {
            return
        }

        if (pending.containsKey(tile.tileName))
        // a download for the same tile key is in progress
            return

        try {
            // Tiles without a cache key are ignored and not recorded as pending.
            if (tile.cacheKey != null) {
                val futureTask = MtFutureTask(TileDownloadTask2(this, tile, callback))
                executor?.submit(futureTask)
                // The entry is added only after submit returns; a rejection skips it, so the tile
                // can be requested again.
                pending[tile.tileName] = futureTask
            }
        } catch (e: RejectedExecutionException) {
            Logger.logException(e)
        }

    }

    @Synchronized
    fun submitRunnable(tile: TileCacheEntry, retrieveRunnable: TileLoadJob) {
        if (shuttingDown) {
            return
        }

        if (pending.containsKey(tile.tileName))
        // nothing to do here, some task for this tile is already in the queue
            return

        try {
            val futureTask = MtFutureTask(retrieveRunnable)
            executor?.submit(futureTask)
            pending[tile.tileName] = futureTask
        } catch (e: RejectedExecutionException) {
            Logger.logException(e)
        }

    }

    fun notifyCallback(callback: ViewListener, changeType: Int, tile: TileCacheEntry) {
        // Callbacks are dropped while pending requests are being stopped.
        if (!shuttingDown)
            callback.onViewChanged(changeType, tile)
    }

    @Synchronized
    override fun shutdown() {
        executor?.apply {
            // shutdownNow interrupts running tasks; clearing the field makes later
            // stopPendingRequests calls return at once.
            shutdownNow()
            purge()
            executor = null
        }
    }

    @Synchronized
    override fun stopPendingRequests(recreateExecutor: Boolean) {
        if (executor == null)
            return

        try {
            // Set before cancelling so removeTask and notifyCallback do nothing while the map is
            // iterated and cleared.
            shuttingDown = true
            try {
                for (ftask in pending.values) {
                    // cancel(false) does not interrupt a task already running; remove only takes
                    // it out of the queue if it has not started.
                    ftask.cancel(false)
                    executor?.remove(ftask)
                }
            } catch (e: ConcurrentModificationException) {
                Logger.logException(e)
            }

            pending.clear()
            executor?.run { purge() }
            if (recreateExecutor)
                // The old executor is not shut down here; its queue was already emptied above.
                this.executor = createExecutor()
        } finally {
            shuttingDown = false
        }
    }

    companion object
}
