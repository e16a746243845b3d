/*
 * Each public getter turns its input into a string key, returns the bitmap from memoryCache on a
 * hit, and otherwise starts one background job for that key and returns null. The job runs on the
 * main-thread scope and switches to Dispatchers.IO. There it decodes a thumbnail file from
 * PhotoHelper.getThumbFile if its width matches, or else renders the thumbnail with
 * TileMapRenderer. Back on the main thread it caches the result and calls callback with the
 * success flag and reqId. pendingKeys holds the keys that have a job in flight, and the getters
 * consult it to avoid starting duplicate jobs. After the callback, a caller gets the bitmap by
 * calling the same getter again.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.miberen.mapapp.TileMapRenderer.HighlightRouteStyle
import com.miberen.mapapp.TileMapRenderer.RouteStyle
import com.miberen.mapapp.TileMapRenderer.ShapeType
import com.miberen.mapapp.TileMapRenderer.StrokeRouteStyle
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.geo.GeoMath
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.TileBitmapCache
import geo2.GeoPoint
import geo2.GeoPoint2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Generic thumbnail loader that can generate a thumbnail from a geo-path, a stored route or track,
 * or a bitmap of a small portion of a tiled map.
 * Thumbnails are kept in a memory cache and stored as files.
 */

class GeoBitmapLoader(ctx: Context, private val callback: ((Boolean, Int) -> Unit)?) {

