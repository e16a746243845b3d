/*
 * Draws a longitude and latitude grid over the visible map, spacing lines about a fixed screen
 * distance apart. Each line gets a level from 0 to 3 according to how round its value is. onDraw
 * reads the visible bounds and the view rectangle, derives step sizes through calcStepLon,
 * calcStepLat and niceStep, and walks each range with computeLevel and findCategory choosing the
 * level. It then places coordinate labels on a separately probed step. Scratch geometry fields are
 * shared by these helpers and overwritten on every call. Below the map view's uniqueTileZoomLevel
 * only a fixed set of six lines is drawn.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import geo2.GeoPoint
import mapres.MapStrings
import app.overlay.MapOverlay2
import res.DimenRes
import app.geo.GeoMath
import app.geo.Logger
import app.geo.MathUtils.INSTANCE as MathUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * An overlay to draw the graticule (i.e. the grid of longitude and latitude lines or a subpart of it).
 * Only the part within the visible bounding box is drawn.
 */
class GraticuleOverlay(ctx: Context) : LineOverlayBase(ctx) {

    /**
     * Handed to mapView.invalidateRect in onDraw before calcStepLon and calcStepLat use its centre
     * as the probe pivot.
     */
    private val viewRect = Rect()
    private val rotationMatrix = Matrix()
    private val tmpPointA = FloatArray(2)
    private val tmpPointB = FloatArray(2)
    private val startGeo = GeoPoint()
    private val endGeo = GeoPoint()
    private val centerPoint = GeoPoint()

    /**
     * Candidate spacings in millionths of a degree, that is 10, 5 and 2 degrees; findCategory
     * scales them by a power of ten for each order it scans.
     */
    private val microDegreeSteps = intArrayOf(10_000_000, 5_000_000, 2_000_000)

    private val latLabels = TextLabel(
        ctx,
        null,
        baseStrokeWidth,
        colorTertiary,
        colorHighlight,
        HorizontalAlign.CENTER,
        VerticalAlign.TOP
    )

    private val lonLabels = TextLabel(
        ctx,
        null,
        baseStrokeWidth,
        colorPrimary,
        colorSecondary,
        HorizontalAlign.RIGHT,
        VerticalAlign.CENTER
    )

    /**
     * Screen length of the spacing probe, so neighbouring grid lines end up roughly this far apart
     * on screen.
     */
    private val textSize: Float = ctx.resources.getDimension(DimenRes.graticuleSpacing)

    private val NICE_FACTORS = doubleArrayOf(1.0, 2.0, 5.0)


