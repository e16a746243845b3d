/*
 * Turns the extras of an intent sent to the map activity into what the map shows, then centres the
 * map on it. showIntentContent reads the kind of request and its ids and hands them to the overlay
 * manager or the map controller. It passes the resulting bounding box to zoomToBox, and kinds that
 * load from a database run in lifecycleScope so the zoom follows the load. showPendingLayer acts
 * on a one-shot static request left by a wizard.
 */
package com.miberen.mapapp

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import geo2.BoundingBox
import kotlinx.coroutines.launch

/**
 * Shows what a "com.miberen.view.what" intent asks the map for: stored tracks (TrackDatabase.showTracks),
 * one segment of a track, stored routes to view (the route lists) or a stored route to edit, the waypoints picked in the waypoint list or a stored
 * measurement, the search results chosen in the results list, a stored shape.
 */
fun MapActivity.showIntentContent(intent: Intent) {
    // Without an overlay manager nothing can be shown, so the whole intent is ignored.
    val overlays = getOverlayManager() ?: return
    when (intent.getStringExtra("com.miberen.view.what")) {
        "com.miberen.view.tracks" -> {
            val ids = intent.getLongArrayExtra("trackIds") ?: return
            // Centring is on unless the sender turns it off.
            val center = intent.getBooleanExtra("centerMapOnTrack", true)
            // The coroutine is bound to the activity's lifecycle, so it is cancelled if the
            // activity is destroyed before the bounds arrive.
            lifecycleScope.launch { zoomToBox(trackBoundsUpdate(overlays, ids, this@showIntentContent, center)) }
        }
        "com.miberen.view.track_segment" -> {
            val trackId = intent.getLongExtra("trackId", -1L)
            val segment = intent.getIntExtra("track.segment", -1)
            lifecycleScope.launch {
                zoomToBox(trackPointHighlight(overlays, trackId, segment, true))
                // The progress fragment is dismissed only after the zoom, so it stays up while the
                // segment loads.
                dismissProgressFragment()
            }
        }
        "com.miberen.view.wpoints_ids" -> {
            val store = app.bulkdownload.WaypointStore.getInstance(this)
            val ids = intent.getLongArrayExtra("wps_ids") ?: return
            // Ids with no stored waypoint are dropped; the others keep the order of the extra.
            val waypoints = ids.toList().mapNotNull { id -> store.findWaypoint(id) }
            // If none were found, nothing is displayed and the map does not move.
            if (waypoints.isEmpty()) return
            displayWaypoints(waypoints)
            zoomToBox(BoundingBox.fromPointList(waypoints))
        }
        // a stored measurement opens in the measure mode (StoredMeasurementsFragment)
        "measurement" -> getMapController().startMeasureMode(intent.getLongExtra(StoredMeasurementsFragment.EXTRAS_KEY_MEASURE_INFO_ID, -1L))
        // the results chosen in the search results list (SearchResultsFragment)
        "com.miberen.view.searchresults" -> showSearchResults(intent.getParcelableArrayListExtra<geo.search.SearchResult>("searchResults") ?: return)
        // a stored route to edit (the route lists' edit) opens in the route edit mode with its points
        "com.miberen.edit.route" -> getMapController().startRoute(intent.getLongArrayExtra("routeIds")?.firstOrNull() ?: return)
        // a stored shape (the shape list's "show on map") on the shapes overlay (27), at its bounds
        "com.miberen.view.vector_fts" -> {
            val shape = app.bulkdownload.ShapeStore.getInstance(this).loadFeatureCollection(this, intent.getLongExtra("shapeId", -1L)) ?: return
            (overlays.getOverlay(27) as app.overlay.GeoObjectOverlay).model = shape
            zoomToBox(shape.getBoundingBox())
        }
        "com.miberen.view.route" -> {
            val ids = intent.getLongArrayExtra("routeIds") ?: return
            lifecycleScope.launch { zoomToBox(routeOverlayRefresh(overlays, ids) as BoundingBox?) }
        }
    }
}

/** Shows the layer a wizard has just added (TileMapActivity.pendingLayerState) as base layer or overlay, at its bounds. */
fun MapActivity.showPendingLayer() {
    val pending = TileMapActivity.pendingLayerState ?: return
    // The request is cleared before the layer lookup, so it is acted on at most once, even when
    // the layer no longer exists.
    TileMapActivity.pendingLayerState = null
    val layerInfo = app.bulkdownload.LayerDatabase.getInstance(this).getLayerById(pending.layerId) ?: return
    if (pending.overlay) setTiledOverlay(layerInfo, 0) else setBaseLayer(layerInfo, 0)
    zoomToBox(pending.bbox)
    android.widget.Toast.makeText(this, pending.message, android.widget.Toast.LENGTH_LONG).show()
}

/** Centres the map on the box at the zoom level that fits it (as TileMapPreviewFragment.zoomToBbox does). */
fun MapActivity.zoomToBox(bbox: BoundingBox?) {
    if (bbox == null) return
    val mapView = getMapView()
    // Zooms one level out from the fitting level: a box that fits at level 12 is shown at level
    // 11.
    mapView.applyZoomLevel(mapView.getZoomLevelForBox(bbox) - 1)
    mapView.setMapCenter(bbox.center())
    mapView.release()
}
