/*
 * Draws a UTM grid over a TiledMapView. onDraw always draws zone meridians and band parallels, and
 * adds zone/band labels at zoom 4 and 5. From zoom 6 on, it plots metric grid points inside the
 * part of the view that lies in the zone at the map center. horizontalScale and verticalScale turn
 * a fixed pixel span at the view center into a grid step in meters, rounded up by niceStep. A
 * first pass draws the points and keeps one sample per row and column; a second pass draws the
 * easting and northing labels from those samples. All buffers are reused fields that each call
 * overwrites.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import app.geo.CachingSupplier
import app.geo.GridPosition
import app.geo.Logger
import app.geo.MathUtils.INSTANCE as MathUtils
import app.geo.PolylineHelper
import app.geo.UtmMgrsConverter
import app.overlay.MapOverlay2
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.VerticalAlign
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import lib.StringRes
import res.DimenRes
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Overlay for the UTM grid.
 *
 * What this draws:
 * - Grid lines for UTM zones/bands.
 * - Zone/band labels like "32T" at zoom levels 4 and 5.
 * - From zoom level 6 on: grid points in UTM meters with easting/northing labels
 *   and the grid code of the zone.
 *
 * The grid step is chosen as a 1/2/5 × 10^x value in UTM meters that is larger than
 * the ground distance covered by a fixed number of screen pixels.
 */
class UtmGridOverlay(ctx: Context) : LineOverlayBase(ctx) {

    private val converter = UtmMgrsConverter()
    /**
     * Output pair for converter calls: zoneBounds writes the south then the north latitude, and
     * coordToLatLon writes latitude then longitude.
     */
    private val latLonBuffer = doubleArrayOf(0.0, 0.0)
    private val segmentRect = RectF()

    private val viewRect = Rect()
    private val viewRectF = RectF()
    private val bandEndPoint = FloatPoint()
    private val centerLatLon = GeoPoint()

    private val rotationMatrix = Matrix()
    private val pointBuffer1 = FloatArray(2)
    private val pointBuffer2 = FloatArray(2)

    /**
     * Last and first entries of latBands; meridians of the regular zones are drawn only between
     * these two latitudes.
     */
    private val upperBound = UtmMgrsConverter.Companion.let{ it.latBands[it.latBands.size - 1] }
    private val lowerBound = UtmMgrsConverter.Companion.latBands[0]

    private val utmStart = GridPosition()
    private val utmEnd = GridPosition()
    /**
     * Holds the UTM position of the map center, copied in onDraw; the scale methods restore
     * utmStart and utmEnd from it before each conversion.
     */
    private val utmScratch = GridPosition()

    private val viewBounds = BoundingBox()
    private val zoneBox = BoundingBox()
    /**
     * The visible box cut down to the box of the center zone; grid points and the zone label are
     * limited to it.
     */
    private val gridBounds = BoundingBox()

    private val markerRenderer = PolylineHelper()

    private val bandLabel: TextLabel = TextLabel(ctx, null, baseStrokeWidth, colorTertiary, colorHighlight)
    private val zoneInfoLabel: TextLabel =
        TextLabel(ctx, null, ctx.resources.getDimension(DimenRes.zoneLabelTextSize), Color.WHITE, Color.parseColor("#cc33cc33"),
            HorizontalAlign.RIGHT, VerticalAlign.BOTTOM)
    private val fillPaint: Paint

    /**
     * Mantissas that niceStep tries in ascending order.
     */
    private val scaleSteps = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Hands out GridLabel instances; onDraw resets it each frame, so label objects are reused
     * instead of being allocated per point.
     */
    private val labelPool = CachingSupplier { GridLabel() }
    /**
     * Keyed by northing: the first visible grid point of each row, which anchors the northing
     * labels.
     */
    private val eastingLabels = hashMapOf<Double, GridLabel>()
    /**
     * Keyed by easting: the first visible grid point of each column, which anchors the easting
     * labels.
     */
    private val northingLabels = hashMapOf<Double, GridLabel>()

    // label level per easting value
    private val stepCache = hashMapOf<Double, Int>()

    private val marginX: Float
    private val minLeft: Float
    private val minTop: Float
    private val tickSizes: FloatArray
    private val topLabel: TextLabel
    private val sideLabel: TextLabel
    private val titleLabel: TextLabel2

