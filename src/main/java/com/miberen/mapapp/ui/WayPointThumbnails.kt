/*
 * Finds the first stored photo of a waypoint and shows a small thumbnail of it. A cache hit is set
 * on the view at once. A miss starts a coroutine on the main dispatcher that builds the thumbnail
 * on the IO dispatcher, stores it in the bitmap cache and reports it through the listener. The set
 * of in-flight ids is shared between binding and loading.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.bulkdownload.WaypointStore
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.TileBitmapCache
import com.miberen.mapapp.DimenProvider
import geo2.NamedLocation
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WayPointThumbnails(ctx: Context, val listener: ThumbnailListener?) {

    interface ThumbnailListener {

        fun onThumbnailReady(id: Long, bitmap: Bitmap)
    }

    private val ctx = ctx.applicationContext
    private val bitmapCache = TileBitmapCache(ctx)
    /**
     * Waypoint ids whose thumbnail load is running; while an id is here, bindThumbnail returns
     * false without starting another load.
     */
    private val pendingIds = HashSet<Long>()
    private val photoRepository = WaypointStore.getInstance(ctx)
    /**
     * Bound to the main dispatcher, so the cache put and the listener call run there; only the
     * thumbnail decoding moves to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    fun clearCache() {
        bitmapCache.evictAll()
    }

    /**
     * Returns true only when a cached bitmap was set on imgView. It returns false for no photo, a
     * missing file, a pending load or a load just started; a started load's result comes only
     * through onThumbnailReady.
     */
    fun bindThumbnail(wayPoint: NamedLocation, imgView: ImageView): Boolean {

        if (pendingIds.contains(wayPoint.id)) return false
        val photos = photoRepository.findPhotos(wayPoint.id)
        if (photos.isNotEmpty()) {
            val photoFile = File(photos.first().fPath)
            Logger.logInfo("${wayPoint.label} : containsPhoto $photoFile")
            if (photoFile.exists()) {
                // The cache key is the id as text, e.g. id 42 gives "42", the same key
                // loadThumbnail stores under.
                val thumb = bitmapCache[wayPoint.id.toString()]
                if (thumb == null) { // not in cache
                    // The view carries the waypoint id before the async load begins, and
                    // onThumbnailReady later reports that same id.
                    imgView.tag = wayPoint.id
                    loadThumbnail(wayPoint.id, photoFile)
                } else { // found in cache
                    imgView.setImageBitmap(thumb)
                    return true
                }
            }

        }

        return false
    }

    private fun loadThumbnail(id: Long, photo: File) {
        scope.launch {
            synchronized(pendingIds) {
                pendingIds.add(id)
            }

            val bitmap = withContext(Dispatchers.IO) {
                PhotoHelper.loadCachedThumb(
                    ctx,
                    photo,
                    thumbsPrefix = "thumb_wp_",
                    thumbnailSize = DimenProvider.getPaddingPx(ctx)
                )
            }

            // With a null bitmap nothing is cached or reported, but the id still leaves
            // pendingIds, so a later bind tries again.
            if (bitmap != null) {
                bitmapCache.put(id.toString(), bitmap)
                listener?.onThumbnailReady(id, bitmap)
            }

            synchronized(pendingIds) {
                pendingIds.remove(id)
            }
        }
    }
}
