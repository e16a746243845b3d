/*
 * Builds the marker settings screen: it reads the map markers from the app's store, then removes
 * the text size list when present and refreshes summaries of what remains.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.Logger
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StyleIds
import markers.MarkerTypes

class MarkerPrefsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.markerPrefs)

        // Any exception from the store lookup, including the one thrown when the fragment has no
        // activity, is logged and screen setup carries on.
        try {
            val act = activity
            val asp = MapAppSpecificsProvider.getSpecifics(act)
            val dbStore = asp.getStore(act!!)
            val markers = dbStore.getMarkers(MarkerTypes.MarkerType.MapMarker)
            if (!markers.isNullOrEmpty()) {
                for (marker in markers) {
                    // an existing map marker ends this block; the exception is logged below
                    throw NullPointerException()
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        val pref = findPreference<ListPreference>("mrkr.textsize")
        pref?.let {
            preferenceScreen.removePreference(pref)
        }

        updateSummaries(preferenceScreen)
    }
}
