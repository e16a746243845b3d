/*
 * Keeps the default coordinate format and coordinate reference preferences consistent with each
 * other. bind attaches the handler as change listener to both preferences and disables the
 * dependent one when the stored reference code is unsupported. Every later change reaches
 * handleChange through onPreferenceChange. A change that would pair the MGRS, NZTM or UTM format
 * with a supported reference code other than 4326, or with code 27700, is not stored but handed to
 * the PrefCallback. The handler also offers a restart dialog for the custom locale switch, a
 * conflict message dialog and a helper to remove a preference from its group.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.dialog2.MessageDialogFragment
import com.miberen.mapapp.util.ProcessPhoenix

/**
 * Contains logic for handling preferences for the coordinate format and reference systems incl. control of the
 * dependent preference.
 */
class CoordRefPrefHandler(ctx: Context) : Preference.OnPreferenceChangeListener {

    /**
     * Supplied to bind by the hosting screen. handleChange reads stored values through getPrefs
     * and hands each conflicting change to updateListPreference, together with the other
     * preference's key and current value.
     */
    interface PrefCallback {
        fun updateListPreference(pref: ListPreference, prefVal: String, depPrefKey: String, depPrefVal: String?)
        fun findPreference2(key: CharSequence): Preference?
        fun getPrefs(): SharedPreferences?
    }

    /**
     * Application context kept for resource string lookups in place of the context passed in.
     */
    private val appContext = ctx.applicationContext

    /**
     * Set by bind, even to null. Its enabled state and summary follow whether the selected
     * reference code is supported.
     */
    private var dependentPref: Preference? = null
    private var crsPref: Preference? = null
    /**
     * Stays null until bind gets two non-null preferences. While it is null, getPrefs yields
     * nothing, no stored value is read and no change is handed on.
     */
    private var prefCallback: PrefCallback? = null

    /**
     * Executed on preference changes.
     *
     * @param pref The preference raising the change.
     * @param newVal The new value of the preference.
     * @return True if the change has been passed to the callback instead of being applied.
     */
    private fun handleChange(pref: Preference, newVal: Any?): Boolean {
        val prefCallback = this.prefCallback
        val prefs: SharedPreferences? = prefCallback?.getPrefs()
        val crsSupport = CrsSupport.getInstance()
        when (pref.key) {
            "pref_def_coord_ref" -> {
                if (newVal is String) {
                    val srsCode = AppHelper.prefStringToSrsCode(newVal)
                    // Example: a value with code 27700 passes whether or not it is supported, code
                    // 4326 never passes, and any other code passes only if CrsSupport supports it.
                    if ((srsCode != 4326 && crsSupport.isSupported(srsCode)) || srsCode == 27700) {
                        // With nothing stored, the format defaults to lat/lon, which never
                        // conflicts.
                        val coordStyle = prefs?.getString("pref_def_coord_format", "pref_def_coords_latlon")
                        if ("pref_def_coords_mgrs" == coordStyle || "pref_def_coords_nztm" == coordStyle || "pref_def_coords_utm" == coordStyle) {
                            val listPref = pref as ListPreference
                            prefCallback?.updateListPreference(listPref, newVal, "pref_def_coord_format", coordStyle)
                            // Returning true makes onPreferenceChange reject the value, so the
                            // stored reference stays unchanged while the callback deals with the
                            // conflict.
                            return true
                        }
                    }
                }
                // Reached when there is no conflict. The local copy allows a smart cast of the
                // mutable field.
                val dependentPref = dependentPref
                if (dependentPref != null && newVal is String) {
                    val srsCode = AppHelper.prefStringToSrsCode(newVal)
                    val summary: CharSequence?
                    if (!crsSupport.isSupported(srsCode)) {
                        dependentPref.isEnabled = false
                        summary = appContext.getString(R.string.crs_not_supported)
                    } else {
                        dependentPref.isEnabled = true
                        val listPref = dependentPref as ListPreference
                        summary = listPref.entry
                    }
                    dependentPref.summary = summary
                }
            }
            "pref_def_coord_format" -> {
                // Only these three format values are checked; any other format is stored as is.
                if (newVal is String && ("pref_def_coords_mgrs" == newVal || "pref_def_coords_nztm" == newVal || "pref_def_coords_utm" == newVal)) {
                    // With nothing stored, the reference defaults to "epsg:4326", which lets the
                    // format change through.
                    val crsPrefVal = prefs?.getString("pref_def_coord_ref", "epsg:4326")
                    if (crsPrefVal != null) {
                        val srsCode = AppHelper.prefStringToSrsCode(crsPrefVal)
                        // Example: a stored code of 4326 returns false here, so the format is
                        // stored. A stored code of 27700 goes on to the callback even if it is
                        // unsupported.
                        if ((srsCode == 4326 || !crsSupport.isSupported(srsCode)) && srsCode != 27700) {
                            return false
                        }
                        prefCallback?.updateListPreference(pref as ListPreference, newVal, "pref_def_coord_ref", crsPrefVal)
                        return true
                    }
                }
            }
            else -> {
            }
        }

        // False lets onPreferenceChange store the value. This covers other keys and values that
        // are not Strings.
        return false
    }

