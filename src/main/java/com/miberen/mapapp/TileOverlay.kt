package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Retrieves map tiles on a thread pool and keeps track of the pending tile requests.
 */
class TileOverlay(
    ctx: Context,
    private val memCache: BitmapCache,
    sdcardRoot: File,
    appCacheRoot: File,
    private val maxThreads: Int,
    threadCount: Int
) : TileCacheLocation(appCacheRoot, sdcardRoot) {

    private val appContext: Context = ctx.applicationContext

    private var executor: ThreadPoolExecutor?

    private val pendingRequests = LinkedHashMap<String, MtFutureTask>()
    private var lastZoom = -1

    private var stopping = false

    /**
     * Number of threads to use. Setting a different value stops the pending requests and
     * creates a new executor.
     */
    var threadCount: Int = threadCount
        set(count) {
            // Only a different count stops the pending requests and replaces the executor. Setting
            // the same value keeps the queued work.
            if (count != field) {
                stopPendingRequests(false)
                field = count
                executor?.shutdown()
                executor = createThreadPoolExecutor(count)
            }
        }

    init {
        executor = createThreadPoolExecutor(threadCount)
    }

    private fun createThreadPoolExecutor(numberOfThreads: Int): ThreadPoolExecutor {
        Logger.logDebug("createThreadPoolExecutor: numberOfThreads -> $numberOfThreads")

        // Core size is numberOfThreads and the queue holds maxThreads * 2 tasks, so threads beyond
        // the core start only once the queue is full. For maxThreads 4, eight tasks wait before a
        // fifth thread starts. When the pool is busy, DiscardOldestPolicy drops the oldest queued
        // task instead of throwing, and its pending entry goes with it, so that tile can be
        // requested again. Idle threads above the core stop after 45 s.
        return ThreadPoolExecutor(
            numberOfThreads,
            maxThreads,
            45, TimeUnit.SECONDS,
            LinkedBlockingQueue(maxThreads * 2),
            { newThread(it) },
            object : ThreadPoolExecutor.DiscardOldestPolicy() {
                override fun rejectedExecution(r: Runnable, e: ThreadPoolExecutor) {
                    (e.queue.peek() as? MtFutureTask)?.let { dropped -> pendingRequests.values.remove(dropped) }
                    super.rejectedExecution(r, e)
                }
            }
        )
    }

    private fun startRequest(tile: MapTile, callback: ViewListener) {
        val outFile = getTileFile(tile)
        // A tile without a file location is never requested and never recorded as pending.
        if (outFile != null) {
            val task = TileFetchTask(appContext, this, tile, outFile, callback)
            val futureTask = MtFutureTask(task)
            try {
                executor?.execute(futureTask)
                // The entry is recorded only after execute returns, so an execute that throws
                // leaves no pending entry.
                pendingRequests[tile.tileName] = futureTask
            } catch (e: RejectedExecutionException) {
                Logger.logError(e)
            }
        }
    }

    @Synchronized
    private fun cancelAllRequests() {
        try {
            val tasks = pendingRequests.values

            try {
                for (task in tasks) {
                    // cancel(false) lets a running fetch finish. remove only takes tasks still
                    // waiting in the queue.
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (ex: ConcurrentModificationException) {
                Logger.logError(ex)
            }

            pendingRequests.clear()
        } catch (ex: Exception) {
            Logger.logError(ex)
        }

    }

    override fun onDownloadProgress(bytesDone: Long, bytesTotal: Long, zoom: Int) {
        // -1 means no zoom has been seen yet, so the first call only records the zoom. A later
        // change of zoom drops every pending request.
        if (lastZoom != -1 && lastZoom != zoom) {
            cancelAllRequests()
        }
        lastZoom = zoom
    }

    override val pendingRequestsList: Collection<MtFutureTask>
        get() = pendingRequests.values

    /**
     * Returns the number of current requests to retrieve tiles.
     */
    override val pendingCount: Int
        get() = pendingRequests.size

    /**
     * Removes a request from the list of pending requests.
     */
    fun removeRequest(tile: MapTile) {
        // While stopping is set, stopPendingRequests clears the whole map itself, so single
        // removals are skipped.
        if (!stopping) {
            synchronized(this) {
                pendingRequests.remove(tile.tileName)
            }
        }
    }

    @Synchronized
    override fun requestTile(tile: MapTile, callback: ViewListener) {
        if (stopping)
            return
        // Only one request per tile name is pending at a time. A repeated request and its callback
        // are ignored until the first one is removed.
        if (pendingRequests.containsKey(tile.tileName))
            return

        startRequest(tile, callback)
    }

    fun notifyCallback(callback: ViewListener, status: Int, tile: MapTile) {
        // No callback is made while requests are being stopped.
        if (!stopping) {
            callback.onViewChanged(status, tile)
        }
    }

    @Synchronized
    override fun shutdown() {
        if (executor != null) {
            // Running tasks are interrupted and queued ones are dropped. The executor is then
            // nulled, so a second call does nothing.
            executor!!.shutdownNow()
            executor!!.purge()
            executor = null
        }
    }

    @Synchronized
    override fun stopPendingRequests(restart: Boolean) {
        Logger.logDebug("MapTileRenderExecutor#stopPendingRequests: restart=$restart")

        try {
            // The flag is set only for the duration of this call. The finally block clears it even
            // if creating the executor throws.
            stopping = true

            val tasks = pendingRequests.values

            try {
                for (task in tasks) {
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (ex: ConcurrentModificationException) {
                Logger.logError(ex)
            }

            pendingRequests.clear()

            // Removes cancelled tasks still left in the work queue.
            executor?.purge()
            // Without restart, the existing executor stays in use.
            if (restart) {
                executor?.shutdown()
                executor = createThreadPoolExecutor(threadCount)
            }
        } finally {
            stopping = false
        }
    }

    companion object {

        private fun newThread(runnable: Runnable): Thread {
            return Thread(runnable)
        }
    }
}
