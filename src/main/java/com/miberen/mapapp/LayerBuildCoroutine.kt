package com.miberen.mapapp

import android.location.Location
import geo.search.SearchResult
import app.search.OsmSearchProvider

/**
 * Searches for the query within the visible part of the map, near the given location.
 */
internal fun searchVisibleArea(
    activity: MapActivity,
    query: String,
    mapActivity: MapActivity,
    lastTrackLocation: Location?
): List<SearchResult>? {
    // The search is limited to the currently visible map area.
    val searchProvider = OsmSearchProvider()
    return searchProvider.search(
        activity, query, mapActivity.getMapView().getVisibleBoundingBox(), lastTrackLocation
    )
}
