/*
 * Builds the top-level settings screen and trims it to the device and account. After inflating and
 * refreshing summaries, it removes the tablet entry, plus the restore entry when the license check
 * fails and the subscription entry when the overlay has no title. It also drops the rate entry
 * once the app is rated, and data protection outside two-pane layouts. It then wires the tile
 * cache folder entry and binds the coordinate preferences to CoordRefPrefHandler with this
 * fragment as callback.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.content.SharedPreferences
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ColorResIds
import com.miberen.mapapp.CoordRefPrefHandler
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StyleIds
import com.miberen.mapapp.prefs.V11OptionsActivity

class RootPrefsFragment : BasePrefsFragment(), CoordRefPrefHandler.PrefCallback {

    private lateinit var prefUtils: CoordRefPrefHandler

    private fun hasTwoPane(ctx: Context): Boolean {
        return resources.getBoolean(ColorResIds.twoPane)
    }

    /**
     * Returning true marks the click as handled after the host activity opens its folder chooser.
     */
    private fun onTileCacheClicked(fragment: RootPrefsFragment, preference: Preference): Boolean {
        (fragment.activity as V11OptionsActivity).showFolderChoiceDialog()
        return true
    }

    /**
     * Handler callback: conflicting list choices open the handler's conflict dialog for this
     * fragment.
     */
    override fun updateListPreference(
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String?
    ) {
        prefUtils.showConflictDialog(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun findPreference2(key: CharSequence): Preference? {
        return findPreference(key)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.rootPrefs)

        val pg = preferenceScreen

        updateSummaries(pg)

        val ctx = requireContext()

        prefUtils = CoordRefPrefHandler(ctx)

        val twoPane = hasTwoPane(ctx)
        val prefscreenTablet = resources.getBoolean(ColorResIds.prefsTablet)
        // The tablet entry is handed to removePreference on every device, while data protection
        // below goes only when not two-pane.
        prefUtils.removePreference(this, "pref_screen_root", "prefs_tablet")

        val pRoot = findPreference<PreferenceScreen>("pref_screen_root")

        val act = activity
        if (act != null) {
            if (!AppHelper.checkLicense(act.application)) {
                val restorePref = findPreference<Preference>("prefs_restore")
                // Removal needs both the entry and the root screen; entries are taken out of the
                // pref_cat_app category found under that root.
                if (restorePref != null && pRoot != null) {
                    val pc = pRoot.findPreference<PreferenceCategory>("pref_cat_app")
                    pc?.removePreference(restorePref)
                }
            }
            val license = MapAppSpecificsProvider.getSpecifics(ctx).getOverlay(act.application)
            if (null == license.title) {
                val restorePref = findPreference<Preference>("prefs_subscription")
                if (restorePref != null && pRoot != null) {
                    val pc = pRoot.findPreference<PreferenceCategory>("pref_cat_app")
                    pc?.removePreference(restorePref)
                }
            }
        }

        // When the screen has no shared preferences the elvis yields true, so the rate entry is
        // hidden as if already rated.
        val appRated = getPrefs()?.getBoolean("app_rated", false) ?: true
        if (appRated) {
            val ratePref = findPreference<Preference>("prefscreen_app_rate")
            if (ratePref != null && pRoot != null) {
                val pc = pRoot.findPreference<PreferenceCategory>("pref_cat_app")
                pc?.removePreference(ratePref)
            }
        }

        if (!twoPane) {
            prefUtils.removePreference(this, "pref_screen_root", "pkey_dataprotection")
        }

        val tileCachePref = findPreference<Preference>("tileCacheRoot")
        if (tileCachePref != null) {
            // The summary shows the absolute path of the current data root folder.
            tileCachePref.summary = AppHelper.getDataRootDir(ctx).absolutePath
            tileCachePref.setOnPreferenceClickListener { pref ->
                onTileCacheClicked(this, pref)
            }
        }

        val coordFormatPref = findPreference<Preference>("pref_def_coord_format")
        val coordRefPref = findPreference<Preference>("pref_def_coord_ref")
        if (coordFormatPref != null && coordRefPref != null) {
            prefUtils.bind(coordFormatPref, coordRefPref, this)
        }
    }

    override fun onSharedPreferenceChanged(p: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(p, key)

        // Changing the custom locale asks the host activity to show its restart dialog; other keys
        // only get the base summary refresh.
        when (key) {
            "cb_custom_locale" -> {
                val activity = activity

                (activity as V11OptionsActivity).showRestartDialog()
            }
        }
    }

    /**
     * Returns null when no shared preferences are attached to the screen.
     */
    override fun getPrefs(): SharedPreferences? {
        return preferenceScreen.sharedPreferences
    }
}
