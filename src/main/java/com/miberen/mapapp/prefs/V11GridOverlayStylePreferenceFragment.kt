/*
 * Edits the grid overlay preferences and uses a palette dialog instead of the default preference
 * dialog for the line color. onDisplayPreferenceDialog shows that dialog under the tag "color"
 * with this fragment as its target. onColorSelected stores the chosen color under the line color
 * key, refreshes the color preference, and removes the dialog by the same tag. The key and the
 * "color" tag must stay identical in both methods, or the color will not be saved or the dialog
 * will not be removed.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.Preference
import app.settings.BasePrefsFragment
import com.miberen.mapapp.IconIds
import com.miberen.mapapp.StringResIds
import com.miberen.mapapp.StyleIds
import com.miberen.mapapp.ui.ColorPaletteDialog
import colorpicker.ColorPickedListener

class V11GridOverlayStylePreferenceFragment : BasePrefsFragment(), ColorPickedListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleIds.grid_overlay_style_prefs)
        updateSummaries(preferenceScreen)
    }

    /**
     * If sharedPreferences is null, nothing is stored, but the preference refresh and dialog
     * removal still run.
     */
    override fun onColorSelected(color: Int) {
        preferenceManager.sharedPreferences?.let { prefs ->
            prefs.edit {
                putInt("pref_gridoverlay_line_color", color)
            }
        }
        (findPreference<ColorPalettePreference>("pref_gridoverlay_line_color"))?.updateColor()
        val fm = parentFragmentManager
        // The lookup uses the tag given in show(), so the dialog is removed only if it was added
        // to this same parent fragment manager.
        fm.findFragmentByTag("color")?.let { frag ->
            fm.beginTransaction().remove(frag).commit()
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_gridoverlay_line_color") {
            val ctx = requireContext()
            val prefs = preferenceManager.sharedPreferences
            ColorPaletteDialog().apply {
                arguments = Bundle().apply {
                    putInt("colorpalette", IconIds.grid_line_palette)
                    val dfltColor = ContextCompat.getColor(ctx, StringResIds.grid_line_default)
                    // Preselects the stored color; the resource default is used both when prefs is
                    // null and when the key is unset.
                    putInt("selected_color", prefs?.getInt(preference.key, dfltColor) ?: dfltColor)
                }
                setTargetFragment(this@V11GridOverlayStylePreferenceFragment, 123)
            }.also { dialog ->
                dialog.show(parentFragmentManager.beginTransaction(), "color")
            }
        } else
            super.onDisplayPreferenceDialog(preference)
    }

    companion object
}
