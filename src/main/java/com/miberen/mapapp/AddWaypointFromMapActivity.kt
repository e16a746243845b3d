/*
 * Opens the waypoint editor dialog for the location passed in the starting intent, and closes the
 * activity once that dialog is destroyed. The dialog is created only on first start, because after
 * a rotation the fragment manager restores it, and the lifecycle callback tells a real dismissal
 * from a configuration change.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialog2.EditWaypointDialog
import app.geo.DialogHelper
import geo2.NamedLocation

/**
 * Shows the waypoint dialog for a point taken from the map (extra "wp"), so it is checked and stored there; the
 * screen closes with the dialog.
 */
class AddWaypointFromMapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                // A dialog torn down only for a configuration change comes back, so the screen
                // stays open then.
                if (f is EditWaypointDialog && !isChangingConfigurations) finish()
            }
        }, false)

        if (savedInstanceState == null) {
            val wp: NamedLocation? = intent.getParcelableExtra("wp")
            // Without a location there is nothing to edit, so the screen closes at once.
            if (wp == null) {
                finish()
                return
            }
            val dlg = EditWaypointDialog()
            dlg.arguments = Bundle().apply {
                putBoolean("show_folders", true)
                putParcelable("wp_parc", wp)
            }
            DialogHelper.showDialogIfAlive(this, dlg)
        }
    }
}
