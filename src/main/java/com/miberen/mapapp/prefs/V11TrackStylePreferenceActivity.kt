/*
 * Shows a map preview of the regular track style. A coroutine loads either the track whose id came
 * in the intent or one found by a database query. It adds that track to the track overlay with the
 * configured color and zooms to its bounding box. Without a track, it adds a generated two-point
 * track across the visible area instead. Start-icon, end-icon and line-width changes redraw the
 * preview, while color changes come through the fragment's refreshMap call.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.StringResIds
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.ViewIds
import app.bulkdownload.TrackDatabase
import geo2.Track2
import geo2.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.TrackOverlay

class V11TrackStylePreferenceActivity : BaseMapPreferenceActivity(LayoutIds.activityTrackStylePrefs) {

    private lateinit var prefsFragment: V11TrackStylePreferenceFragment

    private var styleLayer: TrackOverlay? = null

    /**
     * -1 means no track id was passed, and loadStyleTrack then falls back to a database query.
     */
    private var trackId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            // Bundle.getLong returns 0 when extras exist without this key, so trackId then becomes
            // 0 rather than -1.
            trackId = extras.getLong("trackId")
        }

        val frgMngr = supportFragmentManager
        prefsFragment = frgMngr.findFragmentById(ViewIds.prefTrackFrg) as V11TrackStylePreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "pref_track_style_show_end_icon"
            || key == "pref_track_style_show_start_icon"
            || key == "pref_track_style_line_width_int"
        ) {
            mapPreviewFragment.redrawMap()
        }
    }

    override fun onMapReady() {
        val mapView = mapPreviewFragment.getMapView(-1) ?: return
        drawTrackPreview(mapView)
    }


    private fun drawTrackPreview(mapView: TiledMapView) {

        val trackDb = TrackDatabase.getOrCompute(applicationContext)
        CoroutineScope(Dispatchers.Main).launch {
            val overlayManager = mapPreviewFragment.getOverlayManager(-1)
            // This as cast yields null only when overlay 3 is null; an overlay of another type
            // throws.
            styleLayer = overlayManager.getOverlay(3) as TrackOverlay?
            val track = withContext(Dispatchers.IO) {
                loadStyleTrack(trackDb)
            }
            if (track != null && track.hasSegments()) {
                // This is the same fast-draw step as in the live-track preview: cached data, else
                // create and reload, else null, with the track's own bounding box as the fallback.
                val fastDraw = trackDb.loadFastDrawTrack(track.getInfo()?.id ?: -1L)
                    ?: if (trackDb.createFastDrawData(track.getInfo()?.id ?: -1L)) {
                        trackDb.loadFastDrawTrack(track.getInfo()?.id ?: -1L)
                    } else null
                val bbox = fastDraw?.getBbox() ?: track.getBbox()
                mapView.setDoDraw(true)
                // fastDraw, which may be null, is passed along with the preferred color from
                // pickTrackColor(0).
                styleLayer?.addTrack(track, pickTrackColor(0), fastDraw)
                if (bbox != null) {
                    mapPreviewFragment.zoomToBbox(bbox)
                }
                mapView.release()
            } else {
                // no track available: show the map, then draw a sample track across the visible area
                mapView.setDoDraw(true)
                mapView.release()
                (mapView as View).postDelayed({ fitTrackBounds(mapView) }, 250)
            }
        }
    }

    private fun loadStyleTrack(trackDb: TrackDatabase): Track2? {
        if (trackId != -1L) {
            return trackDb.getTrack(trackId)
        }

        val infos = trackDb.queryTrackInfos(
            "itemType =?",
            arrayOf("0"),
            "_id DESC"
        )
        if (infos.isEmpty()) return null
        return trackDb.getTrack(infos.last().id)
    }

    private fun pickTrackColor(i: Int): Int {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Index 0 uses the stored style color, with a resource color as default. Other indices map
        // by remainder, so i = 5 gives OverlayManager.getTrackColor(this, 1). Only 0 is passed in
        // this class.
        return when (i % 4) {
            0 -> prefs.getInt(
                "pref_track_style_color", ContextCompat.getColor(this, StringResIds.defaultTrackColor)
            )
            else -> {
                OverlayManager.getTrackColor(this, i % 4)
            }
        }
    }

    /**
     * Builds a one-segment track with the same geometry as the live-track sample: at mid-latitude,
     * a quarter span in from west and east. It is added without fast-draw data.
     */
    private fun fitTrackBounds(mapView: TiledMapView) {
        val track = Track2()
        val seg = Track2.TrackSegment()
        val bbox = mapView.getVisibleBoundingBox()
        val dlon = bbox.longitudeSpan() / 4.0
        val dlat = bbox.latitudeSpan() / 4.0
        val middle = 2 * dlat
        seg.addPoint(TrackPoint(bbox.south + middle, bbox.west + dlon))
        seg.addPoint(TrackPoint(bbox.south + middle, bbox.east - dlon))
        track.addSegment(seg)
        styleLayer?.addTrack(track, pickTrackColor(0))
        mapView.release()
    }
}
