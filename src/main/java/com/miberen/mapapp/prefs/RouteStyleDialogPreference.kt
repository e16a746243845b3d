/*
 * Style dialog preference keyed to "pref_route_style_color", whose preview renderer is a
 * RouteOverlay built from the chosen color and line width.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.util.AttributeSet
import app.overlay.MapOverlay2
import com.miberen.mapapp.RouteOverlay

class RouteStyleDialogPreference(context: Context, attrs: AttributeSet) : BaseStyleDialogPreference(
    context,
    "pref_route_style_color",
    "",
    attrs
) {

    override fun createStyleRenderer(): MapOverlay2 {
        val overlay = RouteOverlay(context, getColor(), getLineWidth())
        // The same color is also applied to track index 0.
        overlay.setTrackColor(0, getColor())
        return overlay
    }

}
