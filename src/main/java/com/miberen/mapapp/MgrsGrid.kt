/*
 * Draws an MGRS grid by letting an inner UTM grid overlay draw the zones and bands, then adding
 * 100 km square lines and labels within the zone that holds the map centre; the style setters
 * forward to the inner overlay so both grids match. Each frame converts the visible box's corners
 * to UTM and steps through multiples of the square size. It then converts each line's ends back to
 * latitude/longitude and clips them to the view. The converter, formatter and point fields are
 * scratch state that every frame overwrites.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.geo.Logger
import app.geo.MgrsFormatter
import app.geo.UtmMgrsConverter
import app.overlay.MapOverlay2
import com.miberen.mapapp.ui.TextLabel
import geo2.BoundingBox
import geo2.GeoPoint
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The MGRS grid: the UTM zones and bands of [UtmGridOverlay] plus, in the zone at the map centre, the
 * lines of the 100 km squares, each labelled with its two square letters.
 */
class MgrsGrid(ctx: Context) : LineOverlayBase(ctx) {

    private val utmGrid = UtmGridOverlay(ctx)
    private val converter = UtmMgrsConverter()
    private val square = MgrsFormatter()
    /**
     * Scratch objects overwritten on every frame; the square formatter also carries the zone
     * between the corner loop, the line drawing and the labels.
     */
    private val center = GeoPoint()
    private val corner = GeoPoint()
    private val zoneBox = BoundingBox()
    private val latLon = DoubleArray(2)
    private val squareLabel = TextLabel(ctx, null, baseStrokeWidth, colorTertiary, colorHighlight)

    override fun setScale(scale: Float) {
        super.setScale(scale)
        utmGrid.setScale(scale)
        squareLabel.setTextSize(scale)
    }

    override fun setColor(color: Int) {
        super.setColor(color)
        utmGrid.setColor(color)
    }

    override fun setStrokeWidth(strokeWidth: Float) {
        super.setStrokeWidth(strokeWidth)
        utmGrid.setStrokeWidth(strokeWidth)
    }

    override fun getDescription(ctx: Context): String = ctx.getString(R.string.mgrs)

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        // The zone and band lines are drawn at every zoom level, before the early returns below.
        utmGrid.onDraw(canvas, mapView, drawTarget, matrix)
        // Below this zoom level a 100 km square is too small on screen to carry a label.
        if (mapView.zoomLevel < MIN_ZOOM) return

        mapView.resolveMapCenter(center)
        mapView.computeVisibleBoundingBox(bounds)
        // zoneBox gets the extent of the UTM zone that contains the map centre.
        converter.zoneBBox(center.longitude, center.latitude, zoneBox)
        // bounds becomes the visible part of the centre zone.
        if (!bounds.intersectWith(zoneBox)) return

        try {
            // Sets the formatter on the centre's zone before the corners are converted with it.
            converter.formatGeoPoint(center, square)
            // The UTM extent of the visible part of the zone, taken from its four corners in the zone of the centre.
            var minE = Double.MAX_VALUE
            var maxE = -Double.MAX_VALUE
            var minN = Double.MAX_VALUE
            var maxN = -Double.MAX_VALUE
            for (i in 0..3) {
                when (i) {
                    0 -> bounds.fillNorthWest(corner)
                    1 -> bounds.fillNorthEast(corner)
                    2 -> bounds.fillSouthWest(corner)
                    else -> bounds.fillSouthEast(corner)
                }
                converter.formatGeoPointWith(corner, square, true)
                minE = min(minE, square.easting)
                maxE = max(maxE, square.easting)
                minN = min(minN, square.northing)
                maxN = max(maxN, square.northing)
            }

            // Rounds down to the square size. With minE = 432,100 m the first line is at 400,000
            // m, and lines follow every 100 km up to maxE, so lines just outside the visible
            // extent are left to the clipping.
            val firstE = floor(minE / SQUARE_SIZE) * SQUARE_SIZE
            val firstN = floor(minN / SQUARE_SIZE) * SQUARE_SIZE

            var e = firstE
            while (e <= maxE) {
                drawUtmLine(canvas, mapView, e, minN, e, maxN)
                e += SQUARE_SIZE
            }
            var n = firstN
            while (n <= maxN) {
                drawUtmLine(canvas, mapView, minE, n, maxE, n)
                n += SQUARE_SIZE
            }

            // Each square is labelled at its centre, when that lies in the visible part of the zone.
            e = firstE
            while (e <= maxE) {
                n = firstN
                while (n <= maxN) {
                    // The label goes at the square's centre, 50 km in from its south-west corner:
                    // 450,000 E for the square that starts at 400,000.
                    square.easting = e + SQUARE_SIZE / 2
                    square.northing = n + SQUARE_SIZE / 2
                    converter.coordToLatLon(square, latLon)
                    if (bounds.containsCoordinate(latLon[0], latLon[1])) {
                        // projectLatLon writes the screen position into startPoint, the same
                        // scratch point the lines use.
                        mapView.projectLatLon(latLon[0], latLon[1], startPoint, true)
                        // The MGRS text starts with the two zone digits and the band letter, then the square letters.
                        squareLabel.text = square.toString().drop(3).take(2)
                        squareLabel.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
                    }
                    n += SQUARE_SIZE
                }
                e += SQUARE_SIZE
            }
        } catch (ex: IllegalArgumentException) {
            // Positions the conversion cannot handle skip the squares of this frame.
            Logger.logException(ex)
        }
    }

    /** Draws the segment between two UTM positions in the zone of [square]. */
    private fun drawUtmLine(canvas: Canvas, mapView: TiledMapView, e0: Double, n0: Double, e1: Double, n1: Double) {
        square.easting = e0
        square.northing = n0
        converter.coordToLatLon(square, latLon)
        // The first end is copied out because the second conversion overwrites latLon.
        val lat0 = latLon[0]
        val lon0 = latLon[1]
        square.easting = e1
        square.northing = n1
        converter.coordToLatLon(square, latLon)
        // Only a segment that still touches the view after clipping is drawn; startPoint and
        // endPoint then hold its clipped screen ends.
        if (mapView.clipSegmentToView(lat0, lon0, latLon[0], latLon[1], startPoint, endPoint, true)) {
            drawPoints(canvas, startPoint, endPoint, 1)
        }
    }

    companion object {
        /** The side of an MGRS square in metres. */
        private const val SQUARE_SIZE = 100_000.0

        private const val MIN_ZOOM = 7
    }
}
