/*
 * Builds the coordinate and units settings screen. After inflating and refreshing summaries, it
 * creates the CoordRefPrefHandler. When the coordinate reference resource array has more than one
 * entry, it binds the format and reference preferences to the handler with this fragment as
 * callback; otherwise the reference choice is dropped from its category. Unit changes are parsed
 * into UnitFormatter.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.geo.Logger
import app.geo.UnitFormatter
import com.miberen.mapapp.CoordRefPrefHandler
import com.miberen.mapapp.IconIds
import com.miberen.mapapp.StyleIds

class CoordPrefsFragment : BasePrefsFragment(), CoordRefPrefHandler.PrefCallback {

    private lateinit var prefUtils: CoordRefPrefHandler

    /**
     * Callback from the handler: a list change that clashes with another preference is routed to
     * the handler's conflict dialog for this fragment.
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
        addPreferencesFromResource(StyleIds.coordPrefs)

        updateSummaries(preferenceScreen)

        val ctx = requireContext()

        prefUtils = CoordRefPrefHandler(ctx)

        val setup = resources.getIntArray(IconIds.coordRefs)
        // For example, an array of one entry gives false, so the reference preference is removed
        // rather than bound.
        val isLarge = setup.size > 1

        if (isLarge) {
            val coordFormatPref = findPreference<Preference>("pref_def_coord_format")
            val coordRefPref = findPreference<Preference>("pref_def_coord_ref")
            if (coordFormatPref != null && coordRefPref != null) {
                prefUtils.bind(coordFormatPref, coordRefPref, this)
            }
        } else {
            val coordCat = preferenceManager.findPreference<PreferenceCategory>("pref_cat_format_coordinates")
            val coordRefPref = preferenceManager.findPreference<ListPreference>("pref_def_coord_ref")
            if (coordRefPref != null && coordCat != null) {
                coordCat.removePreference(coordRefPref)
            }
        }
    }

    override fun onSharedPreferenceChanged(p: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(p, key)

        if (key == null || p == null) return

        when (key) {
            "cb_units_list" -> {
                val unitSysId = p.getString("cb_units_list", null) ?: return
                try {
                    // A stored value such as "2" sets unit system 2; a non-numeric value is logged
                    // and the previous setting stays.
                    UnitFormatter.unitSystem = unitSysId.toInt()
                } catch (e: NumberFormatException) {
                    Logger.logException(e)
                }
            }

            "cb_units_compass_list" -> {
                try {
                    // A missing compass value is skipped without touching UnitFormatter.
                    p.getString("cb_units_compass_list", null)?.let { listId ->
                        UnitFormatter.compassUnit = listId.toInt()
                    }
                } catch (e: NumberFormatException) {
                    Logger.logException(e)
                }
            }
        }
    }

    /**
     * Gives the handler the screen's preferences, or null when none are attached.
     */
    override fun getPrefs(): SharedPreferences? {
        return preferenceScreen.sharedPreferences
    }
}
