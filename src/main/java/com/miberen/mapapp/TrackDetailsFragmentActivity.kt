/*
 * Opens the track details screen by placing a TrackWalkFragment in the activity's content view and
 * handing it this activity's intent extras as its arguments, so the fragment itself reads the
 * track id and segment.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * Screen showing the details of one stored track (extra "trackId", optional "track.segment") in a [TrackWalkFragment].
 */
class TrackDetailsFragmentActivity : BaseActivity3() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            val f = TrackWalkFragment()
            // The fragment shares the extras Bundle, which is null when the intent carries none.
            f.arguments = intent?.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }
}
