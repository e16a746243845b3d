/*
 * Draws a horizontal strip compass whose scale scrolls with the heading: 180 degrees, or 3200 mil,
 * span the view width, with the current bearing at the center line. setOrientation splits the
 * rounded bearing into a major step (a multiple of 30 degrees or 800 mil) and a remainder. onDraw
 * places ticks at fixed scale positions shifted left by the remainder and labels them with
 * position plus major step. onSizeChanged supplies the width, text sizes and compact-label mode;
 * until it runs, width is 0 and every x position is 0. A course marker appears after
 * setCourseToDestination, and the background drawable and target marker are painted last, over the
 * scale.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.Callout
import com.miberen.mapapp.ui.ChartLabel
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import app.geo.GeoMath.calc as Calc
import app.geo.LocationTracker
import app.geo.UnitFormatter
import java.text.DecimalFormat
import java.util.HashMap
import kotlin.math.roundToInt
import libres.DrawableRes
import libres.StyleableIds
import res.ColorRes
import res.DimenRes
import geo2.Orientation

/**
 * Simple compass view using the simplest possible impl.
 *
 * attribs:
 * lightColor: color for ticks
 * darkColor: color for text
 * background: drawable drawn over the scale
 *
 * @param context the context
 * @param attrs the XML attributes if any
 */
class CompassView2(context: Context, attrs: AttributeSet?) : TargetBearingView(context, attrs, true), ClonableView {

    /**
     * Azimuth reduced with % 360, which keeps the sign of the sensor value, so it lies in (-360,
     * 360).
     */
    private var bearing: Float = 0f
    /**
     * Holds the rounded bearing truncated toward zero to a multiple of 30 (degrees) or 800 (mil);
     * it is added to each scale position to get the label value.
     */
    private var majorOffset: Int = 0 // different mayor step depending on compass unit

    /**
     * Remainder of the rounded bearing after that step; subtracting it from each scale position
     * moves the ticks so the bearing sits at the center.
     */
    private var minorOffset: Int = 0 // different minor step depending on compass unit

    private var courseDegrees: Float = 0f

    /** If true a course is known and should be displayed */
    private var hasCourse = false

    /** If true the scale uses mil instead of degrees. */
    private var milMode: Boolean = false

    /** Use compact labels (degree numbers w/o trailing zero). */
    private var compactLabels: Boolean = false

    /**
     * View size cached by onSizeChanged and used for all x positions and tick lengths.
     */
    private var width: Float = 0f
    private var height: Float = 0f

    private var leftLimit: Float = 0f
    private var rightLimit: Float = 0f

    /**
     * Defaults that loadStyle may replace before the paints below read them.
     */
    private var lightColor = Color.parseColor("#ffcccccc")
    private var darkColor = Color.parseColor("#ffaaaaaa")
    private val northColor = ContextCompat.getColor(context, ColorRes.northColor)
    private val courseColor = Color.parseColor("#ffff1313")

    /**
     * Size of the compass-point text, replaced in onSizeChanged; those labels are also lowered by
     * a third of it.
     */
    private var labelSize: Float = 16f

    private val textSizeNormal = resources.getDimension(DimenRes.textSizeNormal)
    private val tickLengthSmall = resources.getDimension(DimenRes.tickLengthSmall)
    private val tickLengthLarge = resources.getDimension(DimenRes.tickLengthLarge)
    private val courseMarkerRadius = resources.getDimension(DimenRes.courseMarkerRadius)
    private val showMarkers = true

    /**
     * Formats whole mil values with no grouping separators and no fraction digits.
     */
    private val degreeFormat = DecimalFormat("####")

    /**
     * Declared before the init block so loadStyle can keep it as the fallback when the attribute
     * gives no drawable.
     */
    private var backgroundDrawable: Drawable? = ContextCompat.getDrawable(context, DrawableRes.compassBackground)

    /**
     * Runs before the paint properties below are initialized, because Kotlin initializes in
     * declaration order; this is what lets colors loaded from the attributes reach the paints.
     */
    init {
        if (attrs != null) {
            loadStyle(attrs)
        }
    }