    /**
     * Pixel span that horizontalScale and verticalScale turn into the grid step in meters.
     */
    private val stepSize: Float

    /**
     * Divisors that stepIndex tries within each power of ten, coarsest first, so a lower index
     * means a rounder value.
     */
    private val decimalSteps = doubleArrayOf(10.0, 5.0, 2.0)


    init {
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#cc000000")
        }

        val res = ctx.resources
        marginX = res.getDimension(DimenResIds.zoneLabelMargin)
        minLeft = res.getDimension(DimenResIds.zoneLabelMinLeft)
        minTop = res.getDimension(DimenResIds.zoneLabelMinTop)
        arrowSize = res.getDimension(DimenResIds.arrowSize)

        tickSizes = floatArrayOf(
            res.getDimension(DimenRes.markerRadiusLevel0),
            res.getDimension(DimenResIds.markerRadiusLevel1),
            res.getDimension(DimenResIds.markerRadiusLevel2),
            res.getDimension(DimenResIds.markerRadiusLevel3)
        )

        topLabel = TextLabel(ctx, null, baseStrokeWidth, colorTertiary, colorHighlight, HorizontalAlign.CENTER, VerticalAlign.TOP)
        sideLabel = TextLabel(ctx, null, baseStrokeWidth, colorPrimary, colorSecondary, HorizontalAlign.RIGHT, VerticalAlign.CENTER)

        val textSize = res.getDimension(DimenRes.titleTextSize)
        titleLabel = TextLabel2(
            ctx,
            null,
            textSize,
            Color.BLACK,
            Color.parseColor("#33ffffff"),
            Layout.Alignment.ALIGN_CENTER,
            HorizontalAlign.CENTER,
            VerticalAlign.BOTTOM,
            res.getDimension(DimenRes.titlePadding)
        ).apply {
            setArrowLength(res.getDimension(DimenResIds.arrowSize))
        }

