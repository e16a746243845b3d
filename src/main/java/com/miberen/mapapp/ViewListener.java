/*
 * Callback told when the map view changes, with the loader's status code and the related tile
 * cache entry.
 */
package com.miberen.mapapp;

public interface ViewListener {

    /**
     * Executed when the map view changes.
     *
     * @param status         The tile's load status reported by the loader.
     * @param tileCacheEntry The tile cache entry for the view.
     */
    void onViewChanged(int status, TileCacheEntry tileCacheEntry);
}
