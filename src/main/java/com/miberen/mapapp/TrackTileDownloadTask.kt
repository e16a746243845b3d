/*
 * Downloads the map tiles of one layer that lie along a stored track or route, within a range of
 * zoom levels. The constructor loads the layer, the line's points and its name, and builds a
 * TileLineWalker from them. run first sets the progress maximum to the tile count and computes the
 * bounding box, then walks the tiles, calling visit for each one. visit counts a tile that is
 * already on disk as cached, or downloads it synchronously; the download callbacks then update the
 * shared counters and the progress. finish stores the totals as a bulk-download record.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.StatFs
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.geo.DeviceUtils
import app.geo.TileEnumerator
import app.lrt.task.LongRunningTask
import app.res.ResStrings
import geo2.BoundingBox
import geo2.GeoPoint2
import java.io.File

/**
 * A long running task to download the map tiles for a given track/route.
 *
 * @param activity The [Activity] starting the task.
 * @param type The type. 0 for a track, 1 for a route.
 * @param layerId The map layer ID to work with.
 * @param minZoom The minimum zoom level to load.
 * @param maxZoom The maximum zoom level to load.
 * @param lineWidth The line width.
 * @param trackId The ID of the corresponding track or route.
 */
class TrackTileDownloadTask(
    activity: Activity,
    private val type: Int,
    layerId: Long,
    private val minZoom: Int,
    private val maxZoom: Int,
    private val lineWidth: Float,
    private val trackId: Long
) : LongRunningTask(activity), TileEnumerator.TileVisitor, TileDownloadTask.TileDownloadCallback {

    private val appContext2: Context
    private val cacheDir: File
    /**
     * The file system's block size; the byte totals are rounded to whole blocks of this size.
     */
    private val blockSize: Int
    private var reloadAll = false

    private val mapLayer: TiledMapLayer
    private val tileSize: Int

    private val points: ArrayList<GeoPoint2>?
    private var name: String? = null
    private val tileCalculator: TileLineWalker

    private var downloadedCount = 0
    private var cachedCount = 0
    private var failedCount = 0
    private var processedCount = 0
    private var totalBytes: Long = 0
    private var networkBytes: Long = 0

    private var bbox: BoundingBox? = null

    init {

        // Only 0 (track) and 1 (route) are accepted, which is why the when blocks below handle
        // only these two values.
        require(type == 0 || type == 1) { "unsupported type!" }
        appContext2 = activity.applicationContext

        cacheDir = AppHelper.getDataRootDir(appContext2)
        val stats = StatFs(cacheDir.absolutePath)
        @Suppress("DEPRECATION")
        blockSize = stats.blockSize

        // The !! throws if the layer cannot be loaded, and the constructor fails with it.
        mapLayer = LayerDatabase.getInstance(appContext2).loadLayer(activity, layerId)!!
        tileSize = mapLayer.tileSize

        // A missing track or route, or a track with no segments, makes loadPoints return null, and
        // then the constructor throws.
        points = loadPoints(appContext2, type, trackId) ?: error("no points for the given track/route!")

        if (type == 0) {
            val trkInfo = TrackDatabase.getInstance(appContext2).getTrackInfo(trackId)
            name = trkInfo!!.label
        } else if (type == 1) {
            val route = RouteDatabase.getInstance(appContext2).getRoute(trackId)
            name = route!!.label
        }

        tileCalculator = TileLineWalker(points, mapLayer.tileSize, lineWidth)

        val ctx = activity.applicationContext

        // Tapping the task's notification opens the list of cached maps; the intent is one-shot
        // and immutable.
        pendingIntent = (
            PendingIntent.getActivity(
                ctx, 0, Intent(
                    ctx, CachedMapsListFragmentActivity::class.java
                ), DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
            )
        )
    }

    /**
     * Answers the TileVisitor check with this task's own cancellation flag.
     */
    override fun isCancelled(): Boolean {
        return isCancelled
    }

    /**
     * Per-zoom bounds are not needed, because every tile is handled on its own in visit.
     */
    override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}

    override fun run() {
        // The tile count sets the progress maximum, and processedCount is measured against it.
        val tcSum = tileCalculator.countTiles(minZoom, maxZoom)
        taskService.setMaxProgress(this, tcSum)

        bbox = BoundingBox.fromPointList(points ?: error("No points!!"))
        tileCalculator.walkTiles(minZoom, maxZoom, this)
    }

    private fun reportProgress() {
        val msg = context.getString(
            StringRes.tile_download_progress, downloadedCount, cachedCount, failedCount
        )
        val sMsg = StringHelper.parseHtml(msg)
        taskService.publishProgress(this, processedCount.toLong(), sMsg)
    }

    override fun visit(x: Long, y: Long, zoom: Int) {
        val tileFName = mapLayer.getTileFileName(x, y, zoom)

        val tilePath = File(cacheDir, tileFName)
        // A tile file that already exists counts as cached and is not downloaded again.
        if (tilePath.exists() && !reloadAll) {
            cachedCount++
            processedCount++

            val ri = (tilePath.length() / blockSize).toInt()
            // Example: with a block size of 4096, a 5000-byte file gives ri = 1 and is counted as
            // 8192 bytes; an 8192-byte file gives ri = 2 and is counted as 12288 bytes.
            val size = blockSize + ri * blockSize
            totalBytes += size.toLong()
            reportProgress()
        } else {
            val tce = TileCacheEntry(mapLayer, x, y, zoom)

            val downloadTask: TileDownloadTask

            val dlListener = mapLayer.getTileWriter(appContext2)
            // Layers that have a tile writer render their tiles through RenderTileTask; all other
            // layers download through TileDownloadTask.
            downloadTask = if (dlListener != null) {
                RenderTileTask(tce, cacheDir, dlListener, this)
            } else {
                TileDownloadTask(tce, cacheDir, this)
            }

            // Runs on the current thread, so the download callbacks update the counters before the
            // walk moves on to the next tile.
            downloadTask.run()
        }
    }

    override fun onTileFailed(tile: TileCacheEntry) {
        failedCount++
        processedCount++
        reportProgress()
    }

    fun onUpdate(state: Int, progressMax: Long, progress: Long, bytesWrite: Long, bytesRead: Long) {
        // NO-OP
    }

    override fun onTileDownloaded(tile: TileCacheEntry, size: Int, dBytesRead: Int) {
        downloadedCount++
        processedCount++

        val i = (size / blockSize + 1) * blockSize + dBytesRead * blockSize
        networkBytes += i.toLong()
        totalBytes += i.toLong()
        reportProgress()
    }

    override fun finish() {
        val bulkDLStore = BulkDownloadStore.getInstance(appContext2)
        // Relies on run having set bbox; calling onFinished without run would throw.
        bulkDLStore.insertWithType(
            appContext2,
            name!!,
            mapLayer,
            bbox!!,
            if (type == 1) "route_min" else "track_min",
            trackId,
            minZoom,
            maxZoom,
            lineWidth,
            processedCount.toLong(),
            downloadedCount.toLong(),
            cachedCount.toLong(),
            failedCount,
            totalBytes
        )
        // The last argument is true when the task recorded an error.
        taskService.finishWithResource(this, StringRes.download_result, error != null)
    }

    override fun describe(ctx: Context): String {
        val sb = StringBuilder()
        sb.append(ctx.getString(StringRes.download_tiles))
        sb.append(" (")

        // Only types 0 and 1 are possible here, because the constructor rejects every other value.
        when (type) {
            0 -> sb.append(ctx.getString(ResStrings.track))
            1 -> sb.append(ctx.getString(ResStrings.route))
        }

        sb.append(")")
        return sb.toString()
    }

    companion object {

        /**
         * Load points for a given track or route.
         *
         * @param ct [Context].
         * @param type The data type, 0 for a track, 1 for a route.
         * @param trackId The ID of the track or route.
         * @return A array list of [TrackPoint] or null
         */
        fun loadPoints(ct: Context, type: Int, trackId: Long): ArrayList<GeoPoint2>? {
            // For a track, only the points of its first segment are used. A missing track, an
            // empty segment list or null points gives null. The points are copied into a new
            // ArrayList.
            when (type) {
                0 -> {
                    val track = TrackDatabase.getInstance(ct).getTrack(trackId)
                    track?.let {
                        val segments = it.segments
                        if (segments.size > 0) {
                            return segments[0].points?.let { ArrayList<GeoPoint2>(it) }
                        }
                    }
                }
                1 -> return RouteDatabase.getInstance(ct).getRoutePoints(trackId)?.let { ArrayList<GeoPoint2>(it) }
            }
            return null
        }
    }
}
