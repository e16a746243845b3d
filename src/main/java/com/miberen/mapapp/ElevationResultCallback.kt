/*
 * Reacts to an elevation profile store result for the fragment's current trackId and segmentIndex.
 * On OK it fetches the stored profile, stores it on the fragment, shows flipper child 1 and gives
 * it to the elevation axis view. Any other status shows child 1 and the result's error message in
 * a long toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import app.bulkdownload.ElevationProfileStore

internal class ElevationResultCallback internal constructor(val elevationProfileStore: ElevationProfileStore,
                                                            val trackWalkFragment: TrackWalkFragment,
                                                            val context: Context) : ElevationProfileStore.ProfileCallback {
    override fun onResult(result: ElevationProfileStore.ElevationResult) {
        when (result.status) {
            ElevationProfileStore.ElevationResult.ResultStatus.OK -> {
                // When the store returns null for this track and segment, nothing changes, not
                // even the flipper child.
                elevationProfileStore.getProfile(trackWalkFragment.trackId, trackWalkFragment.segmentIndex)?.also {
                    trackWalkFragment.elevationProfile = it
                    trackWalkFragment.viewflipperElevProfile.displayedChild = 1
                    trackWalkFragment.axisViewElevation.setDataSet(it, ElevationProfileListener(trackWalkFragment))
                }
            }

            else -> {
                trackWalkFragment.viewflipperElevProfile.displayedChild = 1

                Toast.makeText(context, result.errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
