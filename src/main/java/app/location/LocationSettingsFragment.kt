/*
 * Loads the location provider preferences resource, then passes the resulting screen to the
 * inherited updateSummaries.
 */
package app.location

import android.os.Bundle
import app.settings.BasePrefsFragment

/**
 * Preference screen for the location settings.
 */
class LocationSettingsFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(com.miberen.mapapp.StyleIds.locationProviderPrefs)
        updateSummaries(preferenceScreen)
    }
}
