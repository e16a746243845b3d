/*
 * Drives the grid overlay style preview: applyOverlayStyle shows or hides the grid overlay
 * according to the stored enabled flag, then calls setDoDraw(true) and release() on the map view.
 * Changes to grid-related preferences only call release() on the view.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import com.miberen.mapapp.LayoutIds

class V11GridOverlayStylePreferenceActivity : BaseMapPreferenceActivity(LayoutIds.activity_grid_overlay_style_prefs) {

    override fun applyOverlayStyle() {
        // Returns early when no map view is available, so the grid overlay visibility is left
        // unchanged.
        val mv = mapPreviewFragment.getMapView(-1) ?: return
        val mapOverlays = mapPreviewFragment.getOverlayManager(-1)
        val grid = mapOverlays.getOverlay(12)
        // If the overlay manager has no overlay 12, nothing is toggled but drawing is still
        // enabled.
        grid?.setVisible(prefs.getBoolean("cb_gridoverlay_enabled", true))
        mv.setDoDraw(true)
        mv.release()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only the five grid keys below act; any other key is ignored.
        when (key) {
            "cb_gridoverlay_enabled",
            "list_gridoverlay_type", "pref_gridoverlay_line_color",
            "pref_gridoverlay_line_width", "list_gridoverlay_labelsize" -> {
                val mv = mapPreviewFragment.getMapView(-1) ?: return
                mv.release()
            }
        }
    }
}
