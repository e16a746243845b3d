package com.miberen.mapapp

import java.util.ArrayList

/**
 * Holds a list of animations that get ticked with the current time
 * and can be attached to a map view.
 */
class OverlayList {

    private val animations: ArrayList<MapAnimation<*>> = ArrayList()

    /**
     * Animations are ticked in list order, all with the same timestamp.
     */
    fun dispatchTick(currentTime: Long) {
        for (animation in animations) {
            animation.tick(currentTime)
        }
    }

    /**
     * This returns the backing list, so adding to it changes what gets ticked and attached.
     */
    val items: ArrayList<MapAnimation<*>> get() {
        return animations
    }

    fun attachMapView(mapView: ScreenTileMapSurfaceView) {
        for (animation in animations) {
            animation.attachMapView(mapView)
        }
    }

}
