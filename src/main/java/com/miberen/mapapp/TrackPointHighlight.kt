/*
 * Shows one segment of one track on the cleared track overlay in the first track color, returning
 * its bounding box when withBbox is set.
 */
package com.miberen.mapapp

import geo2.BoundingBox
import app.overlay.TrackOverlay
import res.ResStrings

suspend fun MapActivity.trackPointHighlight(
    overlays: OverlayManager,
    trackId: Long,
    segmentIndex: Int,
    withBbox: Boolean
): BoundingBox? {
    showProgressFragment(getString(ResStrings.loading))
    val trackOverlay = overlays.getOverlay(3) as TrackOverlay
    trackOverlay.clearTracks()
    trackOverlay.setVisible(true)

    val track = getDatabase().getTrack(trackId, segmentIndex)
    // A missing or empty track returns null and leaves the overlay cleared and empty.
    if (track == null || !track.hasSegments()) {
        return null
    }

    val bbox = if (withBbox) track.getBbox() else null

    val p = getDefaultPrefs()
    val c = applicationContext
    val color = OverlayManager.getTrackColorPref(p, c, 0)

    trackOverlay.addTrack(track, color)

    return bbox
}
