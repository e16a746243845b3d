/*
 * Builds a time interpolator over the track points and seeds it at index 0 with the fragment's
 * current stats. When the track info is visible, it turns on elevation, speed and acceleration
 * sources and their axis markers according to the info flags. It then stores the session on the
 * fragment, adds a labelled map marker and shows the stats message.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.ElevationTrackInterpolator
import app.geo.TimeTrackInterpolator
import geo2.TrackInfo
import geo2.TrackPoint

internal class ProfileAxisUpdater(
private val fragment: TrackWalkFragment,
private val points: ArrayList<TrackPoint>,
private val context: Context,
private val info: TrackInfo,
) {


    fun update() {
        // Each flag check runs inside apply, so the session is fully configured before it is
        // handed to the fragment.
        val sess = TimeTrackInterpolator(points).apply {
            interpolateAt(0, fragment.currentStats)
            if (info.isVisible) {
                fragment.elevationProfile?.also { ep ->
                    setElevationSource(ElevationTrackInterpolator.DataSetElevationInterpolator(ep))
                    // Markers are created once and then only made visible again, so repeated
                    // update calls do not stack duplicate markers.
                    if (fragment.elevationSeries == null) {
                        fragment.elevationSeries = fragment.axisViewElevation.addProfileMarker(
                            context,
                            value = 0f,
                            refValue = fragment.currentStats.scale.toFloat()
                        )
                    } else fragment.elevationSeries?.visible = true
                }
                // Speed is enabled when the track is hidden from the map, locked or archived.
                if (!info.isShowOnMap || info.isLocked || info.isArchived) {
                    setSpeedEnabled(true)
                    if (fragment.speedSeries == null) {
                        fragment.speedSeries = fragment.axisViewSpeed.addMarker(
                            context,
                            value = 0f,
                            refValue = fragment.currentStats.tilt.toFloat()
                        )
                    } else fragment.speedSeries?.visible = true
                }
                // Acceleration needs only the hidden-from-map flag, so whenever it is enabled,
                // speed is enabled too.
                if (!info.isShowOnMap) {
                    setAccelerationEnabled(true)
                    if (fragment.accSeries == null) {
                        fragment.accSeries = fragment.axisViewAcc.addMarker(
                            context,
                            value = 0f,
                            refValue = fragment.currentStats.center
                        )
                    } else fragment.accSeries?.visible = true
                }
            }
        }
        fragment.walkSession = sess

        fragment.walkMarker = fragment.mapFrag.addMarkerForPoint(
            context,
            fragment.currentStats.zoom
        ).apply {
            isLabelEnabled = true
        }

        fragment.showStatsMessage(fragment.currentStats, fragment.dateUtils.formatTime(fragment.currentStats.lastUpdate))
    }

}
