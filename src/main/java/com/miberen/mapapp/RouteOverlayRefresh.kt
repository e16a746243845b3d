/*
 * Shows the route overlay and loads the tracks for the given ids into it.
 */
package com.miberen.mapapp

suspend fun MapActivity.routeOverlayRefresh(overlays: OverlayManager, ids: LongArray): Any? {
    val routeOverlay = overlays.getOverlay(10) as RouteOverlay
    routeOverlay.setVisible(true)
    return routeOverlay.loadRouteTracks(ids)
}
