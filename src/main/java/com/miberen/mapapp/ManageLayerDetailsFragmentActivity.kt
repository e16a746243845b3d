/*
 * Hosts MapLayerSettingsFragment as the screen's whole content, passing it the launching intent's
 * extras unchanged.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * Activity showing the settings of one layer (its "layerId" extra) in a [MapLayerSettingsFragment].
 */
class ManageLayerDetailsFragmentActivity : BaseActivity3() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation, the fragment manager restores the fragment, so it is only added once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                val frgmt = MapLayerSettingsFragment().apply {
                    // All extras go on, not only layerId; with no extras the arguments are null.
                    arguments = intent.extras
                }
                replace(android.R.id.content, frgmt)
                commit()
            }
        }
    }
}
