/*
 * Loads the display preferences resource, then passes the built screen to the inherited
 * updateSummaries.
 */
package app.settings

import android.os.Bundle
import com.miberen.mapapp.StyleIds

/**
 * Manage the display settings.
 */
class DisplayPreferencesFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.displayPrefs)
        updateSummaries(preferenceScreen)
    }
}
