package com.miberen.mapapp

import geo2.RouteInfo

/**Inserts the pending route or updates the existing one, then clears the pending state.
 *Returns the saved id (-1 if nothing was pending) and the route's item id.
 */
internal fun savePendingRoute(
    activity: MapActivity,
    routeInfo: RouteInfo
): Pair<Long, Long> {
    val holder = SelectionHolder
    val result = holder.currentSelection
    // With no pending result nothing is saved, and the id is -1.
    val resultId = if (result != null) {
        // An id of -1 marks a route that has not been stored yet, so it is inserted.
        if (routeInfo.id != -1L) {
            activity.getRouteStoreOf()
                .updateRoute(routeInfo, result.routeSettlePoints)
        } else {
            routeInfo.maneuverCount = holder.activeIndex
            result.routeInfo = routeInfo
            activity.getRouteStoreOf().insertFullRoute(result)
        }
    } else {
        -1L
    }
    // Cleared in every case, including when nothing was saved.
    holder.currentSelection = null
    holder.activeIndex = 0
    return Pair(resultId, routeInfo.id)
}
