/*
 * Holds one animation's endpoints and duration and runs it frame by frame. The map view is
 * attached first. Each tick then passes the elapsed milliseconds through applyFrame to
 * animateFrame, which a subclass overrides to set the value; the base animateFrame does nothing.
 */
package com.miberen.mapapp

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator

/**
 * One animation of a map view's value (zoom, center) from [fromValue] to [toValue] over [duration]
 * milliseconds. [OverlayList] attaches it to a map view and ticks it with the time since the
 * animation started.
 */
abstract class MapAnimation<T>(val duration: Long, val fromValue: T, val toValue: T) {

    var surfaceView: ScreenTileMapSurfaceView? = null

    val mapView: ScreenTileMapSurfaceView?
        get() = surfaceView

    /** Frames are given as the time since the start, so the animation ends at its duration. */
    val endTime: Long
        get() = duration

    val durationAsFloat: Float
        get() = duration.toFloat()

    val interpolator: Interpolator = AccelerateDecelerateInterpolator()

    fun attachMapView(mapView: ScreenTileMapSurfaceView) {
        surfaceView = mapView
    }

    /**
     * Delegates to applyFrame, so a subclass may override either applyFrame or animateFrame.
     */
    fun tick(currentTime: Long) {
        applyFrame(currentTime)
    }

    open fun applyFrame(elapsed: Long) {
        animateFrame(elapsed)
    }

    open fun animateFrame(currentTime: Long) {
    }
}
