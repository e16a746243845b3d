/*
 * Holds tiles in access order; once an insert pushes size past maxSize, it evicts the least
 * recently used tile and calls recycle on it.
 */
package com.miberen.mapapp

internal class LruTileMap(private val maxSize: Int) :
    LinkedHashMap<String, BitmapTile>(maxSize, 1f, true) {

    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BitmapTile>): Boolean {
        return (size > maxSize).apply {
            if (this) {
                eldest.value?.recycle()
            }
        }
    }

}
