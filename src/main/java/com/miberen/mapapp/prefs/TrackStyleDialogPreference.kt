/*
 * Style dialog preference keyed to "pref_track_style_color", previewed with a TrackOverlay that
 * has track start and end waypoint icons, the chosen color and the line width.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.util.AttributeSet
import app.overlay.MapOverlay2
import app.overlay.TrackOverlay
import com.miberen.mapapp.IconFactory

class TrackStyleDialogPreference(ctx: Context, attrs: AttributeSet) : BaseStyleDialogPreference(ctx, "pref_track_style_color", "", attrs) {

    override fun createStyleRenderer(): MapOverlay2 {
        return TrackOverlay(context, IconFactory.WaypointType.TrackStart, IconFactory.WaypointType.TrackEnd, getColor(), getLineWidth())
    }

}
