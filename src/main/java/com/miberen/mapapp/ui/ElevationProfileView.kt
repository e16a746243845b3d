/*
 * Renders an ElevationProfile as a filled line chart scaled to the padded content area. The
 * setters store the profile, the start offset and the scale cap, then invalidate. onDraw maps each
 * point's distance to x and its elevation to y, using the range from elevationRange.
 * computeXyScaleString uses the same range, so the reported exaggeration matches the drawing.
 * setData builds a profile from GeoPoint2 points through ElevationProfile.load and shows it in the
 * callback, while copyFrom copies all display state from another instance of this view.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.miberen.mapapp.views.ClonableView
import geo2.ElevationProfile
import geo2.GeoPoint2
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min

/**
 * Draws an elevation profile (elevation over distance) with its min/max elevation lines and labels, and an
 * optional cursor at a distance.
 */
class ElevationProfileView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), ClonableView {

    /** The paints and switches the chart is drawn with. */
    class AxisViewResources(ctx: Context) {
        /**
         * Display metrics convert the sp and dp sizes below into pixels for the current screen.
         */
        private val dm = ctx.resources.displayMetrics
        val axisTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, dm)
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 100, 200)
            style = Paint.Style.STROKE
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, dm)
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(60, 0, 100, 200)
            style = Paint.Style.FILL
        }
        val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            style = Paint.Style.STROKE
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm)
            // The dash pattern is 8 px on and 6 px off in raw pixels, not scaled by density.
            pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, dm)
        }
        val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm)
        }
        /** Whether the min/max elevation and distance labels are drawn. */
        var showLabels = true
    }

    /**
     * Public, so callers can change the paints or showLabels; copyFrom copies only showLabels from
     * another view.
     */
    val avRes = AxisViewResources(ctx)

    /**
     * While this is null, onDraw draws nothing and the scale string is empty.
     */
    private var profile: ElevationProfile? = null
    private var xStartOffset = 0f
    /**
     * Zero or less means no cap; elevationRange widens the range only when this is positive.
     */
    private var xyScaleMax = 0.0
    /**
     * Negative means no cursor; a non-negative distance is clamped into 0..totalDistance when
     * drawn.
     */
    private var cursorDistance = -1.0
    private val path = Path()
    private val fillPath = Path()
    /**
     * Kilometres and the scale get one optional decimal and elevation gets whole metres: 12.34 km
     * shows as 12.3 and 1234.6 m as 1235.
     */
    private val distFormat = DecimalFormat("0.#")
    private val elevFormat = DecimalFormat("0")
    private val scaleFormat = DecimalFormat("0.#")

    /** The vertical exaggeration of the drawn profile, e.g. "1:25". */
    val xyScaleString: String
        /**
         * The JvmName keeps this getter's JVM signature from clashing with the explicit
         * getXyScaleString function below.
         */
        @JvmName("xyScaleStringValue") get() = computeXyScaleString()

    /** Same as [xyScaleString]. */
    fun getXyScaleString(): String = computeXyScaleString()

    /** Caps the vertical exaggeration (0 = none), so flat profiles are not blown up. */
    fun setXyScaleMax(maxScale: Double) {
        xyScaleMax = maxScale
        invalidate()
    }

    /** Distance (m) the x axis labels start at, e.g. for a part of a longer track. */
    fun setXStartOffset(offset: Float) {
        xStartOffset = offset
        invalidate()
    }

    /** Shows the given profile and calls [onSet] once it is shown. */
    fun setElevationProfile(p: ElevationProfile?, onSet: () -> Unit) {
        // onSet runs right after invalidate, before the next onDraw has happened, so "shown" here
        // means scheduled for drawing.
        profile = p
        invalidate()
        onSet()
    }

    /** Shows an already loaded profile; the callback gets it at once. */
    fun setDataSet(p: ElevationProfile, cb: ElevationProfile.ProfileLoadCallback?) {
        profile = p
        invalidate()
        cb?.onLoaded(p)
    }

    /** Builds the profile from the points (those that are [GeoPoint2]) in the background, then shows it. */
    fun setData(points: List<*>?, cb: ElevationProfile.ProfileLoadCallback?) {
        // Entries that are not GeoPoint2 are dropped; a null list becomes empty and is still
        // passed to load.
        val gps = points?.filterIsInstance<GeoPoint2>() ?: emptyList()
        ElevationProfile().load(gps, object : ElevationProfile.ProfileLoadCallback {
            override fun onLoaded(profile: ElevationProfile) {
                // The profile is replaced only on success; on failure the previously shown profile
                // stays.
                this@ElevationProfileView.profile = profile
                invalidate()
                cb?.onLoaded(profile)
            }

            override fun onFailed() {
                cb?.onFailed()
            }
        })
    }

    /** Moves the cursor to the given distance (m) along the profile; a negative one hides it. */
    fun updateCursor(ctx: Context, distance: Double) {
        cursorDistance = distance
    }

    override fun copyFrom(other: View) {
        // Any other view type is ignored, leaving this view unchanged.
        if (other !is ElevationProfileView) return
        profile = other.profile
        xStartOffset = other.xStartOffset
        xyScaleMax = other.xyScaleMax
        cursorDistance = other.cursorDistance
        avRes.showLabels = other.avRes.showLabels
        invalidate()
    }

    /**
     * Both sizes exclude padding and can be zero or negative before layout, which onDraw and
     * computeXyScaleString check for.
     */
    private fun chartWidth() = (width - paddingLeft - paddingRight).toFloat()
    private fun chartHeight() = (height - paddingTop - paddingBottom).toFloat()

    private fun elevationRange(p: ElevationProfile): Pair<Double, Double> {
        var lo = p.minElevation
        var hi = p.maxElevation
        // A profile flatter than 1 m is widened by half a metre on each side, so the y mapping
        // never divides by zero: min=max=100 gives 99.5..100.5.
        if (hi - lo < 1.0) {
            lo -= 0.5
            hi += 0.5
        }
        // With a capped exaggeration the elevation range is widened until the scale stays within the cap.
        if (xyScaleMax > 0 && p.totalDistance > 0 && chartWidth() > 0 && chartHeight() > 0) {
            // This is the smallest elevation range that keeps the exaggeration within the cap. A
            // 10000 m track in 1000x200 px with cap 10 needs 10000/1000*200/10 = 200 m, so a 50 m
            // spread is widened to 200 m around its midpoint.
            val minRange = p.totalDistance / chartWidth() * chartHeight() / xyScaleMax
            if (hi - lo < minRange) {
                val mid = (hi + lo) / 2
                lo = mid - minRange / 2
                hi = mid + minRange / 2
            }
        }
        return Pair(lo, hi)
    }

    /**
     * Uses the same range as onDraw, so the string describes what is drawn; it is empty without a
     * profile or a positive size.
     */
    private fun computeXyScaleString(): String {
        val p = profile ?: return ""
        val w = chartWidth()
        val h = chartHeight()
        if (p.totalDistance <= 0 || w <= 0 || h <= 0) return ""
        val (lo, hi) = elevationRange(p)
        // metres per pixel horizontally over metres per pixel vertically
        val scale = (p.totalDistance / w) / ((hi - lo) / h)
        // With the numbers above, the scale is 10 / 1 = 10, giving "1:10". The unwidened 50 m
        // range would give 10 / 0.25 = 40, that is 1:40.
        return "1:" + scaleFormat.format(scale)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = profile ?: return
        val pts = p.points ?: return
        // A line needs at least two points, and x() divides by totalDistance, so a zero distance
        // draws nothing.
        if (pts.size < 2 || p.totalDistance <= 0) return
        val w = chartWidth()
        val h = chartHeight()
        if (w <= 0 || h <= 0) return
        val (lo, hi) = elevationRange(p)
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        // x grows with distance from the left padding; y is flipped so higher elevations lie
        // nearer the top.
        fun x(d: Double) = left + (d / p.totalDistance * w).toFloat()
        fun y(e: Double) = top + h - ((e - lo) / (hi - lo) * h).toFloat()

        path.reset()
        fillPath.reset()
        // The fill path starts on the bottom edge below the first point, follows the profile and
        // returns to the bottom below the last point, so closing it encloses the area under the
        // curve.
        fillPath.moveTo(x(pts[0].distance), top + h)
        pts.forEachIndexed { i, pp ->
            val px = x(pp.distance)
            val py = y(pp.elevation)
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            fillPath.lineTo(px, py)
        }
        fillPath.lineTo(x(pts.last().distance), top + h)
        fillPath.close()
        // The fill is drawn first so the line lies on top of it.
        canvas.drawPath(fillPath, avRes.fillPaint)
        canvas.drawPath(path, avRes.linePaint)

        // These dashed lines mark the profile's real min and max, which lie inside the drawn range
        // when elevationRange has widened it.
        val yMax = y(p.maxElevation)
        val yMin = y(p.minElevation)
        canvas.drawLine(left, yMax, left + w, yMax, avRes.dashPaint)
        canvas.drawLine(left, yMin, left + w, yMin, avRes.dashPaint)
        // Each distance mark becomes a full-height vertical dashed line at its x position.
        for (mark in p.distanceMarks) {
            val mx = x(mark)
            canvas.drawLine(mx, top, mx, top + h, avRes.dashPaint)
        }

        if (avRes.showLabels) {
            canvas.drawText(elevFormat.format(p.maxElevation) + " m", left, yMax - 2f, avRes.labelPaint)
            // The min label hangs below its line but is kept from going past the chart's bottom
            // edge.
            canvas.drawText(elevFormat.format(p.minElevation) + " m", left, min(top + h, yMin + avRes.labelPaint.textSize), avRes.labelPaint)
            // The start offset is added so a part of a track shows its absolute end distance,
            // right-aligned by the measured text width: offset 2000 and distance 3456 give "5.5
            // km".
            val endText = distFormat.format((xStartOffset + p.totalDistance) / 1000.0) + " km"
            canvas.drawText(endText, left + w - avRes.axisTextPaint.measureText(endText), top + h, avRes.axisTextPaint)
            // The start label is drawn only for a positive offset.
            if (xStartOffset > 0f) {
                canvas.drawText(distFormat.format(xStartOffset / 1000.0) + " km", left, top + h, avRes.axisTextPaint)
            }
        }

        if (cursorDistance >= 0) {
            // Out-of-range distances are clamped, so a cursor past the end sits on the right edge.
            val cx = x(max(0.0, min(cursorDistance, p.totalDistance)))
            canvas.drawLine(cx, top, cx, top + h, avRes.cursorPaint)
        }
    }
}
