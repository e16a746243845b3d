/*
 * LRU cache of tile bitmaps keyed by URL, with each entry weighed by its byte count so the size
 * limit is in bytes.
 */
package app.geo

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * LRU Cache for TileBitmaps.
 */
class TileBitmapCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    constructor(ctx: Context) : this(computeScreenBufferBytes(ctx))

    fun getBitmap(url: String): Bitmap? {
        return get(url)
    }

    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.byteCount
    }

    companion object {

        /**
         * Three screens at 4 bytes per pixel; for example, 1080×1920 gives 24,883,200 bytes.
         */
        private fun computeScreenBufferBytes(context: Context): Int {
            val dm = context.resources.displayMetrics
            return 3 * dm.heightPixels * dm.widthPixels * 4
        }
    }
}
