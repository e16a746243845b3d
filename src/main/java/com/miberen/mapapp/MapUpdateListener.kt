/*
 * Only onItemsRemoved must be implemented; the added and changed notifications default to doing
 * nothing, and each call carries the item type and the affected ids.
 */
package com.miberen.mapapp

/**
 * Told when a store adds, removes or changes waypoints, tracks, routes or bulk downloads
 * ([OverlayListener] with the change callback).
 */
interface MapUpdateListener {

    enum class ItemType { WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD }

    fun onItemsAdded(type: ItemType, ids: LongArray) {}

    fun onItemsRemoved(type: ItemType, ids: LongArray)

    fun onItemsChanged(type: ItemType, ids: LongArray) {}
}
