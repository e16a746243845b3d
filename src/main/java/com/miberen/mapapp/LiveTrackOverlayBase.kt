/*
 * Fixes the line style setters that a recorded-track overlay must supply, and turns off the
 * bearing and zoom handling it inherits from LocationOverlay.
 */
package com.miberen.mapapp

import android.content.Context

/** The base of the overlays that draw the track being recorded, with its line style. */
abstract class LiveTrackOverlayBase(ctx: Context) : LocationOverlay(ctx) {

    abstract fun setLineColor(color: Int)

    abstract fun setLineWidth(width: Float)

    /** Whether the icon marking the track is drawn. */
    protected var startIconShown = true

    /**
     * Only stores the flag, which starts true; nothing here redraws.
     */
    fun setShowStartIcon(show: Boolean) {
        startIconShown = show
    }

    /** A recorded track is drawn the same whatever the bearing. */
    override fun setBearing(bearing: Float) {}

    /** The track is drawn for the zoom the map view gives at each draw. */
    override fun setZoom(zoom: Int) {}
}
