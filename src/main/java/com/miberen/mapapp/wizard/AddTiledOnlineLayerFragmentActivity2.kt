/*
 * Shows a paged layer-selection fragment and sends two kinds of input to it: list choices from
 * ListChoiceListener and back presses, which step back one page. onCreate attaches the fragment
 * under the tag "fragATOL" or recovers it by that tag after recreation. It then calls checkLicense
 * with 1, locking orientation on success and finishing otherwise. permissionGranted tells
 * onDestroy whether to unlock.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import app.dialog2.ListChoiceDialogFragment
import app.geo.ScreenUtils
import app.mapcache.ui.LayerSelectFragment as AddTiledOnlineLayerFragment2
import app.mapcache.ui.CustomTileSourceFragment
import com.miberen.mapapp.BaseActivity3
import com.miberen.mapapp.MapAppSpecificsProvider

/**
 * Activity to add an online layer by hosting [AddTiledOnlineLayerFragment2].
 */
class AddTiledOnlineLayerFragmentActivity2 : BaseActivity3(),
        ListChoiceDialogFragment.ListChoiceListener {

    private lateinit var layerFragment: AddTiledOnlineLayerFragment2
    /**
     * True only after onCreate locked orientation, so onDestroy skips unlocking when the check
     * failed.
     */
    private var permissionGranted = false

    override fun onChoiceSelected(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 is handled; choices with any other request code are dropped.
        if (requestCode == 1) {
            // The choice reaches selectLayer only when the current page exists and is a
            // CustomTileSourceFragment. A null page or any other page type ignores it.
            layerFragment.getCurrentPageFragment()?.let {
                if (it is CustomTileSourceFragment) {
                    it.selectLayer(resultCode)
                }
            }
        }
    }

    // Goes back one page; the default handling applies only when there is no previous page.
    override fun onBackPressed() {
        if (!layerFragment.goToPreviousPage()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With SOFT_INPUT_ADJUST_PAN, the window pans to keep the focused input visible when the
        // soft keyboard opens, instead of being resized.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        super.onCreate(savedInstanceState)

        // Need to check the savedInstanceState to avoid overlapping fragment being created on rotation.
        if (savedInstanceState == null) {
            layerFragment = AddTiledOnlineLayerFragment2()
            supportFragmentManager.beginTransaction().add(android.R.id.content, layerFragment, "fragATOL").commit()
        } else
            layerFragment = supportFragmentManager.findFragmentByTag("fragATOL") as AddTiledOnlineLayerFragment2

        val adManager = MapAppSpecificsProvider.getSpecifics(this)
        if (adManager.getBillingComponent(application).checkLicense(this, 1)) {
            ScreenUtils.setOrientationLocked(this, true)
            permissionGranted = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (permissionGranted) {
            ScreenUtils.setOrientationLocked(this, false)
        }
        super.onDestroy()
    }

    companion object
}
