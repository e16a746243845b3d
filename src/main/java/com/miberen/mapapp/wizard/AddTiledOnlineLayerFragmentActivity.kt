/*
 * Shows the tiled online layer fragment and saves its layer when onActionConfirmed runs. If
 * saveLayer returns true, the activity finishes; if it returns false, a toast appears and the form
 * stays open. onCreate attaches or recovers the fragment, then calls checkLicense with 1. It locks
 * orientation when that returns true and otherwise finishes without a message. orientationLocked
 * passes that outcome on to onDestroy.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import app.geo.ScreenUtils
import app.mapcache.ui.OnlineLayerFragment as AddTiledOnlineLayerFragment
import res.Strings
import com.miberen.mapapp.ExitConfirmActivity
import com.miberen.mapapp.MapAppSpecificsProvider

class AddTiledOnlineLayerFragmentActivity : ExitConfirmActivity() {

    private lateinit var layerFragment: AddTiledOnlineLayerFragment
    /**
     * Records that onCreate locked orientation, so onDestroy unlocks only in that case.
     */
    private var orientationLocked = false

    /**
     * Calls [AddTiledOnlineLayerFragment.saveLayer] and finishes this activity if that
     * returns `true`.
     */
    override fun onActionConfirmed() {
        if (layerFragment.saveLayer()) {
            finish()
        } else {
            Toast.makeText(this, Strings.saveLayerFailed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Need to check the savedInstanceState to avoid overlapping fragment being created on rotation.
        if (savedInstanceState == null) {
            layerFragment = AddTiledOnlineLayerFragment()
            supportFragmentManager.beginTransaction().add(android.R.id.content, layerFragment).commit()
        } else
            layerFragment = supportFragmentManager.findFragmentById(android.R.id.content) as AddTiledOnlineLayerFragment

        val adManager = MapAppSpecificsProvider.getSpecifics(this)
        if (adManager.getBillingComponent(application).checkLicense(this, 1)) {
            ScreenUtils.setOrientationLocked(this, true)
            orientationLocked = true
        } else {
            // Unlike a failed save, this shows no toast; the activity just closes.
            finish()
        }
    }

    override fun onDestroy() {
        if (orientationLocked) {
            ScreenUtils.setOrientationLocked(this, false)
        }
        super.onDestroy()
    }
}
