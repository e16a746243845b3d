/*
 * Reloads the track overlay with the given tracks, each colored by its position in ids. When
 * centerMap is set, it also returns the union of their bounding boxes.
 */
package com.miberen.mapapp

import geo2.BoundingBox
import app.overlay.TrackOverlay
import app.geo.Logger

suspend fun MapActivity.trackBoundsUpdate(
    overlays: OverlayManager,
    ids: LongArray,
    mapActivity: MapActivity,
    centerMap: Boolean
): BoundingBox? {
    val trackOverlay = overlays.getOverlay(3) as TrackOverlay
    trackOverlay.clearTracks()
    trackOverlay.setVisible(true)
    var bbox: BoundingBox? = null
    for (i in ids.indices) {
        val id = ids[i]
        var track = mapActivity.getDatabase().getTrack(id)
        // Missing or empty tracks are skipped, but the color still comes from index i, so a
        // skipped track leaves its color slot unused.
        if (track == null || !track.hasSegments()) continue
        var md = mapActivity.getDatabase().loadFastDrawTrack(id)
        // Fast-draw data is built once if absent and then reloaded; if building fails, md stays
        // null and the track's own box is used.
        if (md == null && mapActivity.getDatabase().createFastDrawData(id)) {
            md = mapActivity.getDatabase().loadFastDrawTrack(id)
        }
        if (centerMap) {
            val t0 = System.currentTimeMillis()
            val trackBbox = md?.getBbox() ?: track.getBbox()
            // The first box is taken as is, and later boxes are unioned into it.
            if (bbox == null) {
                bbox = trackBbox
            } else {
                bbox.union(trackBbox)
            }
            Logger.logInfo("bbox took ${System.currentTimeMillis() - t0}")
        }
        val p = mapActivity.getDefaultPrefs()
        val c = mapActivity.applicationContext
        val trackColorPref = OverlayManager.getTrackColorPref(p, c, i)
        trackOverlay.addTrack(track, trackColorPref, md)
    }
    return bbox
}
