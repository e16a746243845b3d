/*
 * Shows the navigation preferences. It also keeps the guided-navigation checkbox summary in step
 * with its value whenever that preference changes.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import app.common.StringRes
import app.errors.ErrorHandler
import com.miberen.mapapp.StyleIds

/**
 * Manage the navigation specific settings.
 */
class NavigationSettingsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.navigationPrefs)
        updateSummaries(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (null != prefs && null != key) {
            super.onSharedPreferenceChanged(prefs, key)

            // When guided navigation is on, the summary becomes empty. When it is off, the off
            // text is shown. A missing value counts as off.
            if (key == "cb_nav_guided_navigation") {
                val guidedNav = prefs.getBoolean(key, false)
                try {
                    findPreference<Preference>(key)?.let {
                        it.summary = if (guidedNav) "" else getString(StringRes.guidedNavigationOffSummary)
                    }
                } catch (e: Exception) {
                    // Failures while setting the summary go to the app's ErrorHandler instead of
                    // propagating.
                    ErrorHandler.instance.handle(e)
                }
            }
        }
    }

}