    /**
     * When changing the locale preferences to the option if using a custom locale the app should show a dialog
     * for restarting the app.
     *
     * The app gets restarted when the user confirms the dialog.
     */
    private fun showLocaleRestartDialog(ctx: Context) {
        // Uses the passed context rather than appContext because an AlertDialog needs a
        // window-bearing context.
        val builder = AlertDialog.Builder(ctx)
        builder.setMessage(R.string.restart_required)
        builder.setPositiveButton(R.string.restart) { di, i -> restartApp(ctx, di, i) }
        // The negative button only dismisses the dialog without restarting.
        builder.setNegativeButton(android.R.string.ok, null)
        builder.create().show()
    }

    /**
     * Restarts the app process.
     */
    private fun restartApp(ctx: Context, di: DialogInterface, i: Int) {
        // The dialog interface and button index are ignored; the restart depends only on the
        // context.
        ProcessPhoenix.restart(ctx)
    }

    /**
     * Called when a preference changes; shows the restart dialog for the custom locale preference.
     *
     * @param key The key of the changed preference.
     */
    fun onLocaleKeyChanged(ctx: Context, key: String) {
        // Keys other than cb_custom_locale are ignored.
        if ("cb_custom_locale" == key) {
            showLocaleRestartDialog(ctx)
        }
    }

    /**
     * Bind the given preferences to this handler.
     */
    fun bind(dpref: Preference?, pref: Preference?, cb: PrefCallback) {
        // Both fields are overwritten before the null check. A call with a missing preference
        // therefore clears them, but attaches no listeners and leaves the earlier prefCallback in
        // place.
        this.dependentPref = dpref
        this.crsPref = pref

        if (dpref == null || pref == null) return

        dpref.onPreferenceChangeListener = this
        pref.onPreferenceChangeListener = this

        prefCallback = cb

        // Only the unsupported case is applied here; otherwise the dependent preference keeps its
        // current enabled state and summary.
        val prefs = cb.getPrefs()
        val srsPrefs = prefs?.getString(pref.key, null)
        if (srsPrefs != null) {
            val srsCode = AppHelper.prefStringToSrsCode(srsPrefs)
            if (!CrsSupport.getInstance().isSupported(srsCode)) {
                dpref.isEnabled = false
                dpref.summary = appContext.getString(R.string.crs_not_supported)
            }
        }
    }

    /**
     * Does nothing if either the preference or the group cannot be found.
     */
    fun removePreference(preferenceFragment: PreferenceFragmentCompat, rootPreference: String, keyToRemove: String) {
        val pref = preferenceFragment.findPreference<Preference>(keyToRemove) ?: return

        val cat = preferenceFragment.findPreference<PreferenceGroup>(rootPreference) ?: return
        cat.removePreference(pref)
    }

    fun showConflictDialog(pfrg: PreferenceFragmentCompat, listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String?) {

        // findIndexOfValue returns -1 for a value that is not in the list, and the bounds check
        // below rejects that index.
        val valIdx = listPreference.findIndexOfValue(newValue)
        val labels = listPreference.entries

        val prefCallback = this.prefCallback
        val otherPref = prefCallback?.findPreference2(otherPrefKey) as ListPreference?
        val otherPrefLabels = otherPref?.entries
        // A missing other preference or a null otherVal leaves this index at -1, so no dialog is
        // shown.
        val otherPrefValIdx = otherPref?.findIndexOfValue(otherVal) ?: -1

        if (labels != null && valIdx >= 0 && valIdx < labels.size
            && otherPrefLabels != null && otherPrefValIdx >= 0 && otherPrefValIdx < otherPrefLabels.size
        ) {
            // The message names the label of the new value and the label of the value it conflicts
            // with.
            val msg = pfrg.getString(R.string.coord_settings_conflict, labels[valIdx], otherPrefLabels[otherPrefValIdx])
            val f = MessageDialogFragment()
            val args = Bundle()
            args.putString("msg", msg)
            // The message dialog is shown without its positive button.
            args.putBoolean("bt.pos.visible", false)
            f.arguments = args
            f.show(pfrg.parentFragmentManager, "dlg")
        }
    }

    /**
     * @return True if the new value should be stored, false if the change got passed to the callback.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any) = !handleChange(preference, newValue)
}
