/*
 * Draws the current GeoDataCollection onto a live map canvas: each draw call reads the map's
 * visible bbox once and normalizes it. It then passes that bbox to every overlay, drawing
 * polygons, multipolygons, polylines, markers and points in that order, each group behind its own
 * flag. Nothing is drawn until setCollection supplies a non-empty collection.
 */
package app.drawing.objects

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox

class OverlayDrawer {

    private var collection: GeoDataCollection? = null

    private var drawPoints = true
    private var drawIcons = true
    private var drawPolylines = true
    private var drawPolygons = true
    private var drawMultiPolygons = true

    // temp. objects
    private val viewBbox = BoundingBox()
    /**
     * Passed as the reuse argument to polygons, multipolygons and polylines;
     * MultiPolygonOverlay.drawOverlay casts it to Path, so it must stay a Path.
     */
    private val clipPath = Path()

    fun draw(canvas: Canvas, mapView: TiledMapView, matrix: Matrix?) {
        val ftCollection = collection ?: return

        if (ftCollection.isEmpty) {
            return
        }

        mapView.computeVisibleBoundingBox(viewBbox)
        viewBbox.normalize()

        if (drawPolygons) for (gdPoly in ftCollection.polygons) {
            gdPoly.drawOverlay(canvas, mapView, viewBbox, clipPath)
        }

        if (drawMultiPolygons) for (gdMPoly in ftCollection.multiPolygons) {
            gdMPoly.drawOverlay(canvas, mapView, viewBbox, clipPath)
        }

        if (drawPolylines) for (gdPolyline in ftCollection.paths) {
            gdPolyline.drawOverlay(canvas, mapView, viewBbox, clipPath)
        }

        if (drawIcons) for (gdMarker in ftCollection.markers) {
            gdMarker.drawOverlay(canvas, mapView, viewBbox, Unit)
        }

        if (drawPoints) for (gdPoint in ftCollection.points) {
            gdPoint.drawOverlay(canvas, mapView, viewBbox, Unit)
        }
    }

    fun setCollection(ftc: GeoDataCollection?) {
        collection = ftc
    }

    /**
     * Set all [PolygonObject]s as highlighted.
     */
    fun setPolygonsHighlighted(highlighted: Boolean) {
        // Only plain polygons are changed; multipolygons keep their highlight state.
        val ftCollection = collection ?: return

        if (ftCollection.isEmpty) {
            return
        }

        for (polygon in ftCollection.polygons) {
            polygon.setHighlighted(highlighted)
        }
    }
}
