/*
 * Base for overlays that show the device position; subclasses take location updates with an
 * optional orientation, plus bearing and zoom changes. The tracking and active flags both start
 * true, and the application context is kept rather than the passed one.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.overlay.MapOverlay2
import geo2.Orientation

/**
 * The base class for displaying a device's location on the map.
 */
abstract class LocationOverlay protected constructor(ctx: Context) : MapOverlay2() {

    var tracking: Boolean = true
    protected var active: Boolean = true
    protected val appContext = ctx.applicationContext

    abstract fun updateLocation(location: Location, orientation: Orientation?, animate: Boolean)

    abstract fun setBearing(bearing: Float)

    abstract fun setZoom(zoom: Int)
}
