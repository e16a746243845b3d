/*
 * Collects each accepted location as a point. On draw it paints a filled dot for every point
 * inside the visible box, plus the start icon on the first point. Drawing and adding both lock the
 * point list, so a draw never walks the list while a location is added, and onRelease empties it.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.overlay.MapOverlay2
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.Orientation

/** The simple ("breadcrumb") style of the live track: a dot at each recorded location, the start icon at the first. */
class SimpleLiveTrackOverlay(ctx: Context, color: Int, density: Float,
                             trackIconStart: IconFactory.WaypointType) : LiveTrackOverlayBase(ctx) {

    private val dotPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        this.color = color
    }

    /**
     * Starts at 3 dp, e.g. 6 px at density 2, until setLineWidth replaces it.
     */
    private var dotRadius = 3f * density

    private val startIcon: IconFactory.MarkerIcon? = IconFactory(ctx).getIcon(trackIconStart)

    private val trackPoints = ArrayList<GeoPoint>()

    private val viewBounds = BoundingBox()

    private val screenPoint = FloatPoint(0f, 0f)

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        mapView.computeVisibleBoundingBox(viewBounds)
        synchronized(trackPoints) {
            for (gp in trackPoints) {
                // Points outside the visible box are skipped rather than drawn off screen.
                if (viewBounds.contains(gp)) {
                    mapView.toScreenPoint(gp, screenPoint)
                    canvas.drawCircle(screenPoint.x, screenPoint.y, dotRadius, dotPaint)
                }
            }
            val first = trackPoints.firstOrNull()
            // The icon is drawn after the dots, so it lies on top of the first one.
            if (startIconShown && first != null && viewBounds.contains(first)) {
                mapView.toScreenPoint(first, screenPoint)
                startIcon?.drawAt(canvas, screenPoint)
            }
        }
    }

    override fun updateLocation(location: Location, orientation: Orientation?, animate: Boolean) {
        // A location is recorded only while the overlay is active and the update is animated.
        if (!active || !animate) return
        synchronized(trackPoints) {
            trackPoints.add(GeoPoint(location.latitude, location.longitude))
        }
    }

    override fun setLineColor(color: Int) {
        dotPaint.color = color
    }

    /** A dot is as wide as the line of the other style. */
    override fun setLineWidth(width: Float) {
        // A width of 6 px gives radius 3, a dot 6 px across.
        dotRadius = width / 2f
    }

    override fun onRelease() {
        synchronized(trackPoints) { trackPoints.clear() }
    }
}
