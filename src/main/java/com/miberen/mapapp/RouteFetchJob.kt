/*
 * Looks up one route by id in the fragment's route database.
 */
package com.miberen.mapapp

import geo2.RouteInfo

class RouteFetchJob(private val fragment: RouteDetailFragment, private val routeId: Long) {

    suspend fun run(): RouteInfo? {
        return fragment.routeMan.getRoute(routeId)
    }
}
