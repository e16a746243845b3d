package com.miberen.mapapp

import app.geo.Logger
import geo2.NamedLocation
import geo2.RouteResult

/**
 * Holds the current waypoint selection state.
 *
 */
object SelectionHolder {
    /**
     * Stays -1 until the first update sets it.
     */
    var lastUpdateTime = -1L
    var waypoints: ArrayList<NamedLocation>? = null
    var visibleWaypoints: ArrayList<NamedLocation>? = null
    var selectionTimestamp = -1L
    val pinnedWaypoints = HashSet<NamedLocation>()
    val unpinnedWaypoints = HashSet<NamedLocation>()
    var currentSelection: RouteResult? = null
    var activeIndex = 0

    /** Ids of the waypoints deleted from the lists (appended by the list screens); null until the first deletion. */
    var removedIds: ArrayList<Long>? = null

    /**
     * Keeps the waypoint in exactly one of the two sets, matching its current pin state. Call it
     * after the pin changes. Set membership relies on NamedLocation equality.
     */
    fun updatePinState(wp: NamedLocation) {
        if (wp.selected) {
            pinnedWaypoints.add(wp)
            unpinnedWaypoints.remove(wp)
        } else {
            pinnedWaypoints.remove(wp)
            unpinnedWaypoints.add(wp)
        }
        Logger.logMessage("new pinned   waypoints: ${pinnedWaypoints.size}")
        Logger.logMessage("new unpinned waypoints: ${unpinnedWaypoints.size}")
    }

}
