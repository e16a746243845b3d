/*
 * Inflates the map settings screen and shows each list preference's current choice as its summary.
 */
package app.settings

import android.os.Bundle
import com.miberen.mapapp.StyleIds

class MapPrefsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.mapPrefs)

        updateSummaries(preferenceScreen)
    }
}