        stepSize = res.getDimension(DimenResIds.gridStepSize)
        // markerRadius is the pixel span used for label spacing in onDraw: at least the grid span
        // and seven text heights, so labels end up sparser than grid points.
        markerRadius = max(stepSize, textSize * 7)
    }

    /**
     * Draws a grid point as two concentric circles; [level] selects radius and colors.
     */
    private fun drawMarker(canvas: Canvas, pt: FloatPoint, level: Int) {
        val radius: Float
        val midColor: Int
        val innerColor: Int
        // Level 0 uses the first tick size and its own colors; higher levels index tickSizes
        // directly, so the level must stay within 0..3.
        when (level) {
            0 -> {
                radius = tickSizes[0]
                midColor = colorOutline
                innerColor = colorMuted
            }
            1 -> {
                radius = tickSizes[level]
                midColor = colorOutlineAlt
                innerColor = colorFaint
            }
            else -> {
                radius = tickSizes[level]
                midColor = colorOutlineAlt
                innerColor = colorFaint
            }
        }

        // The inner color fills the full radius first and the mid color is painted over it at 66%
        // of the radius, so the inner color shows as an outer ring.
        fillPaint.color = innerColor
        canvas.drawCircle(pt.x, pt.y, radius, fillPaint)
        fillPaint.color = midColor
        canvas.drawCircle(pt.x, pt.y, radius * 0.66f, fillPaint)
    }

    /**
     * Draw the zone/band labels (e.g., 32U/32T) in the center of each visible zone band,
     * taking the irregular zones of the bands V and X into account.
     */
    private fun drawBandLabels(
        canvas: Canvas,
        mapView: TiledMapView,
        north: Double,
        south: Double,
        west: Double,
        east: Double
    ) {
        // i labels the span between bandLongitude(i) and bandLongitude(i + 1); for example, i = 32
        // covers 6°E to 12°E.
        var i = 0
        while (i < 60) {
            val bw = bandLongitude(i)
            val be = bandLongitude(i + 1)
            // Overlap test against the visible longitudes, so only zones that touch the view get
            // labels.
            if (be > west && bw < east) {
                for (letter in UtmMgrsConverter.Companion.utmBands) {
                    converter.zoneBounds(letter, latLonBuffer)
                    val bn = latLonBuffer[1]
                    val bs = latLonBuffer[0]
                    if (bs <= north || bn >= south) {
                        var labelWest = bw
                        var labelEast = be
                        when (letter) {
                            "V" -> {
                                // In band V, zone 31 loses 3° on its east side and zone 32 gains
                                // them on its west side, so zone 32 spans 3°E to 12°E.
                                if (i == 31) {
                                    labelEast -= 3.0
                                } else if (i == 32) {
                                    labelWest -= 3.0
                                }
                            }

                            "X" -> {
                                // For zones 32, 34 and 36, break leaves the loop over letters, so
                                // no X label is drawn for them.
                                when (i) {
                                    32, 34, 36 -> break
                                }
                                // Zones 33, 35 and 37 widen by 3° to the west, and zones 31, 33
                                // and 35 by 3° to the east; zone 33, for example, spans 9°E to
                                // 21°E.
                                if (i == 33 || i == 35 || i == 37) labelWest -= 3.0
                                if (i == 31 || i == 33 || i == 35) labelEast += 3.0
                            }
                        }
                        // The label sits at the center of the rectangle between the projected
                        // north-west and south-east corners.
                        mapView.projectLatLon(bn, labelWest, startPoint, true)
                        mapView.projectLatLon(bs, labelEast, bandEndPoint, true)
                        segmentRect.set(
                            startPoint.x,
                            startPoint.y,
                            bandEndPoint.x,
                            bandEndPoint.y
                        )

                        bandLabel.text = "$i$letter"
                        bandLabel.draw(
                            canvas,
                            segmentRect.centerX(),
                            segmentRect.centerY()
                        )
                    }
                }

            }
            i++
        }
    }

    /**
     * Draw the UTM grid lines:
     * - Longitudinal lines every 6° with special handling for the irregular zones in the bands V and X.
     * - Latitude lines at band boundaries.
     */
    private fun drawGridLines(
        canvas: Canvas,
        mapView: TiledMapView,
        north: Double,
        south: Double,
        west: Double,
        east: Double
    ) {
        // row is the zone number and bandLongitude(row) is its west meridian; row 32, for example,
        // gives 6°E.
        for (row in 1..60) {
            val meridian = bandLongitude(row)
            if (meridian > west && meridian < east) {

                when {
                    // Zones 1, 30 and 60 get a full meridian from 85°N to 85°S; the other regular
                    // zones span only lowerBound to upperBound.
                    row == 30 || row == 1 || row == 60 -> mapView.clipSegmentToView(
                        85.0, meridian, -85.0, meridian, startPoint,
                        endPoint, true
                    )

                    row < 32 || row > 37 -> mapView.clipSegmentToView(
                        upperBound, meridian, lowerBound, meridian, startPoint,
                        endPoint, true
                    )

                    else -> {
                        // Rows 32 to 37 cross bands V and X, whose zone edges are shifted.
                        converter.zoneBounds("X", latLonBuffer)
                        val xn = latLonBuffer[1]
                        val xs = latLonBuffer[0]
                        // Rows 33, 35 and 37 fall to the else branch and stop at the south edge of
                        // X, so band X has no line at 12°E, 24°E or 36°E.
                        when (row) {
                            // Row 32 (6°E): the meridian runs from the south edge of X to the
                            // north edge of V and below V; the V edge sits at 3°E. The X edge at
                            // 9°E is drawn by the drawPoints after the when.
                            32 -> {
                                converter.zoneBounds("V", latLonBuffer)
                                val vn = latLonBuffer[1]
                                val vs = latLonBuffer[0]
                                mapView.clipSegmentToView(xs, meridian, vn, meridian, startPoint, endPoint, false)
                                drawPoints(canvas, startPoint, endPoint, 0)
                                mapView.clipSegmentToView(vs, meridian, lowerBound, meridian, startPoint, endPoint, false)
                                drawPoints(canvas, startPoint, endPoint, 0)
                                mapView.clipSegmentToView(vn, meridian - 3, vs, meridian - 3, startPoint, endPoint, false)
                                drawPoints(canvas, startPoint, endPoint, 0)
                                mapView.clipSegmentToView(xn, meridian + 3, xs, meridian + 3, startPoint, endPoint, false)
                            }

                            // Rows 34 and 36 (18°E and 30°E): the meridian runs below X, and the X
                            // edges sit at 21°E and 33°E.
                            34, 36 -> {
                                mapView.clipSegmentToView(xs, meridian, lowerBound, meridian, startPoint, endPoint, false)
                                drawPoints(canvas, startPoint, endPoint, 0)
                                mapView.clipSegmentToView(xn, meridian + 3, xs, meridian + 3, startPoint, endPoint, false)
                            }

                            else -> mapView.clipSegmentToView(
                                xs, meridian, lowerBound, meridian, startPoint, endPoint,
                                false
                            )
                        }
                    }
                }

                // Draws the last segment that each branch produced.
                drawPoints(canvas, startPoint, endPoint, 0)
            }
        }

        // Orders the visible longitudes so that each parallel is clipped from the smaller value to
        // the larger.
        val westLon = if (viewBounds.west < viewBounds.east) viewBounds.west else viewBounds.east
        val eastLon = if (viewBounds.west < viewBounds.east) viewBounds.east else viewBounds.west

        // Each band's south edge is drawn as a parallel when it lies strictly inside the visible
        // latitudes.
        for (zone in UtmMgrsConverter.Companion.utmBands) {
            converter.zoneBounds(zone, latLonBuffer)
            val bt = latLonBuffer[0]
            if (bt > south && bt < north) {
                mapView.clipSegmentToView(bt, westLon, bt, eastLon, startPoint, endPoint, true)
                drawPoints(canvas, startPoint, endPoint, 0)
            }
        }

        // The north edge of the last band closes the grid, because the loop above draws only south
        // edges.
        UtmMgrsConverter.Companion.also { constants ->
            converter.zoneBounds(constants.utmBands[constants.utmBands.size - 1], latLonBuffer)
            val bn = latLonBuffer[1]
            if (bn > south && bn < north) {
                mapView.clipSegmentToView(bn, westLon, bn, eastLon, startPoint, endPoint, true)
                drawPoints(canvas, startPoint, endPoint, 0)
            }
        }
    }

    /**
     * Find the order of a given number by finding which of the [decimalSteps]
     * (times a power of ten) is a divisor of the number.
     */
    private fun stepIndex(value: Double, power: Int): Int {
        // Counts the divisors tried. For value 20000 with power 5 it tests 100000, 50000 and 20000
        // and returns 2. A value that no divisor fits, or a power below 1, gives -1.
        var stepIndex = 0
        for (p in power downTo 1) {
            for (i in decimalSteps.indices) {
                if (value % (10.0.pow(p - 1) * decimalSteps[i]) == 0.0) {
                    return stepIndex
                }
                stepIndex++
            }
        }
        return -1
    }

    // marker level of [value], scaled by [powerStep]
    private fun labelStep(value: Double, power: Int, powerStep: Int): Int =
        (stepIndex(value, power).toFloat() / powerStep * 3).roundToInt()

    /**
     * Number of stepIndex positions between the magnitudes of east and step, three per power of
     * ten; labelStep divides by it.
     */
    private fun zoneSpan(east: Double, step: Double): Int =
        MathUtils.orderOfMagnitude(east) * 3 - MathUtils.orderOfMagnitude(step) * 3

    /**
     * Easting step for [pixelSize] pixels along the rotated screen X axis.
     */
    private fun horizontalScale(mapView: TiledMapView, pixelSize: Float): Double {
        // Two points pixelSize apart, centered on the view and rotated with the map, are converted
        // to UTM, and niceStep rounds up their easting gap.
        val r = pixelSize / 2f
        val center = viewRectF.centerX()
        val mid = viewRectF.centerY()
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, center, mid)
        pointBuffer1[0] = center - r
        pointBuffer1[1] = mid
        rotationMatrix.mapPoints(pointBuffer1)
        mapView.screenToLatLon(pointBuffer1[0], pointBuffer1[1], centerLatLon)
        // Restoring from utmScratch gives both ends the same starting state; onDraw must set
        // utmScratch before this is called.
        utmStart.copyFrom(utmScratch)
        converter.formatGeoPointWith(centerLatLon, utmStart, true)
        pointBuffer2[0] = center + r
        pointBuffer2[1] = mid
        rotationMatrix.mapPoints(pointBuffer2)
        mapView.screenToLatLon(pointBuffer2[0], pointBuffer2[1], centerLatLon)
        utmEnd.copyFrom(utmScratch)
        converter.formatGeoPointWith(centerLatLon, utmEnd, true)

        return niceStep(abs(utmStart.easting - utmEnd.easting))
    }

    /**
     * Northing step for [pixelSize] pixels along the rotated screen Y axis.
     */
    private fun verticalScale(mapView: TiledMapView, pixelSize: Float): Double {
        // Works like horizontalScale, but along the rotated Y axis and comparing northings.
        val r = pixelSize / 2f
        val middle = viewRectF.centerX()
        val start = viewRectF.centerY()
        val end = viewRectF.centerY() + r
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, middle, start)
        pointBuffer1[0] = middle
        pointBuffer1[1] = start - r
        rotationMatrix.mapPoints(pointBuffer1)
        mapView.screenToLatLon(pointBuffer1[0], pointBuffer1[1], centerLatLon)
        utmStart.copyFrom(utmScratch)
        converter.formatGeoPointWith(centerLatLon, utmStart, true)
        pointBuffer2[0] = middle
        pointBuffer2[1] = end
        rotationMatrix.mapPoints(pointBuffer2)
        mapView.screenToLatLon(pointBuffer2[0], pointBuffer2[1], centerLatLon)
        utmEnd.copyFrom(utmScratch)
        converter.formatGeoPointWith(centerLatLon, utmEnd, true)

        return niceStep(abs(utmStart.northing - utmEnd.northing))
    }

    /**
     * Returns a "nice" step (1/2/5 × 10^x) that is larger than [meters].
     *
     * @param meters distance in meters.
     * @return nice step in meters (1, 2, 5, 10, 20, 50, 100, …), or 1.0 if none fits.
     */
    private fun niceStep(meters: Double): Double {
        // Negative magnitudes are lifted to 0. If orderOfMagnitude(37) is 1, the ratio 3.7 stays
        // below 5; 10 and 20 are too small, so 50 is returned. For 70 the ratio 7 raises the
        // magnitude and 100 is returned. 0 meters gives 1.
        var orderOfMagnitude = max(0, MathUtils.orderOfMagnitude(meters))
        if (orderOfMagnitude == 0 && meters >= 5 || meters / 10.0.pow(orderOfMagnitude) >= 5)  {
            orderOfMagnitude += 1
        }

        for (s in scaleSteps) {
            val step = s * 10.0.pow(orderOfMagnitude)
            if (meters / step < 1) {
                return step
            }
        }

        return 1.0
    }

    /**
     * Whether the provided amount of meters is a multiple of 100 km.
     */
    private fun isWholeHundredKm(mUTM: Double) = mUTM % 100_000 == 0.0

    /**
     * Longitude of the west edge of a zone: zone 1 gives -180, zone 31 gives 0 and zone 61 gives
     * 180.
     */
    private fun bandLongitude(bandOrdinal: Int) = (bandOrdinal - 1) * 6 - 180.0

    /**
     * Passes the scale only to the band, top and side labels; the zone and title labels keep their
     * sizes.
     */
    override fun setScale(scale: Float) {
        super.setScale(scale)
        bandLabel.setTextSize(scale)
        topLabel.setTextSize(scale)
        sideLabel.setTextSize(scale)
    }

    override fun getDescription(ctx: Context): String = ctx.getString(StringRes.utmGrid)

    /**
     * Draw the UTM grid on the map based on the current zoom level.
     * Zone lines are always drawn, zone/band labels at zoom levels 4 and 5; from zoom level 6 on
     * grid points with coordinate labels are drawn for distances that are drawable on screen.
     */
    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapOverlay2.DrawTarget, matrix: Matrix?) {
        mapView.resolveMapCenter(centerLatLon)
        // Copies the center coordinates so zoneBBox gets them even after centerLatLon is reused as
        // scratch below.
        val center = doubleArrayOf(centerLatLon.longitude, centerLatLon.latitude)
        mapView.computeVisibleBoundingBox(viewBounds)
        val north = viewBounds.north
        val south = viewBounds.south
        val west = viewBounds.west
        val east = viewBounds.east
        val zoom = mapView.zoomLevel

        drawGridLines(canvas, mapView, north, south, west, east)

        if (zoom in 4..5) {
            drawBandLabels(canvas, mapView, north, south, west, east)
        }

        // Box of the zone that contains the map center; grid points are drawn only for this zone.
        converter.zoneBBox(center[0], center[1], zoneBox)

        if (zoom < 6) {
            return
        }

        // Per-frame caches are emptied so that no label or level carries over from the previous
        // frame.
        eastingLabels.clear()
        northingLabels.clear()
        labelPool.reset()
        stepCache.clear()

        val rotation = mapView.mapRotation
        mapView.invalidateRect(viewRect)
        viewRectF.set(viewRect)
        try {
            converter.formatGeoPoint(centerLatLon, utmStart)
            utmScratch.copyFrom(utmStart)   // backup for projection steps

            gridBounds.setFrom(viewBounds)
            gridBounds.intersectWith(zoneBox)
            // The four corners of gridBounds are converted to UTM; bn and be collect the smallest
            // northing and easting, and bs and bw the largest.
            converter.formatGeoPointWith(gridBounds.fillNorthWest(centerLatLon), utmStart, true)
            var bn = utmStart.northing
            var bs = utmStart.northing
            var be = utmStart.easting
            var bw = utmStart.easting
            converter.formatGeoPointWith(gridBounds.fillNorthEast(centerLatLon), utmStart, true)
            bn = min(bn, utmStart.northing)
            bs = max(bs, utmStart.northing)
            be = min(be, utmStart.easting)
            bw = max(bw, utmStart.easting)
            converter.formatGeoPointWith(gridBounds.fillSouthWest(centerLatLon), utmStart, true)
            bn = min(bn, utmStart.northing)
            bs = max(bs, utmStart.northing)
            be = min(be, utmStart.easting)
            bw = max(bw, utmStart.easting)
            converter.formatGeoPointWith(gridBounds.fillSouthEast(centerLatLon), utmStart, true)
            bn = min(bn, utmStart.northing)
            bs = max(bs, utmStart.northing)
            be = min(be, utmStart.easting)
            bw = max(bw, utmStart.easting)

            // grid points in UTM meters; only visible ones are drawn
            val gridStepX = horizontalScale(mapView, stepSize)
            val gridStepY = verticalScale(mapView, stepSize)
            var v = MathUtils.floorToMultiple(bn, gridStepY)
            val endY = MathUtils.ceilToMultiple(bs, gridStepY)
            var u = MathUtils.floorToMultiple(be, gridStepX)
            val endX = MathUtils.ceilToMultiple(bw, gridStepX)

            // Rows and columns are ranked against the magnitude of the largest coordinate, and
            // zoneSpan gives the number of index positions to scale by.
            val yOrder = MathUtils.orderOfMagnitude(bs)
            val ySteps = zoneSpan(bs, gridStepY)
            val xOrder = MathUtils.orderOfMagnitude(bw)
            val xSteps = zoneSpan(max(u, endX), gridStepX)

            // Start column, saved so u can be reset to it after every row.
            val east = u
            while (v < endY) {
                val stepY = labelStep(v, yOrder, ySteps)
                val isCentHm = isWholeHundredKm(v)

                while (u < endX) {
                    utmStart.northing = v
                    utmStart.easting = u

                    converter.coordToLatLon(utmStart, latLonBuffer)

                    // Points outside the center zone's part of the view, or off screen once
                    // projected, are skipped.
                    if (gridBounds.containsCoordinate(latLonBuffer[0], latLonBuffer[1])) {
                        mapView.projectLatLon(latLonBuffer[0], latLonBuffer[1], startPoint, true)

                        if (viewRectF.contains(startPoint.x, startPoint.y)) {
                            // Each easting gets its level once per frame, because every row
                            // revisits the same columns.
                            val stepX = if (stepCache.containsKey(u)) {
                                stepCache[u]!!
                            } else {
                                labelStep(u, xOrder, xSteps).also { stepCache[u] = it }
                            }

                            // The coarser of the row and column levels wins; lower values mark
                            // rounder coordinates.
                            val level = max(stepX, stepY)

                            // Where both coordinates are whole 100 km values at level 0, a cross
                            // is drawn instead of a marker.
                            if (isCentHm && isWholeHundredKm(u) && level == 0) {
                                markerRenderer.drawCross(canvas, startPoint, tickSizes[0], rotation, paintFor(0))
                            } else {
                                drawMarker(canvas, startPoint, level)
                            }

                            // Precompute labels only once per coordinate
                            if (!eastingLabels.containsKey(v)) {
                                val label = labelPool.next() as GridLabel?
                                label?.update(utmStart, latLonBuffer, startPoint)
                                eastingLabels[v] = label!!
                            }
                            if (!northingLabels.containsKey(u)) {
                                val label = labelPool.next() as GridLabel?
                                label?.update(utmStart, latLonBuffer, startPoint)
                                northingLabels[u] = label!!
                            }
                        }
                    }

                    u += gridStepX
                }

                // reset Easting coordinate parameter
                u = east
                v += gridStepY
            }

            // --- draw labels using precomputed positions
            val dp3 = 3f * baseStrokeWidth
            // |sin(2 * rotation)| is 0 at 0° and 90° and 1 at 45°, so labels are pushed out
            // further on a diagonal grid; at 45°, textPushUp is touchRadius plus 3 *
            // baseStrokeWidth.
            val sinRot = abs(sin(2f * rotation * PI / 180f)).toFloat()

            val textPushUp = touchRadius + dp3 * sinRot

            // easting labels
            val labelStepX = horizontalScale(mapView, markerRadius)
            var smallestLabelY = Float.MAX_VALUE

            var u2 =  MathUtils.ceilToMultiple(be, labelStepX)
            val endX2 = MathUtils.floorToMultiple(bw, labelStepX)
            while (u2 <= endX2) {
                // Lookup uses the exact coordinate, so a label appears only for values that were
                // also grid columns with a visible point.
                northingLabels[u2]?.let {
                    // The stored point is moved one grid step lower in northing, and that segment
                    // is clipped to the view; the resulting endPoint anchors the label.
                    it.utm.northing -= abs(gridStepY)
                    converter.coordToLatLon(it.utm, latLonBuffer)
                    mapView.clipSegmentToView(
                        it.latLon.latitude, it.latLon.longitude, latLonBuffer[0],
                        latLonBuffer[1], startPoint, endPoint, true
                    )
                    topLabel.setArrowLength(textPushUp)
                    topLabel.text = INTEGER_FORMAT.format(u2)
                    topLabel.draw(canvas, endPoint.x, endPoint.y, mapView.mapRotation)
                    smallestLabelY = min(smallestLabelY, endPoint.y)
                }
                u2 += labelStepX
            }

            // northing labels
            val textPushLeft = arrowSize + dp3 * sinRot
            // Northing labels repeat the same steps with rows, moving the stored point one grid
            // step lower in easting.
            val labelStepY = verticalScale(mapView, markerRadius)

            var v2 = MathUtils.ceilToMultiple(bn, labelStepY)
            val endY2 = MathUtils.floorToMultiple(bs, labelStepY)
            while (v2 <= endY2) {
                eastingLabels[v2]?.let {
                    it.utm.easting -= abs(gridStepX)
                    converter.coordToLatLon(it.utm, latLonBuffer)
                    mapView.clipSegmentToView(
                        it.latLon.latitude, it.latLon.longitude, latLonBuffer[0],
                        latLonBuffer[1], startPoint, endPoint, true
                    )
                    sideLabel.setArrowLength(textPushLeft)
                    sideLabel.text = INTEGER_FORMAT.format(v2)
                    sideLabel.draw(canvas, endPoint.x, endPoint.y, mapView.mapRotation)
                }
                v2 += labelStepY
            }

            // utmStart holds the last position converted above, and its grid code names the zone.
            zoneInfoLabel.text = utmStart.getGridCode()
            mapView.projectLatLon(gridBounds.north, gridBounds.west, startPoint, true)
            // The anchor is the north-west corner of gridBounds, clamped to stay minLeft from the
            // left, minTop from the top and marginX from the right and bottom.
            startPoint.x = min((mapView as View).width - marginX, max(minLeft, startPoint.x))
            startPoint.y = min((mapView as View).height - marginX, max(minTop, startPoint.y))
            zoneInfoLabel.draw(canvas, startPoint.x, startPoint.y)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the conversions is logged and ends this frame's
            // point and label drawing; the lines drawn earlier stay on the canvas.
            Logger.logException(e)
        }
    }

    /**
     * One grid point: update stores its UTM position, latitude/longitude and screen point into
     * this instance's own objects through copyFrom, set and setFrom.
     */
    private class GridLabel {
        val utm = GridPosition()
        val latLon = GeoPoint()
        val point = FloatPoint()

        fun update(utm: GridPosition, latLon: DoubleArray, point: FloatPoint) {
            this.utm.copyFrom(utm)
            this.latLon.set(latLon[0], latLon[1])
            this.point.setFrom(point)
        }
    }

    companion object {
        /**
         * Formats label values as whole numbers with no fraction digits.
         */
        private val INTEGER_FORMAT = DecimalFormat("0")
    }
}
