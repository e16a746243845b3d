/*
 * Shows the waypoint preferences and sets the size seek bar's summary to the waypoint size
 * formatted as a multiplier. The activity calls updateSizeSummary again each time the size key
 * changes.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import app.settings.BasePrefsFragment
import com.miberen.mapapp.StyleIds
import com.miberen.mapapp.PrefsHelper as TrackStylePrefs
import java.text.DecimalFormat

class V11MapWaypointsPreferenceFragment : BasePrefsFragment() {

    /**
     * Produces one decimal followed by "x": 1.5 becomes "1.5x", and 0.25 becomes "0.2x" under
     * DecimalFormat's default half-even rounding.
     */
    private val sizeFormat = DecimalFormat("#0.0x")

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.map_waypoints_prefs)
        updateSummaries(preferenceScreen)
        updateSizeSummary()
    }

    fun updateSizeSummary() {
        // Does nothing while the fragment has no context, for example before it is attached.
        context?.also { ctx ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val size = TrackStylePrefs.getWaypointSize(prefs)
            findPreference<SeekBarPreference>("wp.size_100")?.also {
                it.summary = sizeFormat.format(size)
            }
        }
    }
}
