/*
 * Hosts a CacheInfoFragment that fills the content area and gets this activity's intent extras,
 * unchanged, as its arguments.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Activity showing the details of a cached map
 *
 */
@StabilityInferred(parameters = 0)
class CachedMapDetailsFragmentActivity : BaseMapActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped after recreation, so the restored fragment is kept and not replaced by a new
        // one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                val frgmt = CacheInfoFragment().apply {
                    arguments = intent.extras
                }
                replace(android.R.id.content, frgmt)
                commit()
            }
        }
    }
}
