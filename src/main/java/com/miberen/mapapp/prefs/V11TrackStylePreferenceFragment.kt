/*
 * Preference screen for the track style. It stores the color chosen in a palette dialog and asks
 * the hosting activity to refresh its map preview. Other preferences use the base fragment's
 * default dialog handling.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import colorpicker.ColorPickedListener
import com.miberen.mapapp.IconIds
import com.miberen.mapapp.StringResIds
import com.miberen.mapapp.StyleIds
import com.miberen.mapapp.ui.ColorPaletteDialog
import app.settings.BasePrefsFragment
import app.geo.DialogHelper

class V11TrackStylePreferenceFragment : BasePrefsFragment(), ColorPickedListener {

    override fun onColorSelected(color: Int) {

        val pm = preferenceManager
        val prefs: SharedPreferences? = pm.sharedPreferences

        prefs?.edit()?.putInt("pref_track_style_color", color)?.apply()

        val pref = pm.findPreference<ColorPalettePreference>("pref_track_style_color")
        pref?.updateColor()

        val act = activity
        // refreshMap runs only when the host is V11TrackStylePreferenceActivity. Under any other
        // host, the color is still saved and the preference is still updated.
        if (act is V11TrackStylePreferenceActivity) {
            act.refreshMap()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.prefsTrackStyle)

        // Summaries need the preferences that the resource load above has just added.
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_track_style_color") {
            val ctx: Context = requireContext()
            val prefs: SharedPreferences? = preferenceManager.sharedPreferences

            val dlg = ColorPaletteDialog()
            val bundle = Bundle()
            bundle.putInt("colorpalette", IconIds.trackColorPalette)

            // A stored white, or no value, sends no selected_color; def_color comes from the track
            // palette's resource color instead.
            val color: Int = prefs?.getInt("pref_track_style_color", Color.WHITE) ?: Color.WHITE
            if (color != Color.WHITE) {
                bundle.putInt("selected_color", color)
            }
            bundle.putInt("def_color", ContextCompat.getColor(ctx, StringResIds.trackPaletteDefaultColor))
            dlg.arguments = bundle
            dlg.setTargetFragment(this, 0)
            DialogHelper.showInParent(this, dlg)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
