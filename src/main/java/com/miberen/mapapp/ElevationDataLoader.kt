/*
 * Hands loading of the elevation profile for the given TrackInfo to the fragment's
 * loadElevationProfile and returns whatever that call returns.
 */
package com.miberen.mapapp

import geo2.TrackInfo

internal class ElevationDataLoader internal constructor(private val trackWalkFragment: TrackWalkFragment,
                                                        private val info: TrackInfo) {
    internal fun load() = trackWalkFragment.loadElevationProfile(info)
}
