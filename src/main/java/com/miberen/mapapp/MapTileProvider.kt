/*
 * Declares the tile source contract of the map view: fetching one tile, querying the load queue,
 * switching offline mode and releasing resources.
 */
package com.miberen.mapapp

import android.content.Context

/** Supplies the map view with tile bitmaps: from memory when cached, otherwise it starts loading them. */
interface MapTileProvider {

    fun setOffline(offline: Boolean)

    fun invalidateTiles(startTime: Long, endTime: Long, layerId: Int)

    fun pauseLoading()

    fun getTile(ctx: Context, tile: MapTile): BitmapTile?

    fun getTileQueue(): Collection<Any>?

    fun getTileCount(): Int

    fun isOffline(): Boolean

    fun setOfflineMode(offline: Boolean)

    fun release()
}
