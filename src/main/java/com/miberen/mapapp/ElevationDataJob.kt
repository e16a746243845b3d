/*
 * Builds an elevation profile from the given points and sets its source to the route's
 * maneuverCount.
 */
package com.miberen.mapapp

import geo2.ElevationProfile
import geo2.GeoPoint
import geo2.RouteInfo

class ElevationDataJob(
    private val points: ArrayList<GeoPoint>,
    private val route: RouteInfo,
) {

    suspend fun run(): ElevationProfile {
        val eleData = ElevationProfile().fromGeoPoints(points)
        eleData.source = route.maneuverCount
        return eleData
    }
}
