/*
 * Picks the elevation flipper's child from the outcome of a profile load. Child 1 is shown, and
 * the elevation axis is redrawn, when the profile has elevation data. Child 2 is shown on failure
 * or when the loaded profile has none.
 */
package com.miberen.mapapp

import geo2.ElevationProfile

internal class ElevationChartListener internal constructor(val trackWalkFragment: TrackWalkFragment) : ElevationProfile.ProfileLoadCallback {
    override fun onFailed() {
        trackWalkFragment.viewflipperElevProfile.displayedChild = 2
    }

    override fun onLoaded(elevationDataSet: ElevationProfile) {
        if (elevationDataSet.hasElevationData()) {
            trackWalkFragment.viewflipperElevProfile.displayedChild = 1
            trackWalkFragment.axisViewElevation.invalidate()
        } else {
            trackWalkFragment.viewflipperElevProfile.displayedChild = 2
        }
    }
}
