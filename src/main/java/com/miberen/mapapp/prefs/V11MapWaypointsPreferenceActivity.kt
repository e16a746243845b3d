/*
 * Previews waypoint label styles. applyOverlayStyle adds a sample waypoint at the map center to
 * the waypoint label overlay and keeps both in fields. onSharedPreferenceChanged applies label
 * toggles or icon size to that overlay and then redraws the preview. A size change also updates
 * the fragment's summary, so onCreate must have found the fragment before any change arrives.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.TrackStylePrefs
import com.miberen.mapapp.ViewIds
import geo2.NamedLocation
import res.StringRes

class V11MapWaypointsPreferenceActivity : BaseMapPreferenceActivity(LayoutIds.activity_map_waypoints_prefs) {

    /**
     * Set by applyOverlayStyle. Until then, or when overlay 2 is absent, label and size changes
     * only redraw the preview.
     */
    private var waypointOverlay: WaypointLabelOverlay? = null
    private var waypoint: NamedLocation? = null

    private lateinit var wpPreferenceFragment: V11MapWaypointsPreferenceFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This non-null cast throws if no fragment has this id or if it has another type.
        wpPreferenceFragment = supportFragmentManager.findFragmentById(ViewIds.waypoints_frag) as V11MapWaypointsPreferenceFragment
    }

    // shows a sample waypoint at the map center
    override fun applyOverlayStyle() {
        val mapView = mapPreviewFragment.getMapView(-1) ?: return
        val mapCenter = mapView.getMapCenter()
        val o = mapPreviewFragment.getOverlayManager(-1)
        // The nullable cast gives null when overlay 2 is missing, but it throws if that overlay
        // has another type.
        waypointOverlay = o.getOverlay(2) as WaypointLabelOverlay?

        waypoint = NamedLocation(
            getString(StringRes.waypoint),
            mapCenter.latitude,
            mapCenter.longitude,
            System.currentTimeMillis()
        ).apply {
            // The fixed altitude gives the preview's altitude label a value.
            altitude = 123f
        }
        waypointOverlay?.addWaypoint(waypoint!!)

        mapView.setDoDraw(true)
        mapView.release()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "wp.alt", "wp.bear", "wp.dist", "wp.coords" -> waypointOverlay?.apply {
                getLabelConfig().apply {
                    alt = prefs.getBoolean("wp.alt", true)
                    bearing = prefs.getBoolean("wp.bear", false)
                    distance = prefs.getBoolean("wp.dist", false)
                    coords = prefs.getBoolean("wp.coords", true)
                }
                setFocusedWaypoint(waypoint)
            }

            "wp.size_100" -> {
                waypointOverlay?.setIconScale(TrackStylePrefs.getWaypointSize(prefs))
                wpPreferenceFragment.updateSizeSummary()
                mapPreviewFragment.redrawMap()
                // Returns early so the shared redraw below does not run a second time.
                return
            }
        }
        // Unrelated keys also reach this redraw.
        mapPreviewFragment.redrawMap()
    }
}
