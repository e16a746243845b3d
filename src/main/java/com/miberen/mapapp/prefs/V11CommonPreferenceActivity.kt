/*
 * Hosts a DisplayPrefsFragment, and after the base class handles an activity result, passes the
 * same request code, result code and data on to the overlay obtained from the app specifics.
 */
package com.miberen.mapapp.prefs

import android.content.Intent
import app.settings.DisplayPrefsFragment
import com.miberen.mapapp.MapAppSpecificsProvider

class V11CommonPreferenceActivity : PreferenceHostActivity(
    DisplayPrefsFragment()
) {

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        val specifics = MapAppSpecificsProvider.getSpecifics(this)
        specifics.getOverlay(application)
            .onActivityResult(requestCode, resultCode, data)
    }
}
