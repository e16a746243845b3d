/*
 * Draws a heading dial whose ring of cardinal letters and ticks turns by the negative heading. The
 * numeric heading, its unit and a compass-point name are written in the center. setOrientation and
 * setCourseToDestination just store angles. onDraw reads them, picks degree or 400-step tick marks
 * from UnitFormatter.compassUnit, and adds a course arrow once a course has been set.
 * onSizeChanged derives the radius, the dart and arrow paths, the cardinal text size and the
 * compact and marker flags from the smaller side, and must run before the first draw because both
 * paths are lateinit.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.LocationTracker
import styles.StyleableIds
import com.miberen.mapapp.ui.DashEffects
import geo2.Orientation
import java.text.DecimalFormat
import kotlin.math.max
import res.ColorRes
import res.DimenRes

class HeadingDialView(context: Context, attrs: AttributeSet?) :
    TargetBearingView(context, attrs, true), ClonableView {

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    /**
     * Thin stroke width, also used as the unit for the size thresholds in onSizeChanged and for
     * the shadow offsets.
     */
    private val baseStroke = resources.getDimension(DimenRes.stroke_thin)
    private val labelSpacing = resources.getDimension(DimenRes.stroke_medium)
    private var tickLength = resources.getDimension(DimenRes.tick_length)
    private var minorTickLength = resources.getDimension(DimenRes.tick_length_minor)
    /**
     * Formats the 400-step tick numbers as whole numbers without grouping.
     */
    private val degreeFormat = DecimalFormat("####")

    private var heading = 0f
    private var course = 0f
    /**
     * Set only by setCourseToDestination; nothing here resets it.
     */
    private var hasCourse = false

    /**
     * compact hides the inner deco, the degree labels and the unit line, and shifts the cardinal
     * letters.
     */
    private var compact = false
    /**
     * Only gates the drawTargetMarker call in onDraw.
     */
    private var showMinorTicks = true

    private val northLinePaint: Paint
    private val tickPaint: Paint
    private val cardinalPaint: Paint
    private val circlePaint: Paint
    private val innerDecoPaint: Paint
    private val valuePaint: Paint
    private val unitPaint: Paint
    private val headingLabelPaint: Paint
    private val degreeTextPaint: Paint

    private val backgroundPaint: Paint
    private val borderPaint: Paint

    private lateinit var pathInnerDeco: Path

    private lateinit var targetArrowPath: Path
    /**
     * A single instance handed to UnitFormatter.formatAngle on each draw.
     */
    private val headingValue: Measurement = Measurement()

    init {
        // The tick, cardinal, degree, value and unit paints share the tickColor attribute, which
        // is white when absent or when the view has no attributes.
        val styledCol : Int = if (attrs != null) {

            val ta = context.obtainStyledAttributes(attrs, StyleableIds.HeadingDial)
            val bearingTickColor = ta.getColor(StyleableIds.HeadingDial_tickColor, Color.WHITE)
            // The TypedArray is recycled once the color is read and must not be used afterwards.
            ta.recycle()
            bearingTickColor
        } else
            Color.WHITE

        northLinePaint = Paint()
        northLinePaint.style = Paint.Style.STROKE
        northLinePaint.isAntiAlias = true
        northLinePaint.color = Color.WHITE
        northLinePaint.strokeWidth = resources.getDimension(DimenRes.stroke_wide)

        // Copies the north-line paint's stroke style and antialiasing, then thins the stroke and
        // applies the styled color.
        tickPaint = Paint(northLinePaint)
        tickPaint.strokeWidth = resources.getDimension(DimenRes.stroke_thin)
        tickPaint.color = styledCol

        circlePaint = Paint()
        circlePaint.style = Paint.Style.STROKE
        circlePaint.isAntiAlias = true
        circlePaint.color = Color.parseColor("#ffcccccc")
        circlePaint.strokeWidth = resources.getDimension(DimenRes.stroke_thin)

        cardinalPaint = Paint()
        cardinalPaint.isAntiAlias = true
        cardinalPaint.color = styledCol
        cardinalPaint.textSize = resources.getDimension(DimenRes.text_size_large)
        cardinalPaint.textAlign = Paint.Align.CENTER
        cardinalPaint.typeface = Typeface.DEFAULT_BOLD

        degreeTextPaint = Paint()
        degreeTextPaint.isAntiAlias = true
        degreeTextPaint.color = styledCol
        degreeTextPaint.textSize = resources.getDimension(DimenRes.text_size_small)
        degreeTextPaint.textAlign = Paint.Align.CENTER

        innerDecoPaint = Paint()
        innerDecoPaint.isAntiAlias = true
        innerDecoPaint.style = Paint.Style.FILL
        innerDecoPaint.color = Color.WHITE

        valuePaint = Paint()
        valuePaint.isAntiAlias = true
        valuePaint.color = styledCol
        valuePaint.textAlign = Paint.Align.CENTER
        valuePaint.typeface = Typeface.DEFAULT_BOLD
        valuePaint.textSize = resources.getDimension(DimenRes.text_size_value)

        unitPaint = Paint()
        unitPaint.isAntiAlias = true
        unitPaint.color = styledCol
        unitPaint.textAlign = Paint.Align.CENTER
        unitPaint.textSize = resources.getDimension(DimenRes.text_size_unit)

        // Starts as a copy of valuePaint (bold, centered, styled color) with a smaller label size.
        headingLabelPaint = Paint(valuePaint)
        headingLabelPaint.textSize = resources.getDimension(DimenRes.text_size_label)

        backgroundPaint = Paint()
        backgroundPaint.color = ContextCompat.getColor(context, ColorRes.dial_target_arrow_fill)
        // An alpha of 204 out of 255 leaves the arrow fill partly transparent.
        backgroundPaint.alpha = 204
        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        if (!isInEditMode) {
            backgroundPaint.setShadowLayer(baseStroke * 2, baseStroke, baseStroke, Color.parseColor("#88888888"))
        }

        borderPaint = Paint()
        borderPaint.color = ContextCompat.getColor(context, ColorRes.dial_target_arrow_stroke)
        borderPaint.isAntiAlias = true
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = resources.getDimension(DimenRes.stroke_thin)
    }

    /**
     * Creates a simple diamond path with the given size, centered on the origin.
     *
     * @param size The base size of the diamond.
     * @return The diamond-shaped path.
     */
    private fun createDiamondPath(size: Float): Path {
        val path = Path()
        // The points (0,-0.5s), (s,0), (0,-2s), (-s,0) form a dart pointing toward negative y with
        // a notch at its base. Example: size 10 puts the tip at y -20, the wings at x ±10 and the
        // notch at y -5.
        path.moveTo(0f, -.5f * size)
        path.lineTo(1f * size, 0f)
        path.lineTo(0f, -2f * size)
        path.lineTo(-1f * size, 0f)
        path.close()
        return path
    }

    /**
     * Draws the target-bearing arrow inside the compass ring.
     *
     * @param canvas The canvas.
     */
    private fun drawTargetArrow(canvas: Canvas) {
        canvas.save()
        canvas.translate(centerX, centerY)
        // The relative angle is course − heading plus 180°; course 90 and heading 30 give 240°.
        // The fill is drawn before the border so the stroke sits on top.
        canvas.rotate(course - heading + 180f)

        canvas.drawPath(targetArrowPath, backgroundPaint)
        canvas.drawPath(targetArrowPath, borderPaint)

        canvas.restore()
    }

    /**
     * Draws the compass inner circle deco.
     */
    private fun drawInnerDeco(canvas: Canvas) {
        canvas.save()
        canvas.translate(centerX, centerY)
        // The canvas turns opposite to the heading so the first dart stays on north.
        canvas.rotate(-heading, 0f, 0f)

        for (i in 0..3) {
            canvas.save()
            innerDecoPaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.rotate(i * 90f, 0f, 0f)
            // After its quarter turn, each dart moves halfway out from the center; index 0 takes
            // the north color.
            canvas.translate(0f, (-0.5f) * radius)
            canvas.drawPath(pathInnerDeco, innerDecoPaint)
            canvas.restore()
        }

        canvas.restore()
    }

    private fun drawHeadingText(canvas: Canvas) {
        // Lines stack downward from just below center: the value, the optional unit line, then the
        // compass point.
        var yPos = centerY + valuePaint.descent()

        val uf = UnitFormatter
        val displayValueAndUnit = uf.formatAngle(heading, headingValue)
        canvas.drawText(displayValueAndUnit.value.toString(), centerX, yPos, valuePaint)

        if (!compact) {
            yPos += valuePaint.textSize / 2
            canvas.drawText(displayValueAndUnit.format(context), centerX, yPos, unitPaint)
        }

        // unitPaint.textSize is added whether or not the unit line was drawn.
        yPos += unitPaint.textSize + headingLabelPaint.descent() + labelSpacing
        val cpString = uf.toCompassPoint(heading)
        canvas.drawText(cpString, centerX, yPos, headingLabelPaint)
    }

    /**
     * Draws the cardinal ticks and bearings (N, E, S, W).
     */
    private fun drawCardinalMarks(canvas: Canvas) {
        canvas.save()

        // Marks start at the view's top edge (y 0), not at the circle, and each 90° turn about the
        // center places the next letter.
        for (i in 0..3) {
            northLinePaint.color = if (i == 0) {
                mainMarkerNorthColor
            } else
                mainMarkerColor

            // Each letter takes its line's color; after the loop, both paints keep the last,
            // non-north color.
            cardinalPaint.color = northLinePaint.color
            canvas.drawLine(centerX, 0f, centerX, tickLength, northLinePaint)
            var yPos = tickLength + cardinalPaint.textSize
            if (compact) {
                // In compact mode the letter moves down by one base stroke minus the font's
                // descent.
                yPos += 1 * baseStroke - cardinalPaint.descent()
            }
            canvas.drawText(CompassView.cardinalLabels[i], centerX, yPos, cardinalPaint)
            canvas.rotate(90f, centerX, centerY)
        }

        canvas.restore()
    }

    /**
     * Draws the whole compass dial with labels and ticks along the ring, using degrees.
     *
     * @param canvas The canvas to draw on.
     */
    private fun drawDegreeMarks(canvas: Canvas) {
        canvas.save()
        // drawCardinalMarks makes four 90° turns inside its own save and restore, so the degree
        // ticks after it start again from north.
        canvas.rotate(-heading, centerX, centerY)

        drawCardinalMarks(canvas)

        canvas.save()

        // tickAngles are increments. Their running sums 30, 60, 120, 150, 210, 240, 300, 330 match
        // tickLabels and skip the cardinal positions.
        for (i in 0 until tickAngles.size) {

            canvas.rotate(tickAngles[i], centerX, centerY)
            // Each tick spans from tickLength − minorTickLength to tickLength, ending where the
            // cardinal lines end.
            canvas.drawLine(centerX, tickLength - minorTickLength, centerX, tickLength, tickPaint)
            if (!compact) {
                // The label baseline is offset by the cardinal letter size, which puts the numbers
                // level with the letters.
                canvas.drawText(tickLabels[i], centerX, tickLength + cardinalPaint.textSize, degreeTextPaint)
            }
        }

        canvas.restore()

        canvas.restore()
    }

    /**
     * Draws the whole compass dial with labels and ticks along the ring, in steps of 400 units.
     *
     * @param canvas The canvas to draw on.
     */
    private fun drawMilitaryMarks(canvas: Canvas) {
        canvas.save()
        canvas.rotate(-heading, centerX, centerY)

        drawCardinalMarks(canvas)

        // Running count on the 400-step scale. The labels read 400, 800, 1200, 2000, … 6000,
        // skipping 1600, 3200, 4800 and 6400, which fall on cardinal positions.
        var sm = 0

        for (i in 0..3) {
            for (j in 0..2) {
                canvas.rotate(LocationTracker.milsToDegrees(400), centerX, centerY)
                sm += 400
                canvas.drawLine(centerX, tickLength - minorTickLength, centerX, tickLength, tickPaint)
                if (!compact) {
                    canvas.drawText(degreeFormat.format(sm.toLong()), centerX, tickLength + cardinalPaint.textSize, degreeTextPaint)
                }
            }
            // the cardinal position is labelled by drawCardinalMarks
            sm += 400
            // An extra turn past the cardinal position, so the next quadrant starts after it.
            canvas.rotate(LocationTracker.milsToDegrees(400), centerX, centerY)
        }

        canvas.restore()
    }

    // ------------------------------------------------------------
    // ClonableView
    // ------------------------------------------------------------
    override fun copyFrom(other: View) {
        if (other is HeadingDialView) {
            // Only the sensor flag and heading are copied; course state is left as it is.
            registerSensorListener = other.registerSensorListener
            heading = other.heading
        }
    }

    // ------------------------------------------------------------
    // Impl: TargetBearingView
    // ------------------------------------------------------------
    override fun setOrientation(orientation: Orientation) {
        // Stored as is; the draw methods negate it when they rotate.
        heading = orientation.azimuth
    }

    // ------------------------------------------------------------
    // Android-View
    // ------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawCircle(centerX, centerY, radius, circlePaint)
        if (!compact) drawInnerDeco(canvas)

        val uf = UnitFormatter
        // A compassUnit of 10 selects degree marks, and any other value draws the 400-step marks.
        if (uf.compassUnit == 10) {
            drawDegreeMarks(canvas)
        } else {
            drawMilitaryMarks(canvas)
        }

        if (hasCourse) drawTargetArrow(canvas)

        drawHeadingText(canvas)
        if (showMinorTicks) drawTargetMarker(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
        val currsize = Math.min(w, h)
        // The circle's radius leaves one stroke width inside the shorter half-side.
        radius = Math.min(viewWidth, viewHeight) / 2f - circlePaint.strokeWidth

        // The dart's base size is a tenth of the radius.
        pathInnerDeco = createDiamondPath(radius / 10f)

        // The letter size is a tenth of the smaller side, clamped between the small and large text
        // dimensions. A 300 px side gives 30 unless a bound cuts it.
        cardinalPaint.textSize = maxOf(
            resources.getDimension(DimenRes.text_size_small), // min text size
            minOf(
                currsize.toFloat() / 10f,
                resources.getDimension(DimenRes.text_size_large) // max text size
            )
        )

        // The arrow's size basis is the smaller side divided by 2.7, at least 1.
        targetArrowPath = DashEffects.createArrowPath(max(1f, currsize.toFloat() / 2.7f))

        // Both thresholds scale with the thin stroke dimension. With a 2 px stroke, the marker
        // shows above 200 px and compact applies below 300 px.
        showMinorTicks = currsize > baseStroke * 100
        compact = currsize < baseStroke * 150
    }

    override fun setCourseToDestination(courseDeg: Float) {
        hasCourse = true
        course = courseDeg
    }

    companion object {
        private val tickAngles = floatArrayOf(30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f)
        private val tickLabels = arrayOf("30", "60", "120", "150", "210", "240", "300", "330")
    }
}
