package com.miberen.mapapp.wizard

import android.os.Bundle
import app.dialog2.WmsServerDialog
import app.geo.ScreenUtils
import app.mapcache.ui.WmsWizardFragment as AddWMSLayerFragment2
import com.miberen.mapapp.BaseActivity3
import com.miberen.mapapp.MapAppSpecificsProvider

/**
 * Activity to add a WMS layer by hosting [AddWMSLayerFragment2].
 */
class AddWMSLayerFragmentActivity2 : BaseActivity3(),
        WmsServerDialog.ServerPickListener {

    private lateinit var layerFragment: AddWMSLayerFragment2
    private var permissionGranted = false

    override fun onServerPicked(url: String) {
        // Assumes layerFragment was already assigned in onCreate; a URL callback arriving earlier
        // would hit an uninitialized lateinit property.
        layerFragment.setWmsUrl(url)
    }

    // Goes back one page; the default handling applies only when there is no previous page.
    override fun onBackPressed() {
        if (!layerFragment.goToPreviousPage()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Need to check the savedInstanceState to avoid overlapping fragment being created on rotation.
        if (savedInstanceState == null) {
            layerFragment = AddWMSLayerFragment2()
            supportFragmentManager.beginTransaction().add(android.R.id.content, layerFragment, "fragWMS").commit()
        } else
            layerFragment = supportFragmentManager.findFragmentByTag("fragWMS") as AddWMSLayerFragment2

        val adManager = MapAppSpecificsProvider.getSpecifics(this)

        // The license check uses the value 8 here; when it fails the activity finishes with no
        // message and orientation stays unlocked.
        if (adManager.getBillingComponent(application).checkLicense(this, 8)) {
            ScreenUtils.setOrientationLocked(this, true)
            permissionGranted = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Set only after a passed license check, so onDestroy unlocks orientation only where
        // onCreate locked it.
        if (permissionGranted) {
            ScreenUtils.setOrientationLocked(this, false)
        }
        super.onDestroy()
    }

    companion object
}
