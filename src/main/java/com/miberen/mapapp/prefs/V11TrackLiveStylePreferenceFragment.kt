/*
 * Preference screen for the live-track style that replaces the default dialog of the color
 * preference with a palette dialog. A picked color is written to shared preferences, the color
 * preference's display is refreshed, and the hosting activity redraws its map preview.
 */
package com.miberen.mapapp.prefs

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

class V11TrackLiveStylePreferenceFragment : BasePrefsFragment(), ColorPickedListener {

    override fun onColorSelected(color: Int) {
        val pm = preferenceManager
        val prefs = pm.sharedPreferences

        prefs?.edit()?.putInt("pref_live_track_style_color", color)?.apply()

        val pref = pm.findPreference<ColorPalettePreference>("pref_live_track_style_color")
        pref?.updateColor()

        (activity as V11TrackLiveStylePreferenceActivity).refreshMap()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.prefsTrackLiveStyle)

        updateSummaries(preferenceScreen)
    }


    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_live_track_style_color") {
            val ctx = requireContext()
            val prefs: SharedPreferences? = preferenceManager.sharedPreferences

            val dlg = ColorPaletteDialog()
            val bundle = Bundle()
            bundle.putInt("colorpalette", IconIds.liveTrackColorPalette)

            // White serves as both the default and the no-selection marker. A stored white, or no
            // stored value, passes no selected_color, so the dialog gets only the palette and
            // def_color.
            val color = prefs?.getInt(preference.key, Color.WHITE) ?: Color.WHITE
            if (color != Color.WHITE) {
                bundle.putInt("selected_color", color)
            }
            bundle.putInt("def_color", ContextCompat.getColor(ctx, StringResIds.liveTrackPaletteDefaultColor))
            dlg.arguments = bundle
            // The target lets the dialog reach this fragment, which implements
            // ColorPickedListener.
            dlg.setTargetFragment(this, 0)
            DialogHelper.showInParent(this, dlg)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
