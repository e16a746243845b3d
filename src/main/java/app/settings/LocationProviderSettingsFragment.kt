/*
 * Builds the location settings screen from a base resource, followed by a sub-screen for the
 * currently selected provider type. refreshProviderPrefs reads the stored type ID and creates the
 * provider through the app-specific factory. It then replaces the "ps_loc_provider_settings"
 * screen with that provider's preference resource and applies the provider's summary and icon. It
 * runs on creation and again whenever "location_provider_typeid" changes, so the sub-screen
 * follows the selection.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StyleIds

/**
 * The user wants to manage the location provider specific settings.
 */
class LocationProviderSettingsFragment : BasePrefsFragment() {

    private fun refreshProviderPrefs() {
        try {
            val ctx = requireContext()
            val prefMan = preferenceManager
            val sharedPrefs = prefMan.sharedPreferences

            // The old sub-screen is removed first, so repeated refreshes do not leave two screens
            // with the same key.
            findPreference<PreferenceScreen>("ps_loc_provider_settings")?.let { preferenceScreen.removePreference(it) }

            // Falls back to the built-in type ID when the key is unset or no shared preferences
            // exist.
            val currTypeId = sharedPrefs?.getString("location_provider_typeid", "ALocationProviderALM")
                ?: "ALocationProviderALM"
            val specs = MapAppSpecificsProvider.getSpecifics(ctx)
            // An unknown type ID yields null here, so the old sub-screen is removed and nothing
            // replaces it.
            val locProvider = specs.getLocationProviderFactory().createProvider(ctx, currTypeId)
            val info = locProvider?.getProviderInfo()

            if (null != info) {
                // Notify the info that its provider is selected.
                info.onSelected(ctx)

                val prefsResId = info.getPreferencesResId()

                // -1 matches the undefined value used by LocationProviderInfo and means the
                // provider has no settings to add.
                if (prefsResId != -1) {
                    addPreferencesFromResource(prefsResId)
                    // This is looked up after adding the resource, since the added resource
                    // supplies that key. If it is absent, the summary and icon are skipped.
                    val providerSettings = findPreference<PreferenceScreen>("ps_loc_provider_settings")

                    val summary = info.getSummary(ctx)
                    if (summary != null && providerSettings != null) {
                        providerSettings.summary = summary
                    }

                    // get an optional preference screen custom icon. If not set, the default one will be used.
                    val iconResId = info.getIconResId(ctx)
                    if (iconResId != -1 && providerSettings != null) {
                        providerSettings.icon = ContextCompat.getDrawable(ctx, iconResId)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged, and the screen stays as far as it was built.
            app.geo.Logger.logException(e)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.locationProviderPrefs)
        refreshProviderPrefs()
        updateSummaries(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (null != sharedPreferences && null != key) {
            // The base handling runs before the provider sub-screen is rebuilt.
            super.onSharedPreferenceChanged(sharedPreferences, key)

            if (key == "location_provider_typeid") {
                refreshProviderPrefs()
            }
        }
    }
}
