/*
 * Draws a track as a polyline clipped to the map's visible area and then draws the geo objects of
 * its own symbol overlay on top. setSegmentPoints supplies the points and addGdObject replaces the
 * shown symbol. onDraw draws nothing until points have been set.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.drawing.objects.GeoDataCollection
import app.drawing.objects.Overlay
import app.geo.PolylineHelper
import app.overlay.GeoObjectOverlay
import app.overlay.MapOverlay2
import geo2.BoundingBox

/**
 * Displays a track onto a MapView. Needs the points of the track,
 * which are prepared outside of this class.
 *
 */
class TrackOverlay(ctx: Context) : MapOverlay2() {

    private var segmentPoints: ArrayList<*>? = null

    private val trackPaint: Paint

    private val lineRenderer: PolylineHelper = PolylineHelper()

    private val visibleBbox = BoundingBox()    // visible bounding box used when rendering the polyline

    private val symbolOverlay: GeoObjectOverlay

    private val gdLayer = GeoDataCollection()

    init {
        trackPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(DimenResIds.trackStrokeWidth)
            color = ContextCompat.getColor(ctx, ColorResIds.trackColor)
        }

        symbolOverlay = GeoObjectOverlay(ctx)
        // The symbol overlay draws from gdLayer, so objects added through addGdObject appear on
        // the next draw.
        symbolOverlay.model = gdLayer
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, boundsCorrectionCue: Matrix?) {
        // With no points set, nothing is drawn, not even the symbol overlay.
        this.segmentPoints ?: return

        // The reused box is refilled on every draw, so the clipping follows pans and zooms.
        mapView.computeVisibleBoundingBox(visibleBbox)

        // Callers must supply GeoPoint2 elements, because the list is cast unchecked here.
        @Suppress("UNCHECKED_CAST") lineRenderer.drawPolyline(canvas, mapView, visibleBbox, segmentPoints as List<geo2.GeoPoint2>, trackPaint, null)

        symbolOverlay.onDraw(canvas, mapView, drawTarget, boundsCorrectionCue)
    }

    fun addGdObject(gdObject: Overlay) {
        // Clearing first means the collection holds at most the one object added last.
        gdLayer.clear()
        gdLayer.addObject(gdObject)
    }

    fun setSegmentPoints(segmentPoints: ArrayList<*>) {
        this.segmentPoints = segmentPoints
    }
}
