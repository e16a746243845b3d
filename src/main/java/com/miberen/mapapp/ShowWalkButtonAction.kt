/*
 * A Function0 callback that brings back the map fragment's overlay views and makes the walk
 * collapse/expand button visible again.
 */
package com.miberen.mapapp

import android.view.View

internal class ShowWalkButtonAction internal constructor(val trackWalkFragment: TrackWalkFragment) : Function0<Unit> {
    override fun invoke() {
        trackWalkFragment.mapFrag.showOverlayViews()
        trackWalkFragment.btCollapseExpandWalk.visibility = View.VISIBLE
    }
}
