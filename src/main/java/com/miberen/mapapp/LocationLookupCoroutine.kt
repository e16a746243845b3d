/*
 * Names a waypoint from a reverse-geocoding lookup of its coordinates, with the road as the main
 * label and the area name as the second label.
 */
package com.miberen.mapapp

import app.bulkdownload.WaypointStore
import geo2.NamedLocation
import geo.search.NominatimReverseGeocoder
import org.json.JSONException
import org.json.JSONObject
import app.geo.AppFiles
import app.geo.Logger

/**
 * Reverse-geocodes the waypoint's location into its labels; a waypoint that is still
 * unnamed afterwards gets the next free name.
 */
internal fun locationLookupCoroutine(
    activity: MapActivity,
    waypoint: NamedLocation,
    waypointStore: WaypointStore
) {
    val rdgc = NominatimReverseGeocoder(activity)
    val url = rdgc.buildReverseUrlDefault(waypoint.location.latitude, waypoint.location.longitude)
    try {
        val jsonStr = AppFiles().fetch(url).result
        if (jsonStr != null) {
            val json = JSONObject(jsonStr)
            // The main label is replaced only when a road is found, so an existing label is kept
            // otherwise.
            rdgc.getRoad(json)?.let { road ->
                waypoint.label = road
            }
            waypoint.label2 = rdgc.getAreaName(json)
        }
    } catch (jse: JSONException) {
        Logger.logException(jse)
    }

    // Also reached when the fetch gave no result or the JSON failed to parse.
    if (waypoint.label.isBlank()) {
        waypoint.label = waypointStore.nextUniqueName("")
    }
}
