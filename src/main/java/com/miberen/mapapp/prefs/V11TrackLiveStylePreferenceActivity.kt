/*
 * Shows a map preview of the live-track style. Once the preview map is ready, a main-thread
 * coroutine loads a track on the IO dispatcher. It passes the points of the track's final segment
 * to the live-track overlay and zooms to the track's bounding box. With no stored track, it draws
 * a two-point sample line across the middle of the visible area instead. Changes to the start-icon
 * or line-width preferences redraw the preview, and color changes arrive from the fragment through
 * refreshMap.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.LiveTrackOverlay
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.ViewIds
import app.bulkdownload.TrackDatabase
import geo2.GeoPoint
import geo2.Track2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V11TrackLiveStylePreferenceActivity : BaseMapPreferenceActivity(LayoutIds.activityTrackLiveStylePrefs) {

    private lateinit var prefsFragment: V11TrackLiveStylePreferenceFragment

    private var trackLayer: LiveTrackOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val frgMngr = supportFragmentManager
        // The cast assumes the layout holds this fragment type under that id; a missing fragment
        // or one of another type throws here.
        prefsFragment = frgMngr.findFragmentById(ViewIds.prefLiveTrackFrg) as V11TrackLiveStylePreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if ("pref_live_track_style_show_start_icon" == key
            || "pref_live_track_style_line_width_int" == key
        ) {
            mapPreviewFragment.redrawMap()
        }
    }

    override fun onMapReady() {
        // Without a map view the method returns early, and nothing is drawn.
        val mapView = mapPreviewFragment.getMapView(-1) ?: return
        drawLiveTrack(mapView)
    }

    private fun drawLiveTrack(mapView: TiledMapView) {
        val trackDb = TrackDatabase.getOrCompute(applicationContext)
        CoroutineScope(Dispatchers.Main).launch {
            val overlayManager = mapPreviewFragment.getOverlayManager(-1)
            // The as? cast leaves trackLayer null if overlay 5 is of another type, and every later
            // setTrackPoints call is then skipped.
            trackLayer = overlayManager.getOverlay(5) as? LiveTrackOverlay
            val track = withContext(Dispatchers.IO) {
                loadLastTrack(trackDb)
            }
            if (track != null && track.hasSegments()) {
                // Cached fast-draw data is loaded if present; otherwise it is created and loaded
                // once more. If creation fails, fastDraw is null and the bounding box falls back
                // to the track's own. A track without info uses id -1.
                val fastDraw = trackDb.loadFastDrawTrack(track.getInfo()?.id ?: -1L)
                    ?: if (trackDb.createFastDrawData(track.getInfo()?.id ?: -1L)) {
                        trackDb.loadFastDrawTrack(track.getInfo()?.id ?: -1L)
                    } else null
                val bbox = fastDraw?.getBbox() ?: track.getBbox()
                // Only the last segment's points reach the overlay, while the zoom box still comes
                // from the whole track.
                val points = track.segments.last().points
                if (points != null) {
                    val geoPoints = points.map { it.toGeoPoint() }
                    trackLayer?.setTrackPoints(geoPoints)
                }
                mapView.setDoDraw(true)
                if (bbox != null) {
                    mapPreviewFragment.zoomToBbox(bbox)
                }
                mapView.release()
            } else {
                // no track yet: show the map, then draw a sample line across the visible area
                mapView.setDoDraw(true)
                mapView.release()
                (mapView as View).postDelayed({ fitTrackBounds(mapView) }, 250)
            }
        }
    }

    /**
     * Queries track infos with itemType 0, ordered by descending _id, and loads the track of the
     * final row in that list; an empty result gives null.
     */
    private fun loadLastTrack(trackDb: TrackDatabase): Track2? {
        val infos = trackDb.queryTrackInfos(
            "itemType =?",
            arrayOf("0"),
            "_id DESC"
        )
        if (infos.isEmpty()) return null
        return trackDb.getTrack(infos.last().id)
    }

    /**
     * Puts the line at half the latitude span, inset a quarter of the longitude span from each
     * side. For south 10, north 14, west 20 and east 28, dlat is 1 and middle is 2, so the points
     * are (12, 22) and (12, 26).
     */
    private fun fitTrackBounds(mapView: TiledMapView) {
        val bbox = mapView.getVisibleBoundingBox()
        val dlon = bbox.longitudeSpan() / 4.0
        val dlat = bbox.latitudeSpan() / 4.0
        val middle = 2 * dlat
        val points = listOf(
            GeoPoint(bbox.south + middle, bbox.west + dlon),
            GeoPoint(bbox.south + middle, bbox.east - dlon)
        )
        trackLayer?.setTrackPoints(points)
        mapView.release()
    }
}
