package com.miberen.mapapp

/**
 * Cache implementation for bitmaps. Simple map based in memory cache.
 */
class BitmapCache(cacheSize: Int) : KeyedStore {

    /**
     * Capacity is twice cacheSize. For example, 50 gives room for 100 entries.
     */
    private val cache = LruTileMap(cacheSize * 2)

    override fun put(aUrl: String, bmp: BitmapTile) {
        synchronized(cache) {
            cache[aUrl] = bmp
        }
    }

    operator fun get(tileHash: String): BitmapTile? {
        synchronized(cache) {
            return cache[tileHash]
        }
    }

    /**
     * Bitmaps are recycled before clearing, so a tile still held elsewhere becomes unusable.
     */
    override fun clear() {
        synchronized(cache) {
            cache.values.forEach {
                it.recycle() // explicitly recycle the bitmap
            }
            cache.clear()
            // This only asks for a collection and does not force one.
            System.gc() // hopefully the GC collects all of the recycled bitmaps soon ...
        }
    }
}
