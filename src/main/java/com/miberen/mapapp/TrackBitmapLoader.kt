/*
 * Renders the fragment's loaded track as a single polyline into an overlay bitmap. It returns null
 * when no track data is loaded.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import app.drawing.objects.GeoDataCollection
import app.drawing.objects.LineStyle
import app.drawing.objects.OverlayBitmapRenderer
import app.drawing.objects.PolylineObject

internal class TrackBitmapLoader internal constructor(val trackWalkFragment: TrackWalkFragment) {

    internal fun load(): Bitmap? {
        // context!! throws if the fragment has no context, and this happens before the track data
        // is checked.
        val ctx = trackWalkFragment.context!!
        val geoData = GeoDataCollection()
        val lineStyle = LineStyle(ctx)
        val poly = PolylineObject(ctx, 1L, lineStyle)

        // without loaded track data there is nothing to render
        val points = trackWalkFragment.trackData?.points3 ?: return null
        // Each point is force-unwrapped, so a null entry in points3 throws.
        points.forEach { poly.addPoint(it!!) }
        geoData.addPath(poly)

        val bitmapRenderer = OverlayBitmapRenderer()

        return bitmapRenderer.render(geoData)
    }

}
