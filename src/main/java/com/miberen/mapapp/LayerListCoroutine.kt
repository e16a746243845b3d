/*
 * Returns the waypoint manager's pinned waypoints for the activity.
 */
package com.miberen.mapapp

import geo2.NamedLocation

/** loads the pinned waypoints */
internal fun loadPinnedWaypoints(activity: MapActivity): List<NamedLocation> {
    return activity.getWaypointManager().findPinned()
}
