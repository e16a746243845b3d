package com.miberen.mapapp

import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import com.miberen.mapapp.MapPreviewFragment as CacheCoverageFragment

/**
 * Activity hosting a CacheCoverageFragment.
 *
 * The "_id" extra and, if present, the "type" extra are passed on to the fragment.
 */
@StabilityInferred(parameters = 0)
class CacheCoverageFragmentActivity : BaseMapActivity(), TileMapPreviewFragment.ZoomListener {
    private lateinit var frg: CacheCoverageFragment

    override fun onZoomChanged(zoom: Int) {
        frg.onZoomChanged(zoom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation, the fragment manager restores the fragment, so it is found by the
        // "frg" tag instead of being created again. Both tags must match.
        if (savedInstanceState == null) {
            // create the fragment and pass the intent extras on
            frg = CacheCoverageFragment()
            frg.arguments = Bundle().apply {
                // -1 is passed when the intent has no "_id" extra.
                putLong("_id", intent.getLongExtra("_id", -1))
                if (intent.hasExtra("type")) {
                    putString("type", intent.getStringExtra("type"))
                }
            }

            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, frg, "frg")
                    .commit()
        } else {
            frg = supportFragmentManager.findFragmentByTag("frg") as CacheCoverageFragment
        }
    }

    companion object {
        const val STABLE = 8
    }
}