    /**
     * One cache is shared by all four thumbnail kinds, so the keys from pathKey, tileKey, routeKey
     * and trackKey are what keep the kinds apart.
     */
    private val memoryCache = TileBitmapCache(ctx)
    /**
     * This set is locked on itself whenever it is changed, because keys are added and removed from
     * coroutines.
     */
    private val pendingKeys = HashSet<String>()
    /**
     * The scope uses the Main dispatcher, so memoryCache.put and callback run on the main thread;
     * only decoding and rendering move to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    companion object {

    }

    /**
     * A missing file returns null and nothing is deleted. If decoding throws, returns null, or
     * gives the wrong width, the file is deleted so the next call renders it again. For example, a
     * 120-pixel file asked for at size 96 is deleted.
     */
    private fun decodeIfValid(file: File, size: Int): Bitmap? {
        if (file.exists()) {
            try {
                BitmapFactory.decodeFile(file.absolutePath)?.let { decoded ->
                    if (decoded.width == size) {
                        return decoded
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
            file.delete()
        }
        return null
    }

    /**
     * Unlike the other render paths, this one writes its rendered bitmap back to disk as a PNG. It
     * compares the cached file against the measured width w rather than size, and it always
     * reports success.
     */
    private fun renderGeoPath(
        ctx: Context,
        geoPath: List<GeoPoint2>,
        imgView: ImageView,
        reqId: Int,
        key: String,
        shapeType: ShapeType,
        size: Int,
        geoPathConfig: RouteStyle
    ) {
        // A view that has not been laid out yet reports width 0, so size is used instead; for
        // example, size 96 with an unmeasured view gives a 96x96 thumbnail.
        val w = if (imgView.width > 0) imgView.width else size
        val h = if (imgView.height > 0) imgView.height else size
        scope.launch {
            synchronized(pendingKeys) {
                pendingKeys.add(key)
            }
            val bitmap = withContext(Dispatchers.IO) {
                val file = PhotoHelper.getThumbFile(ctx, "thumb_path_", key)
                // The PNG quality argument has no effect because PNG is lossless. If writing the
                // file fails, the error is logged and the freshly rendered bitmap is still cached
                // and returned.
                decodeIfValid(file, w) ?: TileMapRenderer(ctx, w, h, shapeType).renderTrack(geoPath, geoPathConfig).also { bmp ->
                    try {
                        FileOutputStream(file).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            }
            memoryCache.put(key, bitmap)
            callback?.invoke(true, reqId)
            synchronized(pendingKeys) {
                pendingKeys.remove(key)
            }
        }
    }

    private fun renderTileLayer(
        ctx: Context,
        tcInfo: TiledMapLayer,
        center: GeoPoint,
        zoom: Int,
        imageView: ImageView,
        reqId: Int,
        key: String,
        shapeType: ShapeType,
        size: Int
    ) {
        // The key is marked pending before the launch, so a second getter call for the same key
        // made before the coroutine starts does not launch another job.
        synchronized(pendingKeys) {
            pendingKeys.add(key)
        }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val w = if (imageView.width > 0) imageView.width else size
                val h = if (imageView.height > 0) imageView.height else size
                // The file check uses size while the renderer uses the view's w and h.
                loadOrRenderFile(ctx, "thumb_map_", key, size) { TileMapRenderer(ctx, w, h, shapeType).renderCenter(tcInfo, center, zoom) }
            }
            storeAndNotify(bitmap, key, reqId)
        }
    }

    private fun renderRouteIcon(
        ctx: Context,
        routeId: Long,
        imageView: ImageView,
        reqId: Int,
        key: String,
        shapeType: ShapeType,
        size: Int,
        rs: RouteStyle
    ) {
        synchronized(pendingKeys) {
            pendingKeys.add(key)
        }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val routeDb = RouteDatabase.getInstance(ctx)
                val route = routeDb.getRoute(routeId)
                // When the route has avoidTolls set, its contour is drawn instead of its route
                // points. If the route is missing, bitmap becomes null and storeAndNotify reports
                // a failure.
                val points = route?.let { if (it.avoidTolls) routeDb.getContour(routeId) else routeDb.getRoutePoints(routeId) }
                points?.let {
                    loadOrRenderFile(ctx, "thumb_route_", key, size) { TileMapRenderer(ctx, size, size, shapeType).renderTrack(it, rs) }
                }
            }
            storeAndNotify(bitmap, key, reqId)
        }
    }

    private fun renderTrackIcon(
        ctx: Context,
        trackId: Long,
        imageView: ImageView,
        reqId: Int,
        key: String,
        shapeType: ShapeType,
        size: Int,
        rs: RouteStyle
    ) {
        synchronized(pendingKeys) {
            pendingKeys.add(key)
        }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                loadOrRenderFile(ctx, "thumb_track_", key, size) {
                    // A track whose query returns null makes render return null, and that is
                    // reported as a failure.
                    TrackDatabase.getInstance(ctx).queryLatLngsOfTrack(trackId)?.let { pts ->
                        TileMapRenderer(ctx, size, size, shapeType).renderTrack(pts, rs)
                    }
                }
            }
            storeAndNotify(bitmap, key, reqId)
        }
    }

    /**
     * Two paths with the same last point and the same number of points get the same key. For
     * example, a 42-point path ends up as path_<lon>_<lat>_42, and every empty path shares the key
     * "path".
     */
    private fun pathKey(geoPath: List<GeoPoint2>): String = if (geoPath.isEmpty()) {
        "path"
    } else {
        val lastPoint = geoPath.last()
        "path_${GeoMath.calc.formatCoord(lastPoint.longitude)}_${GeoMath.calc.formatCoord(lastPoint.latitude)}_${geoPath.size}"
    }

    /**
     * The key combines layerId, zoom and the formatted center coordinates, so panning or zooming
     * produces a new thumbnail.
     */
    private fun tileKey(tcInfo: TiledMapLayer, center: GeoPoint, zoom: Int): String =
        "${tcInfo.layerId}_${zoom}_${GeoMath.calc.formatCoord(center.longitude)}_${GeoMath.calc.formatCoord(center.latitude)}"

    /**
     * The r and t prefixes keep route and track ids apart; id 7 gives "r7" and "t7".
     */
    private fun routeKey(routeId: Long): String = "r$routeId"
    private fun trackKey(trackId: Long): String = "t$trackId"

    /** A null bitmap (nothing to render, or rendering failed) is reported as a failure; the key is no longer pending either way. */
    private fun storeAndNotify(bitmap: Bitmap?, key: String, reqId: Int) {
        if (bitmap != null) memoryCache.put(key, bitmap)
        callback?.invoke(bitmap != null, reqId)
        synchronized(pendingKeys) {
            pendingKeys.remove(key)
        }
    }

    /**
     * The outer try turns any exception from getThumbFile or render into null. The inner try
     * covers only decoding, so a bad file is deleted and rendering still goes ahead. The bitmap
     * from render is returned without being written to file here.
     */
    private fun loadOrRenderFile(
        ctx: Context,
        prefix: String,
        key: String,
        size: Int,
        render: () -> Bitmap?
    ): Bitmap? {
        return try {
            val file = PhotoHelper.getThumbFile(ctx, prefix, key)
            if (file.exists()) {
                try {
                    BitmapFactory.decodeFile(file.absolutePath)?.let { bmp ->
                        if (bmp.width == size) return bmp
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                file.delete()
            }
            render()
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Returns the cached bitmap if it is available.
     * If not, the bitmap is rendered in the background and the [callback] is notified once it is cached.
     */
    fun getGeoPathBitmap(
        ctx: Context,
        geoPath: List<GeoPoint2>,
        imgView: ImageView,
        reqId: Int,
        geoPathConfig: RouteStyle,
        iconShape: ShapeType = ShapeType.Square,
        iconSize: Int = ctx.resources.getDimensionPixelSize(DimenResIds.thumbIconSize)
    ): Bitmap? {
        // A null return means the bitmap is missing or still pending. The callback later reports
        // reqId, and calling again with the same arguments returns the cached bitmap.
        val key = pathKey(geoPath)
        memoryCache.getBitmap(key)?.let { return it }
        if (!pendingKeys.contains(key)) {
            renderGeoPath(ctx, geoPath, imgView, reqId, key, iconShape, iconSize, geoPathConfig)
        }
        return null
    }

    fun getTileLayerBitmap(
        ctx: Context,
        tcInfo: TiledMapLayer,
        center: GeoPoint,
        zoom: Int,
        imageView: ImageView,
        reqId: Int,
        type: ShapeType,
        size: Int
    ): Bitmap? {
        val key = tileKey(tcInfo, center, zoom)
        memoryCache.getBitmap(key)?.let { return it }
        // While a key is pending, another request returns null and starts nothing. Only the reqId
        // of the request that started the job is passed to callback.
        if (!pendingKeys.contains(key)) {
            renderTileLayer(ctx, tcInfo, center, zoom, imageView, reqId, key, type, size)
        }
        return null
    }

    fun getRouteBitmap(
        ctx: Context,
        routeId: Long,
        imgView: ImageView,
        reqId: Int = -1,
        iconShape: ShapeType = ShapeType.Square,
        iconSize: Int = ctx.resources.getDimensionPixelSize(DimenResIds.thumbIconSize)
    ): Bitmap? {
        val key = routeKey(routeId)
        memoryCache.getBitmap(key)?.let { return it }
        if (!pendingKeys.contains(key)) {
            // Route thumbnails are drawn with HighlightRouteStyle and track thumbnails with
            // StrokeRouteStyle, and each gets a fresh style object per render.
            renderRouteIcon(ctx, routeId, imgView, reqId, key, iconShape, iconSize, HighlightRouteStyle(ctx))
        }
        return null
    }

    fun getTrackBitmap(
        ctx: Context,
        trackId: Long,
        imgView: ImageView,
        reqId: Int = -1,
        iconShape: ShapeType = ShapeType.Square,
        iconSize: Int = ctx.resources.getDimensionPixelSize(DimenResIds.thumbIconSize)
    ): Bitmap? {
        val key = trackKey(trackId)
        memoryCache.getBitmap(key)?.let { return it }
        // The default reqId of -1 is passed to callback unchanged.
        if (!pendingKeys.contains(key)) {
            renderTrackIcon(ctx, trackId, imgView, reqId, key, iconShape, iconSize, StrokeRouteStyle(ctx))
        }
        return null
    }
}
