/*
 * Shared base for the settings screens: it keeps each list preference's summary showing its chosen
 * entry. Subclasses call updateSummaries on the whole screen after inflating it. The change
 * listener is registered in onResume and removed in onPause, so while the screen is visible it
 * refreshes just the preference that changed.
 */
package app.settings

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.geo.Logger
import res.StringRes

abstract class BasePrefsFragment : PreferenceFragmentCompat(), OnSharedPreferenceChangeListener {

    /**
     * Only list preferences get a summary, set to the label of the current value; other types keep
     * theirs.
     */
    private fun updateSummary(p: Preference) {
        if (p is ListPreference) {
            p.summary = p.entry
        }
    }

    protected fun updateSummaries(pg: PreferenceGroup) {
        var i = 0
        val max = pg.preferenceCount
        while (i < max) {
            val p = pg.getPreference(i)

            // Nested groups are walked depth-first, so preferences inside categories are reached
            // too.
            when (p) {
                is PreferenceGroup -> updateSummaries(p)
                else -> updateSummary(p)
            }

            i++
        }
    }

    override fun onPause() {
        super.onPause()
        val prefs: SharedPreferences = preferenceScreen.sharedPreferences ?: return
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        val prefs: SharedPreferences = preferenceScreen.sharedPreferences ?: return
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(p: SharedPreferences?, key: String?) {
        if (key == null) return

        // A failure while refreshing is logged and shown as a long toast, using the generic error
        // text when the exception has no message.
        try {
            (findPreference<Preference>(key))?.let { p ->
                updateSummary(p)
            }
        } catch (e: Exception) {
            Logger.logException(e)
            val msg = e.message ?: getString(StringRes.genericError)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
