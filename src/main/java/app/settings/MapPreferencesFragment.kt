package app.settings

import android.os.Bundle
import com.miberen.mapapp.StyleIds

/**
 * Portal for map-related settings.
 */

class MapPreferencesFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML is loaded first, so updateSummaries can see every preference in it.
        addPreferencesFromResource(StyleIds.mapPrefs)
        updateSummaries(preferenceScreen)
    }
}
