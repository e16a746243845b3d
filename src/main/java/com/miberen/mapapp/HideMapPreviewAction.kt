/*
 * A Function0 callback that hides the map fragment's status text view, using View.GONE so it takes
 * no layout space.
 */
package com.miberen.mapapp

import android.view.View

internal class HideMapPreviewAction internal constructor(val trackWalkFragment: TrackWalkFragment) : Function0<Unit> {
    override fun invoke() {
        trackWalkFragment.mapFrag.getStatusTextView().visibility = View.GONE
    }
}
