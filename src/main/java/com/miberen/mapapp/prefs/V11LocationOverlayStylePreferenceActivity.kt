/*
 * Previews the location overlay style on a map. onCreate looks up this screen's preference
 * fragment. applyOverlayStyle places the location overlay at a simulated position at the map
 * center with a fixed orientation, then enables drawing. Only a line width change triggers a
 * redraw here; color picks reach the map because the fragment calls refreshMap.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import app.overlay.LocationOverlay
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import geo2.Orientation

class V11LocationOverlayStylePreferenceActivity : BaseMapPreferenceActivity(LayoutIds.activity_location_overlay_style_prefs) {

    private var locationFragment: V11LocationOverlayStylePreferenceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager
        // This non-null cast throws if no fragment has this id or if it has another type.
        locationFragment =
            fm.findFragmentById(ViewIds.location_overlay_frag) as V11LocationOverlayStylePreferenceFragment
    }

    override fun applyOverlayStyle() {
        val mv = mapPreviewFragment.getMapView(-1) ?: return

        val o = mapPreviewFragment.getOverlayManager(-1)
        // Overlay 6 is cast without a check, so it must exist and be a LocationOverlay.
        val loc = o.getOverlay(6) as LocationOverlay

        // a simulated position at the map center to preview the overlay style
        val fakeMapCenter = mv.getMapCenter()
        val fakeLoc = Location("")
        fakeLoc.latitude = fakeMapCenter.latitude
        fakeLoc.longitude = fakeMapCenter.longitude

        loc.setLocation(fakeLoc)
        loc.setOrientation(Orientation(45f, 42, Orientation.OrientationSource.GPS_DELTA))

        mv.setDoDraw(true)
        mv.release()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if ("pref_loc_overlay_style_line_width_int" == key) {
            mapPreviewFragment.redrawMap()
        }
    }
}
