/*
 * Splits search results into waypoints and other hits, hands each group to its own overlay, and
 * works out where the map should move next.
 */
package com.miberen.mapapp

import com.miberen.mapapp.MapActivity.CenterZoom
import app.overlay.SearchResultsOverlay
import app.overlay.WaypointLabelOverlay
import geo.search.SearchResult
import geo2.BoundingBox
import kotlin.jvm.internal.Ref

/**
 * Split results up between waypoints and other things.
 */
suspend fun List<SearchResult>.markerSplitTask(
    mapActivity: MapActivity,
    selectedLoc: Ref.ObjectRef<SearchResult?>,
): CenterZoom? {
    // entries of type 1 are looked up as waypoints
    val pair = partition { searchResult ->
        searchResult.getType() == 1
    }

    val waypoints = pair.first
    val nonWaypoints = pair.second

    // Waypoints that the manager cannot resolve are dropped by mapNotNull, and nothing is shown if
    // the overlay is absent.
    if (waypoints.isNotEmpty()) {
        val wps2display = waypoints.mapNotNull { searchResult ->
            MapActivity.getWaypointManager(mapActivity).getWaypoint(searchResult.getItemId())
        }

        val wpLabels = mapActivity.getTrackStatus()?.getOverlay(2) as WaypointLabelOverlay?

        wpLabels?.setWaypoints(wps2display)
    }
    if (nonWaypoints.isNotEmpty()) {
        val resultsOverlay =
            mapActivity.getTrackStatus()?.getOverlay(28) as SearchResultsOverlay?

        resultsOverlay?.setResults(nonWaypoints)
    }

    // The new map position counts all results, not one group: one result is centered at zoom 16
    // and stored as the selected location, two or more are fitted by their bounding box, and an
    // empty list returns null.
    var newMapState: CenterZoom? = null
    if (size == 1) {
        last().apply {
            selectedLoc.element = this
            newMapState = CenterZoom(this, 16)
        }
    } else if (size > 1) {
        newMapState = mapActivity.computeCenterZoom(BoundingBox.fromList(this), -1)
    }
    return newMapState
}
