/*
 * Downloads or renders the map tiles of a layer inside a bounding box over a zoom range, as a
 * long-running task with progress reports. run enumerates tiles in radial order and counts the
 * ones already on disk or not needed as cached. It submits the rest to a thread pool as
 * RenderTileTask when the layer supplies a tile writer, otherwise as TileDownloadTask, passing
 * this task as their callback. Counters shared with those callbacks are changed under the task's
 * own lock. After each pass, finish waits for the pool, may run the pass again, and saves the
 * totals to BulkDownloadStore.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import geo2.BoundingBox
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import res.ResStrings
import app.bulkdownload.BulkDownloadStore
import app.lrt.task.LongRunningTask
import app.geo.DeviceUtils
import app.geo.FileUtils
import app.geo.Measurement
import app.geo.NetworkReceiver
import app.geo.TileEnumerator
import app.geo.UnitFormatter

/**
 * Task to download map tiles.
 */
class MapCacheDownloadTask(
    activity: Activity,
    val layer: TiledMapLayer,
    private val bbox: BoundingBox,
    val zoom: Int,
    val maxZoom: Int,
    private val tileScale: Float = 1f,
    recordId: Long = -1
) : LongRunningTask(activity), TileDownloadTask.TileDownloadCallback,
    NetworkReceiver.Callback {

    companion object {
        val TAG: String = MapCacheDownloadTask::class.java.name
    }

    /**
     * -1 means no stored record yet; the first save in finish inserts one and keeps the returned
     * id, and later saves update that record.
     */
    var recordId: Long = recordId
        private set

    /**
     * Tile files are looked up and sized here, and its block size drives the byte totals.
     */
    private val cacheDir: File = AppHelper.getDataRootDir(context)
    /**
     * When true, tiles whose file already exists are queued again; it starts false.
     */
    private var overwrite = false

    // Total number of tiles to download.
    var totalTiles = 0L
        private set

    // Tracks the number of tiles that have been downloaded so far.
    var downloadedCount = 0L
        private set

    // Tracks the number of tiles that were already in the cache or not needed.
    var cachedCount = 0L
        private set

    // Tracks the number of failed tile downloads.
    var failedCount = 0L
        private set

    // Size on disk of the downloaded and the already cached tiles
    var totalBytes = 0L
        private set

    /**
     * Time of the last progress report, used to publish at most about once per second.
     */
    private var lastUpdateTime = 0L;
    /**
     * Set to the network-unavailable message when connectivity is lost; finish stores it with the
     * record, or the cancelled text if still null and the task was cancelled.
     */
    private var title: String? = null;
    /**
     * Includes the sizes of cached tiles, since it is derived from totalBytes.
     */
    var speed = 0.0 // bytes/sec
        private set

    var listener: TrackEventSink? = null;

    // Track statistics
    var stats: TileStats? = null;

    /**
     * A non-null tile writer switches the task to rendering and to a single-thread pool.
     */
    private var cacheSource: DownloadListener? = null
    private var poolMin: Int
    private var poolMax: Int
    private var executor: ThreadPoolExecutor

    private val taskNotifier = NetworkReceiver(activity, this);
    private val formatter = Measurement();

    private val restartOnFailure = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        .getBoolean("cb_cachemap_restart_on_failures", true)
    /**
     * Number of finished passes allowed before giving up: with the preference on, passes 1 and 2
     * may restart and pass 3 always ends the task; with it off, no pass restarts.
     */
    private val maxFailures = if (restartOnFailure) 3 else 0

    init {
        val intent = Intent(context, CachedMapsListFragmentActivity::class.java)
        // Tapping the task's notification opens the cached maps list; FLAG_ONE_SHOT is passed
        // through DeviceUtils.withImmutableFlag.
        pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
        )

        cacheSource = layer.getTileWriter(activity)
        // Rendering uses 1 thread and downloading 6; core and maximum sizes are equal.
        poolMax = if (cacheSource != null) 1 else 6
        poolMin = poolMax

        executor = createExecutor()
    }

    /**
     * A new pool is built for each pass because finish shuts the previous one down, and a
     * shut-down ThreadPoolExecutor accepts no tasks.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            poolMin,
            poolMax,
            10,
            TimeUnit.SECONDS,
            BoundedWorkQueue(poolMax)
        )
    }

    private val retryLimit = 6

    private val blockSize = FileUtils.getBlockSize(cacheDir)

    /**
     * Rounds the length up to the next multiple of the cache directory's block size
     */
    private fun roundUpToBlockSize(length: Long): Long {
        // With a 4096-byte block, a 5000-byte tile gives 5000/4096 = 1, plus 1, times 4096 = 8192
        // bytes.
        return ((length / blockSize).toInt() + 1) * blockSize
    }

    /**
     * Checks if a tile is needed ("tile rejection")
     */
    private fun isTileNeeded(layer: TiledMapLayer, tileX: Long, tileY: Long, tileZ: Int): Boolean {
        // Layers that are not BoundedTileLayer have every enumerated tile treated as needed.
        if (layer !is BoundedTileLayer) return true // no bounds = always fetch

        return layer.isTileInBounds(tileX, tileY, tileZ)
    }

    /**
     * Losing the network cancels the task; the visitor reports cancellation through isCancelled.
     */
    override fun onNoConnectivity() {
        title = context.getString(StringRes.network_unavailable)
        isCancelled = true;
    }

    /**
     * Counted under the same lock the visitor and onTileDownloaded use.
     */
    override fun onTileFailed(tile: MapTile) {
        synchronized(this) {
            failedCount++;
        }
        listener?.onSegmentStart(tile.tileX, tile.tileY, tile.zoom)
    }

    override fun onTileDownloaded(tile: MapTile, size: Int, bytesReceived: Int) {
        synchronized(this) {
            downloadedCount++;

            // The size is rounded to whole disk blocks so totalBytes reflects space used on disk.
            totalBytes += roundUpToBlockSize(size.toLong());
        }

        val file = tile.resolveFile(cacheDir)
        // The listener gets a null path when no file was found for the tile.
        val tilePath = if (file?.exists() == true) file.absolutePath else null

        listener?.onWaypointAdded(tile.tileX, tile.tileY, tile.zoom, tilePath)
    }

    /**
     * Returns -1 until a tile has been downloaded and timeout is positive; otherwise it multiplies
     * the tiles not yet downloaded by the average milliseconds per downloaded tile, measured from
     * timeout.
     */
    fun estimateRemainingMillis(): Long {
        if (downloadedCount <= 0 || timeout <= 0) return -1 // unknown yet
        val elapsed = System.currentTimeMillis() - timeout
        val avgPerTile = elapsed / downloadedCount
        return (totalTiles - downloadedCount) * avgPerTile
    }

    override fun onUpgraded() {
        // nothing to do
    }

    /**
     * A downgraded connection is handled like a lost one: the task is cancelled with the
     * network-unavailable title.
     */
    override fun onDowngraded() {
        title = context.getString(StringRes.network_unavailable)
        isCancelled = true;
    }

    override fun describe(ctx: Context): String {
        return ctx.getString(StringRes.cache_map) + " " + layer.getLocalizedLabel(ctx)
    }

    /**
     * Tile index range reported for one zoom level; stats holds only the most recently reported
     * range.
     */
    class TileStats(
        val zoom: Int,
        val minX: Long,
        val maxX: Long,
        val minY: Long,
        val maxY: Long
    );

    override fun run() {
        try {
            isRunning = true
            val te =
                TileEnumerator(TileEnumerator.EnumerationOrder.RADIAL, layer.projection?.copy());
            // Counted once before any pass and kept across restarts as the progress maximum and
            // completion target.
            totalTiles = te.countTiles(bbox, zoom, maxZoom, layer.tileSize)
            taskService.setMaxProgress(this, totalTiles)

            val startTime = System.currentTimeMillis()
            var attempt = 0

            // The finish callback decides whether the enumeration is run again
            var shouldRetry = restartOnFailure

            // finish sets shouldRetry, and the loop runs another enumeration pass while it is
            // true.
            do {
                te.enumerate(bbox, zoom, maxZoom, object : TileEnumerator.TileVisitor {

                    override fun visit(tileX: Long, tileY: Long, tileZ: Int) {
                        // Tiles without a file name are skipped and are not counted in any
                        // counter.
                        val cacheKey = layer.getTileFileName(tileX, tileY, tileZ) ?: return
                        val cacheFile = File(cacheDir, cacheKey)

                        // A tile is queued only when it is needed and has no file yet, unless
                        // overwrite is set.
                        if (isTileNeeded(layer, tileX, tileY, tileZ) && (!cacheFile.exists() || overwrite)) {
                            val tile = MapTile(layer, tileX, tileY, tileZ)
                            val task = cacheSource ?.let {
                                RenderTileTask(tile, cacheDir, it, this@MapCacheDownloadTask)
                            } ?: run {
                                TileDownloadTask(tile, cacheDir, this@MapCacheDownloadTask)
                            }
                            executor.submit(task)
                            // The listener is told the tile was queued, before its download or
                            // render finishes.
                            listener?.onSegmentEnd(tileX, tileY, tileZ)
                        } else {
                            // already in cache or not needed
                            synchronized(this@MapCacheDownloadTask) {
                                // Skipped tiles count toward progress and their current file size
                                // toward totalBytes.
                                cachedCount++
                                totalBytes += roundUpToBlockSize(cacheFile.length())
                            }
                            listener?.onWaypointAdded(tileX, tileY, tileZ, cacheFile.absolutePath)
                        }

                        val now = System.currentTimeMillis()
                        if (now - lastUpdateTime >= 1000) {
                            val elapsed = System.currentTimeMillis() - startTime
                            // After more than 100 downloads and more than a minute, the text shows
                            // the elapsed time instead of the downloaded, cached and failed
                            // counts.
                            val progressText = if (downloadedCount > 100 && elapsed > 60_000) {
                                UnitFormatter.formatDuration(elapsed, formatter).formatWithValue(context)
                            } else {
                                StringHelper.parseHtml(
                                    context.getString(
                                        StringRes.tiles_progress,
                                        downloadedCount,
                                        cachedCount,
                                        failedCount
                                    )
                                )
                            }

                            val progress = downloadedCount + cachedCount
                            val elapsedSecs = (System.currentTimeMillis() - startTime) / 1000.0
                            // Elapsed time is floored at one second: 3 MB after 0.4 s gives 3
                            // MB/s.
                            speed = totalBytes / max(1.0, elapsedSecs) // bytes/sec
                            taskService.publishProgress(this@MapCacheDownloadTask, progress, progressText)
                            lastUpdateTime = now
                        }
                    }

                    override fun onZoomBounds(
                        zoom: Int, minX: Long, maxX: Long,
                        minY: Long, maxY: Long
                    ) {
                        stats = TileStats(
                            zoom,
                            minX,
                            maxX,
                            minY,
                            maxY
                        );
                        listener?.onStatsUpdate(zoom, minX, minY, maxX, maxY)
                    }

                    override fun finish() {
                        // attempt counts finished passes and is compared with maxFailures below.
                        attempt++
                        // the downloads still running count before the pass is judged
                        executor.shutdown()
                        // Waits at most five minutes for queued tiles before the pass is judged.
                        executor.awaitTermination(5, TimeUnit.MINUTES)

                        // Complete when downloaded plus cached reaches the total; 950 downloaded
                        // plus 50 cached of 1000 is complete, and failures leave the sum short.
                        val hasDownloaded = totalTiles <= (downloadedCount + cachedCount)
                        // A cancelled task never restarts, whatever the counts.
                        val shouldTryRestart = !hasDownloaded && !isCancelled && attempt < maxFailures

                        if (shouldTryRestart) {
                            // Counters restart from zero because the next pass visits every tile
                            // again. Tiles cached by the previous pass are then counted as cached.
                            // totalBytes is reset as well.
                            downloadedCount = 0
                            totalBytes = 0
                            cachedCount = 0
                            failedCount = 0

                            val progress = downloadedCount + cachedCount
                            taskService.publishProgress(this@MapCacheDownloadTask, progress, context.getString(ResStrings.restarting))

                            shouldRetry = true
                            // Replaces the pool shut down above so the next pass can submit tiles.
                            executor = createExecutor()
                        } else {
                            shouldRetry = false;
                            // finish up
                            isRunning = false;

                            // Save statistics
                            val bds = BulkDownloadStore.getInstance(context)
                            val coordFmt = CoordFormatFactory.fromPreferences(context)
                            val bboxStrDesc = coordFmt.formatObject(bbox.center(), " ")

                            // A title set by a connectivity loss is kept; otherwise cancellation
                            // stores the cancelled text and a normal end stores null.
                            if (title == null) {
                                title = if (isCancelled) context.getString(StringRes.cancelled) else null;
                            }

                            // A task with no record inserts one and keeps its id; a task created
                            // with a recordId updates that record instead.
                            if (recordId == -1L) {
                                recordId = bds.insert(
                                    context, bboxStrDesc, title, layer,
                                    bbox, zoom, maxZoom, tileScale,
                                    totalTiles, downloadedCount, cachedCount, failedCount,
                                    totalBytes
                                )
                            } else {
                                bds.updateProgress(
                                    context, recordId, title, layer,
                                    zoom, maxZoom, totalTiles,
                                    downloadedCount, cachedCount, failedCount,
                                    totalBytes
                                );
                            }

                            // Cancellation takes priority over completeness when choosing the
                            // final message.
                            val state = if (isCancelled) StringRes.cancelled
                                        else if (hasDownloaded) StringRes.cache_complete
                                        else StringRes.cache_incomplete
                            taskService.finishWithResource(this@MapCacheDownloadTask, state, hasDownloaded)
                        }
                    }

                    // Lets the enumerator stop once the task is cancelled.
                    override fun isCancelled(): Boolean {
                        return this@MapCacheDownloadTask.isCancelled
                    }
                })
            } while (shouldRetry);
        } finally {
            // Runs even if a pass throws, so the network receiver is always unregistered and the
            // task marked not running.
            taskNotifier.unregister();
            isRunning = false;
        }
    }
}
