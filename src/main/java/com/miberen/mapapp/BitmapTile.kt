package com.miberen.mapapp

import android.graphics.Bitmap

class BitmapTile(val status: TileStatus, val bitmap: Bitmap? = null) {

    /**
     * -1 until a retry count is assigned.
     */
    var retryCount = -1

    /**
     * The HTTP response code of a failed download; -1 until one is assigned.
     */
    var responseCode = -1

    enum class TileStatus {
        /** Everything OK */
        Ok,

        /** error while retrieving the tile */
        Error_Retrieve,

        /** error while loading the bitmap */
        Error_LoadBitmap,

        /** error while loading from the cache */
        Error_LoadFromCache
    }

    /**
     * Shortcut for a successfully loaded bitmap.
     */
    constructor(bmp: Bitmap) : this(TileStatus.Ok, bmp)

    fun recycle() {
        // Skips tiles without a bitmap and bitmaps already recycled, so calling this twice is
        // harmless.
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BitmapTile) return false

        if (status != other.status) return false
        // Uses Bitmap.equals, so two tiles match only when they share the same bitmap object.
        if (bitmap != other.bitmap) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (bitmap?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CachedTile(status=$status, bitmap=$bitmap)"
    }
}
