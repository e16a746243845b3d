/*
 * Shows a color palette in a dialog, passes the picked color to the target fragment if that
 * fragment implements ColorPickedListener, and then dismisses itself. The palette view is set to
 * circles mode with this dialog as its listener. Optional palette, selected and default colors
 * come from the argument bundle.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import colorpicker.ColorPickedListener

class ColorPaletteDialog : DialogFragment(), ColorPickedListener {

    companion object {

    }

    override fun onColorSelected(color: Int) {
        (targetFragment as? ColorPickedListener)?.onColorSelected(color)
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(LayoutIds.dlgColorPalette, container, false)

        val vPal = v.findViewById<ColorPaletteView>(ViewIds.colorPalette)
        vPal.displayMode = ColorPaletteView.DisplayMode.Circles
        vPal.colorSelectListener = this

        // Each key is applied only when it is present, so a missing argument leaves the view's own
        // default in place.
        arguments?.let {
            if (it.containsKey("colorpalette")) vPal.setColorPalette(it.getInt("colorpalette"))
            if (it.containsKey("selected_color")) vPal.setSelectedColor(it.getInt("selected_color"))
            if (it.containsKey("def_color")) vPal.setDefaultColor(it.getInt("def_color"))
        }

        return v
    }
}
