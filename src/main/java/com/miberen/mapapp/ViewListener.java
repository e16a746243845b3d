package com.miberen.mapapp;

public interface ViewListener {

    /**
     * Executed when the map view changes.
     *
     * @param viewIdx        The index of the map view.
     * @param tileCacheEntry The tile cache entry for the view.
     */
    void onViewChanged(int viewIdx, TileCacheEntry tileCacheEntry);
}
