/*
 * Shows the MBTiles layer fragment filling android.R.id.content, with the launching intent's
 * extras as its arguments. onCreate then calls checkLicense with 2048. If that returns true, it
 * locks the screen orientation and sets permissionGranted, which onDestroy reads to unlock. If it
 * returns false, it shows a toast and finishes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import app.geo.ScreenUtils
import app.mapcache.ui.MBTilesInfoFragment as AddMBTilesLayerFragment
import com.miberen.mapapp.BaseActivity3
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StringRes

/**
 * Activity that hosts the [AddMBTilesLayerFragment].
 */
class AddMBTilesLayerFragmentActivity : BaseActivity3() {

    private lateinit var layerFragment: AddMBTilesLayerFragment
    /**
     * Set only after orientation was locked, so onDestroy unlocks only what onCreate locked; it
     * stays false when the check fails.
     */
    private var permissionGranted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragment: AddMBTilesLayerFragment
        if (savedInstanceState == null) {
            fragment = AddMBTilesLayerFragment()
            fragment.arguments = intent.extras

            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, FRAG_TAG)
                    .commit()
        } else {
            // The fragment manager has already restored the fragment, so it is looked up by
            // FRAG_TAG rather than added again; the cast throws if no fragment has that tag.
            fragment = supportFragmentManager.findFragmentByTag(FRAG_TAG) as AddMBTilesLayerFragment
        }
        layerFragment = fragment

        val adManager = MapAppSpecificsProvider.getSpecifics(this)
        if (adManager.getBillingComponent(application).checkLicense(this, 2048)) {
            ScreenUtils.setOrientationLocked(this, true)
            permissionGranted = true
        } else {
            Toast.makeText(this, StringRes.licenseCheckFailed, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        if (permissionGranted) {
            ScreenUtils.setOrientationLocked(this, false)
        }
        super.onDestroy()
    }

    companion object {
        private const val FRAG_TAG = "frag"
    }
}
