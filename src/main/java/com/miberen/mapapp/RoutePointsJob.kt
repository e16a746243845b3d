package com.miberen.mapapp

import geo2.BoundingBox
import geo2.RouteInfo

class RoutePointsJob(
    private val fragment: RouteDetailFragment,
    private val routeId: Long,
    private val route: RouteInfo,
) {

    /**
     * Load the route points.
     * @return the bounding box for the route points, or empty bounding box if no points were loaded.
     */
    suspend fun run(): BoundingBox {
        // Assigns directly into the fragment. The caller reads these fields after the job returns.
        fragment.routePoints = fragment.routeMan.getRoutePoints(routeId)

        // Only tracked routes load recorded points, so userPoints stays null otherwise.
        if (route.avoidTolls) { // has contour points (RouteDatabase.queryRoutes)
            fragment.userPoints = fragment.routeMan.getContour(routeId)
        }

        // The box always comes from the route points, even when tracked points are shown.
        return fragment.routePoints?.let { BoundingBox.fromPointList(it) } ?: BoundingBox()
    }
}
