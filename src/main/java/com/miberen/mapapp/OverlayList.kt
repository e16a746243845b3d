package com.miberen.mapapp

import java.util.ArrayList

/**
 * Holds a list of animations that get ticked with the current time
 * and can be attached to a map view.
 */
class OverlayList {

    private val overlays: ArrayList<MapAnimation<*>> = ArrayList()

    /**
     * Overlays are ticked in list order, all with the same timestamp.
     */
    fun dispatchTick(currentTime: Long) {
        for (overlay in overlays) {
            overlay.tick(currentTime)
        }
    }

    /**
     * This returns the backing list, so adding to it changes what gets ticked and attached.
     */
    val items: ArrayList<MapAnimation<*>> get() {
        return overlays
    }

    fun attachMapView(mapView: ScreenTileMapSurfaceView) {
        for (overlay in overlays) {
            overlay.attachMapView(mapView)
        }
    }

}
