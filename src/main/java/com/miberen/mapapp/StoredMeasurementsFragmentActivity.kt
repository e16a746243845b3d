package com.miberen.mapapp

import android.os.Bundle

/**
 * Screen listing the stored measurements: hosts a [StoredMeasurementsFragment].
 */
class StoredMeasurementsFragmentActivity : BaseActivity3() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the list by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, StoredMeasurementsFragment(), "stored_measurements")
                .commit()
        }
    }
}
