/*
 * Builds a track interpolator from walked or route points and positions walkData at distance zero;
 * returns null when there are no points.
 */
package com.miberen.mapapp

import app.geo.ElevationTrackInterpolator

class WalkSimulationJob(private val fragment: RouteDetailFragment) {

    suspend fun run(): ElevationTrackInterpolator? {
        val points = fragment.userPoints ?: fragment.routePoints ?: return null
        return ElevationTrackInterpolator(points).apply {
            this.interpolateAtDistance(0.0, fragment.walkData)
        }
    }
}
