/*
 * Moves the map centre along the geodesic from the start point to the end point. Distance and
 * initial bearing are computed once with Vincenty's formulas. Each frame before endTime scales
 * that distance by the interpolated fraction and sets the centre that far along the initial
 * bearing from the stored start.
 */
package com.miberen.mapapp

import geo2.GeoPoint
import app.geo.Geodesic

/**
 * Animated geopoint (i.e. map center).
 *
 * @param duration the duration of the animation.
 * @param startPoint the start point
 * @param endPoint the end point
 */
class MapCenterAnimation(
    duration: Long,
    startPoint: GeoPoint,
    endPoint: GeoPoint
) : MapAnimation<GeoPoint>(duration, startPoint, endPoint) {

    private val geodesic = Geodesic.VincentyGeodesic()

    private val startCopy = GeoPoint()

    private val currentCenter = GeoPoint()

    private val totalDistance: Double
    private var initialBearing: Double

    init {
        startCopy.copyFrom(startPoint)
        totalDistance = geodesic.distance(startPoint, endPoint)
        initialBearing = geodesic.inverse(startPoint, endPoint).initialBearing
    }

    override fun animateFrame(currentTime: Long) {
        val view = surfaceView ?: return

        if (currentTime < endTime) {
            // currentTime divided by duration is the fraction fed to the interpolator.
            val elapsedTime = currentTime.toFloat()
            val interpolatedTime = interpolator.getInterpolation(elapsedTime / duration)

            val distanceToTravel = totalDistance * interpolatedTime
            geodesic.destination(startCopy, distanceToTravel, initialBearing, currentCenter)
            view.setMapCenter(currentCenter)
        }
    }
}
