package com.miberen.mapapp

/** loads the waypoints with the given ids */
internal fun loadWaypointsById(activity: MapActivity, waypointIds: LongArray) = run {
    // Ids that match no waypoint are left to the waypoint manager to handle.
    activity.getWaypointManager().loadWaypoints(waypointIds)
}