    /** Draws the line and the label at the given value. */
    private fun drawMeridian(canvas: Canvas, mapView: TiledMapView, lon: Double) {
        mapView.clipSegmentToView(lon, -180.0, lon, 180.0, startPoint, endPoint, true)

        drawPoints(canvas, startPoint, endPoint, 0)

        // Meridian labels use arrowSize as their arrow length, while parallel labels use
        // touchRadius.
        lonLabels.setArrowLength(arrowSize)
        lonLabels.text = GeoMath.calc.formatCoord(lon)
        lonLabels.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    /** Draws the line and the label at the given value. */
    private fun drawParallel(canvas: Canvas, mapView: TiledMapView, lat: Double) {
        mapView.clipSegmentToView(-85.0, lat, 85.0, lat, startPoint, endPoint, true)

        drawPoints(canvas, startPoint, endPoint, 0)

        latLabels.setArrowLength(touchRadius)
        latLabels.text = GeoMath.calc.formatCoord(lat)
        latLabels.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    /**
     * @param value the input decimal value
     * @param max the max order to consider
     * @param min the min order to consider
     * @return the index of the matching steps as category
     */
    private fun findCategory(value: Double, max: Int, min: Int): Int {
        // Multiples of 10 degrees, including 0 and negatives such as -30, get category 0 without
        // any scan.
        if (isRound(value)) return 0

        // Integer millionths let the divisibility tests use %, so 45.0 becomes 45_000_000.
        val degVal = (value * 1_000_000).toInt() // scaled value
        var counter = 0
        for (order in max downTo min) {
            val multiplier = 10.0.pow(order - 1)
            microDegreeSteps.indices.forEach {
                val v = (microDegreeSteps[it] * multiplier).toInt()
                // The first divisor that fits wins. For 45.0 with max 1 and min 0, 10_000_000
                // fails and 5_000_000 divides, so the category is 1. A value that no candidate
                // divides gets the total candidate count.
                if (degVal % v == 0) return counter

                counter++
            }
        }
        return counter
    }

    /** Maps a grid position to a line level between 0 and 3. */
    private fun computeLevel(pos: Double, maxOrder: Int, minOrder: Int): Int {
        // Rounding to abs(minOrder) decimals strips error built up by the repeated step addition
        // in onDraw, which would otherwise spoil the modulus tests.
        val cappedPos = MathUtils.roundToDecimals(pos, abs(minOrder))
        val cat = findCategory(cappedPos, maxOrder, minOrder)

        val numOrders = abs(maxOrder - minOrder) + 1
        val numEntries = (microDegreeSteps.size * numOrders).toDouble()

        Logger.logMessage("val: $cappedPos (${(cappedPos * 1_000_000).toInt()}), cat: $cat , d  : $numEntries")
        // cat runs from 0 to numEntries, and this maps it onto 0..3. With two orders numEntries is
        // 6, so category 1 gives 3 × 1/6 = 0.5, which roundToInt turns into 1.
        return (3 * (cat / numEntries)).roundToInt()
    }

    /**
     * Computes the latitude step size based on the given projected step size.
     *
     * @param mapView the map view
     * @param sizeProjected the step size projected.
     * @return the latitude step size as decimal degrees.
     */
    private fun calcStepLat(mapView: TiledMapView, sizeProjected: Float): Double {
        val off = sizeProjected / 2
        val cx = viewRect.centerX().toFloat()
        val cy = viewRect.centerY().toFloat()

        // Rotating about the view centre keeps the probe aligned with the map's rotated axes
        // rather than the screen's. Only the latitude difference of the two ends is passed on.
        rotationMatrix.apply {
            reset()
            postRotate(mapView.mapRotation, cx, cy)
        }

        tmpPointA[0] = cx
        tmpPointA[1] = cy - off
        rotationMatrix.mapPoints(tmpPointA)
        mapView.screenToLatLon(tmpPointA[0], tmpPointA[1], startGeo)

        tmpPointB[0] = cx
        tmpPointB[1] = cy + off
        rotationMatrix.mapPoints(tmpPointB)
        mapView.screenToLatLon(tmpPointB[0], tmpPointB[1], endGeo)

        val latDiff = abs(endGeo.latitude - startGeo.latitude)
        return niceStep(latDiff)
    }

    // --- Computes longitude step size based on projected step size ---
    private fun calcStepLon(mapView: TiledMapView, sizeProjected: Float): Double {
        val off = sizeProjected / 2
        val cx = viewRect.centerX().toFloat()
        val cy = viewRect.centerY().toFloat()

        rotationMatrix.apply {
            reset()
            postRotate(mapView.mapRotation, cx, cy)
        }

        // Horizontal counterpart of the latitude probe; only the longitude difference of the ends
        // is used.
        tmpPointA[0] = cx - off
        tmpPointA[1] = cy
        rotationMatrix.mapPoints(tmpPointA)
        mapView.screenToLatLon(tmpPointA[0], tmpPointA[1], startGeo)

        tmpPointB[0] = cx + off
        tmpPointB[1] = cy
        rotationMatrix.mapPoints(tmpPointB)
        mapView.screenToLatLon(tmpPointB[0], tmpPointB[1], endGeo)

        val lonDiff = abs(endGeo.longitude - startGeo.longitude)
        return niceStep(lonDiff)
    }

    // --- Rounds step size to nearest human-friendly grid step ---
    private fun niceStep(diff: Double): Double {
        // Returns the first of 1, 2 or 5 times 10^exp that exceeds diff. If orderOfMagnitude(3.7)
        // is 0, the ratio 3.7 keeps exp at 0, and since 1 and 2 are too small the step is 5. For
        // 7.0 the ratio is at least 5, so exp becomes 1 and the step is 10.
        var exp = MathUtils.orderOfMagnitude(diff)
        val ratio = diff / 10.0.pow(exp)

        if (ratio >= 5) exp++

        for (f in NICE_FACTORS) {
            val step = f * 10.0.pow(exp)
            if ((diff / step) < 1) return step
        }
        return 1.0
    }


    private fun isRound(pos: Double): Boolean {
        return (pos % 10.0) == 0.0
    }

    override fun setScale(scale: Float) {
        super.setScale(scale)
        latLabels.setTextSize(scale)
        lonLabels.setTextSize(scale)
    }

    override fun getDescription(ctx: Context): String = ctx.getString(MapStrings.graticuleLabel)

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {

        // Below the unique tile zoom only the fixed lines, all at level 0, are drawn, and the
        // adaptive grid is skipped.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            drawMeridian(c, mapView, -85.0)
            drawMeridian(c, mapView, 0.0)
            drawMeridian(c, mapView, 85.0)

            drawParallel(c, mapView, -180.0)
            drawParallel(c, mapView, 0.0)
            drawParallel(c, mapView, 180.0)

            return
        }

        // prepare min / max for longitudes...
        mapView.computeVisibleBoundingBox(bounds)
        mapView.invalidateRect(viewRect)
        mapView.resolveMapCenter(centerPoint)

        // Latitudes are capped at ±85 and longitudes at ±180 before the range is snapped to whole
        // steps.
        val northLat = min(bounds.north, 85.0)
        val southLat = max(bounds.south, -85.0)
        val westLon = max(bounds.west, -180.0)
        val eastLon = min(bounds.east, 180.0)

        val meridianStep = calcStepLon(mapView, textSize)
        val parallelStep = calcStepLat(mapView, textSize)

        // Floor and ceil widen the range to the nearest multiples, so the outer lines may lie just
        // beyond the view; the second clamp keeps them within the world range.
        val lonWest = max(MathUtils.floorToMultiple(westLon, meridianStep), -180.0)
        val lonEast = min(MathUtils.ceilToMultiple(eastLon, meridianStep), 180.0)

        val latSouth = max(MathUtils.floorToMultiple(southLat, parallelStep), -85.0)
        val latNorth = min(MathUtils.ceilToMultiple(northLat, parallelStep), 85.0)

        val maxMeridian = max(lonWest, lonEast)
        val maxParallel = max(latSouth, latNorth)

        // The order of the largest line value and the order of the step bound the orders that
        // findCategory scans.
        val maxOrderMeridian = MathUtils.orderOfMagnitude(maxMeridian)
        val maxOrderParallel = MathUtils.orderOfMagnitude(maxParallel)
        val minOrderMeridian = MathUtils.orderOfMagnitude(meridianStep)
        val minOrderParallel = MathUtils.orderOfMagnitude(parallelStep)

        val minNorthSouth = min(bounds.north, bounds.south)
        val maxNorthSouth = max(bounds.north, bounds.south)

        var lon = lonWest
        while (lon <= lonEast) {
            val lev = computeLevel(lon, maxOrderMeridian, minOrderMeridian)
            mapView.clipSegmentToView(minNorthSouth, lon, maxNorthSouth, lon, startPoint, endPoint, true)

            drawPoints(c, startPoint, endPoint, lev)
            lon += meridianStep
        }

        val minEastWest = min(bounds.west, bounds.east)
        val maxEastWest = max(bounds.west, bounds.east)

        var lat = latSouth
        while (lat <= latNorth) {
            val lev = computeLevel(lat, maxOrderParallel, minOrderParallel)
            Logger.logMessage("easting step cat: $lev")

            mapView.clipSegmentToView(lat, minEastWest, lat, maxEastWest, startPoint, endPoint, true)
            drawPoints(c, startPoint, endPoint, lev)
            lat += parallelStep
        }

        // draw labels
        val rot = mapView.mapRotation
        // |sin(2·rotation)| is 0 at 0° and 90° and 1 at 45°, so meridian labels move out by up to
        // three stroke widths when the map is turned diagonally.
        val szFactor = abs(sin(2f * rot * (Math.PI / 180))).toFloat()

        val offsetLon = touchRadius + 3 * baseStrokeWidth * szFactor
        val offsetLat = arrowSize

        // Label spacing is probed with markerRadius, independently of the line spacing taken from
        // textSize, so labels need not fall on every drawn line.
        val lonStep = calcStepLon(mapView, markerRadius)
        val latStep = calcStepLat(mapView, markerRadius)

        lon = MathUtils.ceilToMultiple(westLon, lonStep)
        // One step past the last multiple below eastLon lets a label be placed beyond the east
        // edge.
        val lonMax = MathUtils.floorToMultiple(eastLon, lonStep) + lonStep
        while (lon <= lonMax) {
            // Each meridian label anchors at the clipped start of the segment built from lon, -85
            // and the map centre's latitude.
            mapView.clipSegmentToView(-85.0, lon, centerPoint.latitude, lon, startPoint, endPoint, true)
            latLabels.setArrowLength(offsetLon)
            latLabels.text = GeoMath.calc.formatCoord(lon)
            latLabels.draw(c, startPoint.x, startPoint.y, rot)
            lon += lonStep
        }

        lat = MathUtils.ceilToMultiple(southLat, latStep)
        val latMax = MathUtils.floorToMultiple(northLat, latStep) + latStep
        while (lat <= latMax) {
            // Parallel labels anchor at the clipped start of a one-step segment beginning at
            // lonWest.
            mapView.clipSegmentToView(lat, lonWest, lat, lonWest + lonStep, startPoint, endPoint, true)
            lonLabels.setArrowLength(offsetLat)
            lonLabels.text = GeoMath.calc.formatCoord(lat)
            lonLabels.draw(c, startPoint.x, startPoint.y, rot)
            lat += latStep
        }
    }
}
