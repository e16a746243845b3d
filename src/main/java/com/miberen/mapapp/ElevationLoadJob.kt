/*
 * Fills in altitudes for the fragment's points, preferring walked points over route points. It
 * writes those points back to the route database and builds an elevation profile from them. It
 * returns null when there are no points, no context or any exception. An exception is also kept in
 * error, so the caller can tell a failure from empty input.
 */
package com.miberen.mapapp

import geo2.ElevationProfile
import geo2.GeoPoint
import app.geo.Logger

class ElevationLoadJob(private val fragment: RouteDetailFragment) {

    var error: Throwable? = null

    suspend fun run(): ElevationProfile? {
        var elevationData: ElevationProfile? = null
        try {
            // consider user walked points, if available
            var points = fragment.userPoints
            if (points.isNullOrEmpty()) {
                points = fragment.routePoints
            }
            if (points.isNullOrEmpty()) {
                return null
            }
            val ctx = fragment.context ?: return null
            // fill elevations
            MapWebApi.fillAltitudes(ctx, points)
            fragment.routeMan.updateRoutePoints(fragment.route, ArrayList<GeoPoint?>(points), 2)
            // calculate elevation data
            elevationData = ElevationProfile().fromGeoPoints(points)
        } catch (e: Exception) {
            error = e
            Logger.logException(e)
        }
        return elevationData
    }
}
