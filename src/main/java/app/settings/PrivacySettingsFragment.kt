/*
 * Shows the data protection preferences. A boolean resource decides whether the personalized-ads
 * option exists at all; when it does not, the option is removed and its summary is never set.
 * updateSummaries shows on/off text for ads and loads the search-history count on the IO
 * dispatcher, then writes its summary on the main thread. The change listener is registered in
 * onResume and removed in onPause, so edits are observed only while the fragment is resumed.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.ads.StringRes
import app.bulkdownload.SearchManager
import com.miberen.mapapp.CoordRefPrefHandler
import com.miberen.mapapp.ColorResIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.StringRes as AppStringRes
import com.miberen.mapapp.StyleIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Data protection settings.
 */
class PrivacySettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private var personalizedAdsPref: Preference? = null
    private var personalizedAdsAllowed = true

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.privacyPrefs)

        // When this resource is false, the ads preference is removed and this flag also stops
        // updateSummaries from touching it.
        personalizedAdsAllowed = resources.getBoolean(ColorResIds.colorIdB)
        if (!personalizedAdsAllowed) {
            requireContext().let {
                val prefHandler = CoordRefPrefHandler(it)
                prefHandler.removePreference(this, "pkey_dataprotection", "personalized_ads")
            }
        }

        // The lookup happens after the possible removal, and the safe call in updateSummaries
        // tolerates a null result.
        personalizedAdsPref = preferenceManager.findPreference("personalized_ads")

        updateSummaries(preferenceManager.sharedPreferences)
    }

    private fun updateSummaries(prefs: SharedPreferences?) {
        if (null == prefs) return

        if (personalizedAdsAllowed) {
            // An unset value counts as off, so the off text is shown.
            val enabled = prefs.getBoolean("personalized_ads", false)
            personalizedAdsPref?.summary = getString(if (enabled) StringRes.personalizedAdsOn else StringRes.personalizedAdsOff)
        }

        // A detached fragment has no context, so the history count is skipped.
        context?.let {
            val mainScope = CoroutineScope(Dispatchers.Main)
            mainScope.launch {
                val historyElementsCount = withContext(Dispatchers.IO) {
                    (SearchManager.getInstance(it))!!.getHistoryCount()
                }
                // The fragment may detach while the count loads, and resources and getString need
                // it attached.
                if (!isAdded) return@launch
                // The count is passed twice: once to choose the plural form and once as the format
                // argument, e.g. 3 entries.
                val quantity =
                    resources.getQuantityString(PluralResources.searchHistoryEntries, historyElementsCount, historyElementsCount)
                findPreference<PreferenceScreen>("ps_cat_dataprotection_search")?.summary =
                    getString(AppStringRes.searchHistorySummary, quantity)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so no callback reaches the fragment while
        // it is paused.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (null == prefs || null == key) return

        when (key) {
            "personalized_ads" -> {
                val ctx = requireContext()
                val specs = MapAppSpecificsProvider.getSpecifics(ctx)
                // App specifics are resolved again before the summaries are refreshed for the new
                // ads setting.
                specs.resolveSpecifics(ctx)

                prefs.getBoolean(key, false)
                updateSummaries(prefs)
            }
        }
    }
}
