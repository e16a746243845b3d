/*
 * Style dialog preference keyed to "pref_loc_overlay_style_color", whose preview renderer is a
 * LocationOverlay sized by getLineWidth and colored with getColor.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.util.AttributeSet
import app.overlay.LocationOverlay
import app.overlay.MapOverlay2

class LocationPointerStyleDialogPreference(context: Context, attrs: AttributeSet) :
    BaseStyleDialogPreference(
        context,
        "pref_loc_overlay_style_color",
        "",
        attrs
    ) {

    override fun createStyleRenderer(): MapOverlay2 {
        return LocationOverlay(context).apply {
            setMarkerSize(getLineWidth())
            setColor(getColor())
        }
    }

}
