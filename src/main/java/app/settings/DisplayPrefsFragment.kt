/*
 * Builds the display settings screen, refreshing summaries and then removing entries that do not
 * suit the device. The custom locale list stays only when DeviceUtils.isApi24OrLower() holds. The
 * whole group holding the theme list goes on screens ThemeHelper does not count as large.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.DeviceUtils
import app.geo.ThemeHelper
import com.miberen.mapapp.CoordRefPrefHandler
import com.miberen.mapapp.StyleIds

class DisplayPrefsFragment : BasePrefsFragment() {

    private lateinit var prefUtils: CoordRefPrefHandler

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.displayPrefs)

        val pg = preferenceScreen

        updateSummaries(pg)

        prefUtils = CoordRefPrefHandler(requireActivity())

        if (!DeviceUtils.isApi24OrLower()) {
            val alPref = findPreference<ListPreference>("cb_custom_locale")
            alPref?.let {
                pg.removePreference(alPref)
            }
        }

        val ctx = requireContext()
        if (!ThemeHelper.isLargeScreen(ctx)) {
            val themeSel = findPreference<ListPreference>("app_theme")
            val pCat = themeSel?.parent
            pCat?.let {
                pg.removePreference(it)
            }
        }
    }

    /**
     * Unlike the base, null arguments end the call before the summary refresh; prefUtils is ready
     * here because onCreatePreferences runs before onResume registers this listener.
     */
    override fun onSharedPreferenceChanged(p: SharedPreferences?, key: String?) {
        if (p == null || key == null) return

        super.onSharedPreferenceChanged(p, key)
        prefUtils.onLocaleKeyChanged(requireActivity(), key)
    }
}