    /**
     * Used for numeric labels and for major ticks; its text size starts at the courseMarkerRadius
     * dimension and is replaced in onSizeChanged.
     */
    private val labelPaint: Paint = Paint().apply {
        color = darkColor
        strokeWidth = resources.getDimension(DimenRes.textSizeNormal)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
        textSize = resources.getDimension(DimenRes.courseMarkerRadius)
    }

    private val tickPaint: Paint = Paint().apply {
        color = lightColor
        strokeWidth = resources.getDimension(DimenRes.textSizeNormal)
    }

    /**
     * Compass-point paint; its color is reassigned for each label while drawing and its text size
     * is set in onSizeChanged.
     */
    private val northPaint: Paint = Paint().apply {
        color = lightColor
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.northStrokeWidth)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }

    /**
     * Stroked circle whose color drawCourseMarker switches between northColor and courseColor.
     */
    private val courseMarkerPaint: Paint = Paint().apply {
        color = northColor
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.textOffset)
    }

    /**
     * Maps formatted mil text to its TextLabel so each label object is built once; a cached label
     * keeps the text size and color labelPaint had when it was created.
     */
    private val labelCache = HashMap<String, Any>()

    private fun drawCourseMarker(canvas: Canvas) {

        // x falls outside the view when the course is more than 90 degrees from the bearing.
        var x = xForHeading(courseDegrees)

        // Clamps the marker so it stays fully visible at the nearer edge and switches to
        // courseColor to show the course is beyond the visible scale.
        if (x - courseMarkerRadius < 0f) {
            courseMarkerPaint.color = courseColor
            x = courseMarkerRadius
        } else if (x + courseMarkerRadius > canvas.width) {
            courseMarkerPaint.color = courseColor
            x = canvas.width - courseMarkerRadius
        } else {
            courseMarkerPaint.color = northColor
        }

        canvas.drawCircle(x, 12f, courseMarkerRadius, courseMarkerPaint)
    }

    private fun drawTickLabel(canvas: Canvas, degree: Int, x: Float, y: Float) {
        val d = normalizeDegrees(degree)

        val text: String
        val offsetY: Float
        val paint: Paint

        // Multiples of 90 get compass-point text and the bold paint, with north in its own color.
        if (d % 90 == 0) {
            northPaint.color = if (d == 0) mainMarkerNorthColor else mainMarkerColor
            text = UnitFormatter.toCompassPoint(d.toFloat())
            // drawText treats y as the baseline, so this moves the larger text down by a third of
            // labelSize.
            offsetY = y + labelSize / 3
            paint = northPaint
        } else {
            var s = Calc.normalizeDegreesInt(d).toString()
            // Compact mode drops one trailing zero, e.g. 120 becomes "12" and 30 becomes "3".
            if (compactLabels && s.endsWith('0')) {
                s = s.substring(0, s.length - 1)
            }
            text = s
            offsetY = y + 3
            paint = labelPaint
        }

        canvas.drawText(text, x, offsetY, paint)
    }

    private fun drawBigLabel(canvas: Canvas, mils: Int, x: Float, y: Float) {
        // Converted to degrees only to decide whether the position is cardinal; the numeric text
        // is formatted from the mil value.
        val d = normalizeDegrees(LocationTracker.milsToDegrees(mils).toInt())

        if (d % 90 == 0) {
            northPaint.color = if (d == 0) mainMarkerNorthColor else mainMarkerColor
            val text = UnitFormatter.toCompassPoint(d.toFloat())
            val offsetY = y + labelSize / 3
            canvas.drawText(text, x, offsetY, northPaint)
        } else {
            val label = formatBearing(mils)
            // Reuses the cached label for this text, otherwise builds one with the current
            // labelPaint values and stores it.
            val lab: ChartLabel = if (labelCache.containsKey(label)) {
                labelCache[label]!! as TextLabel
            } else {
                TextLabel(
                    context,
                    label,
                    labelPaint.textSize,
                    labelPaint.color,
                    Color.BLACK,
                    HorizontalAlign.CENTER,
                    VerticalAlign.CENTER,
                    textSizeNormal
                ).apply {
                    setBackgroundStyle(Callout.CalloutStyle.None)
                    labelCache[label] = this
                }
            }
            lab.draw(canvas, x, y + 3, 90f)
        }
    }

    /**
     * Draw the ticks and labels when using degrees.
     *
     * @param canvas the [Canvas] reference.
     */
    private fun drawTicks(canvas: Canvas) {
        // Seven positions from -90 to 90 in steps of 30, each shifted left by minorOffset and
        // labeled with its value plus majorOffset.
        for (i in -90..90 step 30) {
            drawTickMarks30(canvas, i)
            val x = xForDegrees(i - minorOffset)
            drawTickLabel(canvas, i + majorOffset, x, height / 2f)
        }
    }

    /**
     * Draw the ticks and labels when using mil.
     *
     * @param canvas the [Canvas] reference.
     */
    private fun drawLargeTicks(canvas: Canvas) {
        // Five positions from -1600 to 1600 in steps of 800, matching the 3200 mil span of
        // xForMil.
        for (i in -1600..1600 step 800) {
            drawTickMarks800(canvas, i)
            val x = xForMil(i - minorOffset)
            drawBigLabel(canvas, i + majorOffset, x, height / 2f)
        }
    }

    /**
     * Draw the small and big tick marks when using degrees.
     *
     * @param canvas the [Canvas] reference.
     * @param degrees amount of degrees
     */
    private fun drawTickMarks30(canvas: Canvas, degrees: Int) {
        // Minor ticks at +10 and +20; until excludes +30, which is the next position's major tick.
        for (i in (degrees+10) until (degrees+30) step 10) {
            val x = xForDegrees(i - minorOffset)
            canvas.drawLine(x, 0f, x, tickLengthSmall, tickPaint)
            canvas.drawLine(x, height, x, height - tickLengthSmall, tickPaint)
        }

        // big tick
        val x = xForDegrees(degrees - minorOffset)
        // The major tick uses labelPaint and the longer length, drawn in from both the top and
        // bottom edges.
        canvas.drawLine(x, 0f, x, tickLengthLarge, labelPaint)
        canvas.drawLine(x, height, x, height - tickLengthLarge, labelPaint)
    }

    /**
     * Draw the small and big tick marks when using mil.
     *
     * @param canvas the [Canvas] reference.
     * @param mils position in mil
     */
    private fun drawTickMarks800(canvas: Canvas, mils: Int) {
        // Minor ticks at +200, +400 and +600 mil.
        for (i in (mils+200) until (mils+800) step 200) {
            val x = xForMil(i - minorOffset)
            canvas.drawLine(x, 0f, x, tickLengthSmall, tickPaint)
            canvas.drawLine(x, height, x, height - tickLengthSmall, tickPaint)
        }
        val x = xForMil(mils - minorOffset)
        // big tick
        canvas.drawLine(x, 0f, x, tickLengthLarge, labelPaint)
        canvas.drawLine(x, height, x, height - tickLengthLarge, labelPaint)
    }

    private fun formatBearing(bearing: Int): String {
        // Wraps into 0..6399 for inputs from -6400 upward, e.g. -800 gives 5600 and 7200 gives
        // 800.
        val b = if (bearing < 0) bearing + 6400 else bearing % 6400
        return degreeFormat.format(b)
    }

    /**
     * Load the style attributes from the layout XML.
     *
     * @param attrs
     */
    private fun loadStyle(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, StyleableIds.CompassView)
        with(ta) {
            // The Elvis keeps the built-in drawable when the attribute is absent; the colors fall
            // back to their current values the same way.
            backgroundDrawable = getDrawable(StyleableIds.CompassView_background) ?: backgroundDrawable
            lightColor = getColor(StyleableIds.CompassView_lightColor, lightColor)
            darkColor = getColor(StyleableIds.CompassView_darkColor, darkColor)
        }
        // A TypedArray must be recycled once it has been read.
        ta.recycle()
    }

    /**
     * Wraps by one turn, e.g. -30 gives 330 and 390 gives 30.
     */
    private fun normalizeDegrees(degrees: Int) = if (degrees < 0) degrees + 360 else degrees % 360

    /**
     * Maps -90..90 degrees from center to 0..width, so 0 lands at width / 2.
     */
    private fun xForDegrees(degrees: Int): Float = (degrees + 90) * (width / 180f)

    private fun xForHeading(degrees: Float): Float {
        // Wraps the difference into [-180, 180]: course 350 and bearing 10 give 340, then -20, so
        // the marker sits 20 degrees left of center.
        var diff = (degrees - bearing) % 360
        if (diff > 180) diff -= 360 else if (diff < -180) diff += 360
        return (diff + 90) * (width / 180f)
    }

    /** calculate x position on the view for the given mil value. */
    private fun xForMil(mil: Int): Float = (mil + 1600) * (width / 3200f)

    /**
     * Copies the sensor flag, the orientation state and the course only from another CompassView2;
     * size, colors and milMode stay as they are.
     */
    override fun copyFrom(other: View) {
        if (other is CompassView2) {
            registerSensorListener = other.registerSensorListener
            bearing = other.bearing
            majorOffset = other.majorOffset
            minorOffset = other.minorOffset
            courseDegrees = other.courseDegrees
            hasCourse = other.hasCourse
        }
    }

    override fun setOrientation(orientation: Orientation) {
        bearing = orientation.azimuth % 360

        val minor: Int
        val major: Int
        // milMode holds the value set by the last onDraw, so a change of unit reaches these
        // offsets only after a redraw.
        if (milMode) {
            minor = LocationTracker.degreesToMils(bearing).roundToInt()
            minorOffset = minor % 800
            major = (minor / 800) * 800
        } else {
            // Example: bearing 47.6 rounds to 48, giving minorOffset 18 and major 30; integer
            // division and % truncate toward zero, so negative bearings give negative offsets.
            minor = bearing.roundToInt()
            minorOffset = minor % 30
            major = (minor / 30) * 30
        }

        majorOffset = major
    }

    override fun onDraw(canvas: Canvas) {
        // any compass unit other than degrees (10) is drawn as mil scale
        milMode = UnitFormatter.compassUnit != 10
        if (milMode) {
            drawLargeTicks(canvas)
        } else {
            drawTicks(canvas)
        }

        // draw some border lines
        canvas.drawLine(0f, 0f, width, 0f, tickPaint)
        canvas.drawLine(0f, height, width, height, tickPaint)

        // draw center line
        canvas.drawLine(width / 2f, 0f, width / 2f, height, tickPaint)

        // Only setCourseToDestination or copyFrom sets hasCourse, and nothing shown here clears
        // it.
        if (hasCourse) {
            drawCourseMarker(canvas)
        }

        // Drawn after the ticks and course marker, so it covers them; its bounds are reset each
        // frame to the current size.
        backgroundDrawable?.apply {
            setBounds(0, 0, width.toInt(), height.toInt())
            draw(canvas)
        }

        // showMarkers is always true, so the target marker is drawn every frame, on top of
        // everything else.
        if (showMarkers) drawTargetMarker(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()

        val mn = Math.min(w, h)

        // The numeric label size is 20% of the shorter side, clamped between the tickLengthLarge
        // and labelSizeMax dimensions.
        labelPaint.textSize = Math.min(
            resources.getDimension(DimenRes.labelSizeMax),
            Math.max(resources.getDimension(DimenRes.tickLengthLarge), mn * 0.2f)
        )

        // The compass-point text is 40% of the shorter side, but not below labelSizeMin.
        labelSize = Math.max(resources.getDimension(DimenRes.labelSizeMin), mn * 0.4f)
        northPaint.textSize = labelSize
        leftLimit = -labelSize
        rightLimit = width + labelSize

        // Small views switch to compact numeric labels.
        compactLabels = mn < textSizeNormal * 150
    }

    override fun setCourseToDestination(course: Float) {
        hasCourse = true
        // Once set, hasCourse stays true; later calls only replace the course.
        courseDegrees = Calc.normalizeDegrees(course)
    }

    companion object {

    }
}
