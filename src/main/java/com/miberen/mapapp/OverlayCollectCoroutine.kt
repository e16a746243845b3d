package com.miberen.mapapp

import geo2.BoundingBox
import geo2.NamedLocation
import app.overlay.WaypointLabelOverlay

/**
 * Puts the given and the pinned waypoints on the overlay and works out where to center the map on them
 */
internal fun overlayCollectCoroutine(
    activity: MapActivity,
    collectNamedLocations: ArrayList<NamedLocation>
): MapActivity.CenterZoom? {
    val pinned = activity.getWaypointManager().findPinned()
    // The overlay may be missing or absent; then nothing is shown, but the center is still
    // computed.
    val lledOverlay =
        activity.getTrackStatus()?.getOverlay(2) as WaypointLabelOverlay?
    lledOverlay?.setWaypoints(collectNamedLocations)
    // hand over the pinned waypoints as extra overlay items
    if (pinned.isNotEmpty()) {
        // Added after setWaypoints, so the pinned ones are appended rather than replaced.
        lledOverlay?.addWaypoints(pinned)
    }
    var result: MapActivity.CenterZoom? = null
    // An empty list yields null, so the caller leaves the map where it is.
    if (collectNamedLocations.size == 1) {

        result = collectNamedLocations[0].apply { sourceType }.let { nl ->
            MapActivity.CenterZoom(nl.point, nl.sourceType)
        }
    } else if (collectNamedLocations.size > 1) {
        // Two or more points need a box so that all of them fit in view.
        val bounds = BoundingBox.fromPoints(collectNamedLocations)
        result = bounds.let { activity.computeCenterZoom(it, -1) }
    }
    return result
}
