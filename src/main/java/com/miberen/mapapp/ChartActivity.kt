/*
 * Builds a TrackWalkFragment's arguments from the launching intent and adds the fragment as the
 * whole content view, with no layout of its own.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * Screen with the charts of a track (extra "item_type" 1) or of one of its segments (2, extra "segment"),
 * given by "item_id": a [TrackWalkFragment] for that track or segment.
 */
class ChartActivity : BaseActivity3() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation; after recreation the fragment manager brings the fragment
        // back, so adding it again would show two.
        if (savedInstanceState == null) {
            val args = Bundle()
            args.putLong("trackId", intent.getLongExtra("item_id", -1L))
            if (intent.getIntExtra("item_type", 1) == 2) args.putInt("track.segment", intent.getIntExtra("segment", -1))
            val f = TrackWalkFragment()
            f.arguments = args
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }
}
