/*
 * Draws a scale bar: a horizontal line with end ticks and a distance label centered above it,
 * placed `startX` from the left or right edge depending on `scaleStyle`, and `bottomMargin` above
 * the view's bottom. `onDraw` recomputes the bar length, pixel width, label and baseline only when
 * the map reports `isInitialized`, or when zoom, scale or unit system changed, or the center
 * latitude moved by more than 0.1 degrees. Otherwise it redraws the cached values. A single
 * `DistanceScale` is created and then refreshed through `setDistance`. `reset` restores the
 * sentinel keys so the next draw recomputes.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.geo.UnitFormatter
import com.miberen.mapapp.LabelPainter
import com.miberen.mapapp.TiledMapView
import geo2.GeoPoint
import res.R

/**
 * Draws a map scale (distance) bar.
 *
 */
class ScaleBarOverlay(
    context: Context,
    private val maxBarPixels: Int,
    private val startX: Float,
    bottomMargin: Float,
    strokeWidth: Float,
    private val scaleStyle: Int
) : MapOverlay2() {

    private val degToRad = (Math.PI / 180.0).toFloat()

    /**
     * -1 and a latitude of -180 do not match the map's readings, so the first draw, and the first
     * after `reset`, always recomputes.
     */
    private var lastZoomLevel = -1
    private var lastLatitude = -180.0
    private var lastUnit = 0
    private var lastScale = 0f
    private var barLength = 0
    private var barPixels = 0

    private var textOffset = 0

    private var bottomY = 0f

    private var mapView: TiledMapView? = null

    private var unitCache: DistanceScale? = null

    private val linePaint: Paint
    private var labelText = ""
    private val labelBox: LabelPainter

    private val appContext: Context

    private val centerPoint: GeoPoint

    /**
     * Changed by `setBottomMargin`; `baseBottomMargin` keeps the constructor value.
     */
    private var bottomMargin: Float = bottomMargin

    val baseBottomMargin: Float = bottomMargin

    private val tickHalfHeight: Float

    init {
        linePaint = Paint().apply {
            this@apply.color = Color.BLACK
            this@apply.strokeWidth = strokeWidth
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        labelBox = LabelPainter(context).apply {
            setTextColor(Color.BLACK)
            setStrokeColor(Color.LTGRAY)
            setTextSize(context.resources.getDimension(R.dimen.text_size_normal))
        }

        appContext = context.applicationContext

        centerPoint = GeoPoint()

        context.resources.apply {
            val shadowSize = getDimension(R.dimen.stroke_width)
            // Gives lines a white shadow whose blur and offsets all equal `stroke_width`.
            linePaint.setShadowLayer(shadowSize, shadowSize, shadowSize, Color.WHITE)

            tickHalfHeight = getDimension(R.dimen.padding_small)
        }
    }

    fun reset() {
        lastZoomLevel = -1
        lastLatitude = -180.0
        lastUnit = 0
        lastScale = 0f
    }

    /**
     * Set a new bottom margin if there has been a change.
     *
     * @param margin The margin from the MapView's bottom.
     * @return Returns `true`, if the value actually has changed, `false` otherwise.
     */
    fun setBottomMargin(margin: Float): Boolean {
        // Exact float comparison: passing the current value returns `false` and does nothing.
        if (bottomMargin != margin) {
            bottomMargin = margin

            // Before the first draw `mapView` is null and only the margin is stored; the first
            // draw's recompute applies it. After that, `bottomY` must be updated here, because
            // draws without map changes reuse the cached baseline.
            mapView?.also {
                bottomY = (it as View).bottom - margin
            }
            return true
        }

        return false
    }

    /**
     * Returns the distance scale for the map's current resolution and the given unit system.
     */
    private fun selectScaleUnit(mapView: TiledMapView, unit: Int): DistanceScale {
        val distance = mapView.metersPerPixel
        // Unit system 2 selects miles; any other value selects meters.
        val scaleUnit = if (unit == 2)
            DistanceScale.DistanceUnit.Miles
        else
            DistanceScale.DistanceUnit.Meters
        return getOrCreateScale(distance, scaleUnit)
    }

    private fun getOrCreateScale(distance: Double, unit: DistanceScale.DistanceUnit): DistanceScale {
        val cache = unitCache
        return if (cache != null) {
            // The cached scale is reused, and whatever `setDistance` returns becomes the result.
            cache.setDistance(distance, unit)
        } else {
            DistanceScale(distance, unit).also {
                unitCache = it
            }
        }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, target: MapOverlay2.DrawTarget, matrix: Matrix?) {
        val zoom = mapView.zoomLevel
        mapView.resolveMapCenter(centerPoint)

        val v = mapView as View

        val latitude = centerPoint.latitude
        val scale = mapView.baseScale * mapView.overZoomFactor
        val unit = UnitFormatter.unitSystem

        if (mapView.isInitialized
            || zoom != lastZoomLevel
            || Math.abs(latitude - lastLatitude) > 0.1
            || scale != lastScale
            || unit != lastUnit
        ) {
            val scaleUnit = selectScaleUnit(mapView, unit)

            // `barLength` is what `findScale` picks for at most `maxBarPixels`. Dividing by the
            // per-pixel distance gives the width, truncated: 500 over 2.5 per pixel gives 200 px,
            // so `textOffset` is 100.
            barLength = scaleUnit.findScale(maxBarPixels)
            barPixels = (barLength / scaleUnit.distance).toInt()

            textOffset = barPixels shr 1
            labelText = scaleUnit.format(appContext, barLength)

            lastZoomLevel = zoom
            lastLatitude = latitude
            lastScale = scale
            lastUnit = unit

            // The baseline is taken from the view's current bottom on each recompute.
            bottomY = v.bottom - bottomMargin

            this.mapView = mapView
        }

        if (scaleStyle == 1) {
            drawRightBar(canvas, bottomY, v.width.toFloat())
        } else {
            drawLeftBar(canvas, bottomY)
        }
    }

    private fun drawLeftBar(canvas: Canvas, bottomY: Float) {
        val x1 = startX
        val x2 = startX + barPixels
        // render horizontal line
        canvas.drawLine(x1, bottomY, x2, bottomY, linePaint)

        val half = tickHalfHeight

        val y1 = bottomY - half
        val y2 = bottomY + half
        // start of line
        canvas.drawLine(x1, y1, x1, y2, linePaint)
        // end of line
        canvas.drawLine(x2, y1, x2, y2, linePaint)

        // write scale description at its center
        labelBox.drawText(canvas, labelText, x1 + textOffset, y1)
    }

    private fun drawRightBar(canvas: Canvas, bottomY: Float, viewWidth: Float) {
        // The bar ends `startX` from the right edge: with width 1080, `startX` 20 and a 200 px
        // bar, x1 = 860 and x2 = 1060.
        val x1 = viewWidth - (startX + barPixels)
        val x2 = barPixels + x1
        // render horizontal line
        canvas.drawLine(x1, bottomY, x2, bottomY, linePaint)

        // render vertical start/stop lines
        val half = tickHalfHeight
        val y1 = bottomY - half
        val y2 = bottomY + half
        canvas.drawLine(x1, y1, x1, y2, linePaint)
        canvas.drawLine(x2, y1, x2, y2, linePaint)

        // write scale description at its center
        labelBox.drawText(canvas, labelText, x1 + textOffset, y1)
    }
}
