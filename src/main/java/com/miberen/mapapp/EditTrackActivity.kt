/*
 * Hosts the track edit dialog as a whole screen: onCreate shows the dialog once, and a fragment
 * lifecycle listener finishes the activity when that dialog is destroyed.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialog2.TrackEditDialogFragment
import app.geo.DialogHelper

/** Screen editing the track given by the "trackId" extra: it shows [TrackEditDialogFragment] and closes with it. */
class EditTrackActivity : BaseActivity3() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen ends with the dialog, unless the dialog only goes away for a configuration change.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Registered non-recursively, so only fragments of this manager itself arrive here,
            // not their children.
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is TrackEditDialogFragment && !isChangingConfigurations) finish()
            }
        }, false)

        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            val dlg = TrackEditDialogFragment()
            // The "trackId" extra becomes the dialog's "track_id" argument; a missing extra gives
            // -1.
            dlg.arguments = Bundle().apply { putLong("track_id", intent.getLongExtra("trackId", -1L)) }
            DialogHelper.showDialogIfAlive(this, dlg)
        }
    }
}
