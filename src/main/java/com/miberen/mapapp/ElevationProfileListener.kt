/*
 * Handles elevation profile load results for the fragment. Failure shows flipper child 2, and
 * success passes the profile to showElevationStats and then redraws the elevation axis view.
 */
package com.miberen.mapapp

import geo2.ElevationProfile

internal class ElevationProfileListener internal constructor(val trackWalkFragment: TrackWalkFragment) : ElevationProfile.ProfileLoadCallback {
    override fun onFailed() {
        trackWalkFragment.viewflipperElevProfile.displayedChild = 2
    }

    override fun onLoaded(elevationDataSet: ElevationProfile) {
        trackWalkFragment.showElevationStats(elevationDataSet)
        trackWalkFragment.axisViewElevation.invalidate()
    }
}
