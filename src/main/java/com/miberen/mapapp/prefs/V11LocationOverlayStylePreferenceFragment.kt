/*
 * Edits the location overlay style preferences and shows a palette dialog through DialogHelper for
 * the color key. A chosen color is saved, the color preference is refreshed, and the host activity
 * redraws its map. Because of that last step, the fragment works only inside
 * V11LocationOverlayStylePreferenceActivity.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import app.geo.DialogHelper
import app.settings.BasePrefsFragment
import com.miberen.mapapp.IconIds
import com.miberen.mapapp.StyleIds
import com.miberen.mapapp.ui.ColorPaletteDialog
import colorpicker.ColorPickedListener

class V11LocationOverlayStylePreferenceFragment : BasePrefsFragment(), ColorPickedListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.location_overlay_style_prefs)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val key = preference.key
        if (key == "pref_loc_overlay_style_color") {
            val prefs = preferenceManager.sharedPreferences
            val dialog = ColorPaletteDialog()
            val args = Bundle()
            args.putInt("colorpalette", IconIds.location_palette)
            // Treats -1 as "no stored color", so the dialog receives no selection and uses its own
            // default. A stored color that equals -1 is handled the same way.
            val preselectValue = prefs?.getInt(key, -1) ?: -1
            if (preselectValue != -1)
                args.putInt("selected_color", preselectValue)
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            DialogHelper.showInParent(this, dialog)
        } else
            super.onDisplayPreferenceDialog(preference)
    }

    override fun onColorSelected(color: Int) {
        val prefs = preferenceManager.sharedPreferences
        prefs?.edit {
            putInt("pref_loc_overlay_style_color", color)
        }
        (findPreference<ColorPalettePreference>("pref_loc_overlay_style_color"))?.updateColor()

        // The cast throws if the fragment is detached, which makes activity null, or if it is
        // hosted by a different activity.
        val act = activity as V11LocationOverlayStylePreferenceActivity
        act.refreshMap()
    }
}
