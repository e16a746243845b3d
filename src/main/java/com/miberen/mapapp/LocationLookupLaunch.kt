package com.miberen.mapapp

import app.bulkdownload.WaypointStore
import geo2.NamedLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fills in the waypoint's labels off the main thread, then hands the waypoint on to the activity
 */
internal suspend fun locationLookupLaunch(
    activity: MapActivity,
    waypoint: NamedLocation,
    waypointStore: WaypointStore
) {
    // The lookup blocks on the network, hence the IO dispatcher.
    withContext(Dispatchers.IO) {
        locationLookupCoroutine(activity, waypoint, waypointStore)
    }
    // Runs back on the caller's context, after the labels are filled in.
    activity.storeWaypoint(waypointStore, waypoint)
}
