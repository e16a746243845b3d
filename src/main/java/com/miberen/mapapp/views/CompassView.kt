/*
 * Draws a compass dial whose face turns by the stored bearing so that N follows the device
 * orientation. It adds a center star, an optional arrow toward a destination course, and a
 * distance overlay. setOrientation, setCourseToDestination and setDistanceLabel only store values,
 * and onDraw reads them on the next redraw. onSizeChanged derives every size-dependent value from
 * the smaller view side: radii, text sizes, paths, and the flags that show ticks and overlay. It
 * must therefore run before the first onDraw, which the lateinit paths enforce.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.EmbossMaskFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.Measurement
import com.miberen.mapapp.ui.DashEffects
import geo2.Orientation
import kotlin.math.max
import res.ColorRes
import res.DimenRes

class CompassView(context: Context, attrs: AttributeSet?, registerSensorListener: Boolean = true) : TargetBearingView(context, attrs, registerSensorListener), ClonableView {

    /**
     * Radius of the ring stroke's centerline, set in onSizeChanged to half the smaller side minus
     * half the ring width.
     */
    private var dialRadius: Float = 0.toFloat()
    private var ringWidth: Int = 0
    private var labelOffset: Int = 0

    /**
     * Dial rotation in degrees. With smoothing off, setOrientation stores the negated azimuth, so
     * a heading of 30° gives -30 and the dial turns back to keep N on north.
     */
    private var bearing = 0f
    /**
     * Private, and only set to true by setCourseToDestination or copyFrom, so once a course
     * arrives the arrow stays enabled.
     */
    private var hasCourse = false
    private var course = 0f
    private var smoothOrientation = false

    private var viewWidth = 0
    private var viewHeight = 0
    private var centerX = 0f
    private var centerY = 0f

    /**
     * Built in onSizeChanged from the current size; reading any of these paths before the first
     * size change throws.
     */
    private lateinit var tickArrowPath: Path

    private lateinit var pathStarEven: Path
    private lateinit var pathStarOdd: Path

    private lateinit var targetArrowPath: Path

    private var distanceValue: Measurement? = null

    private val cardinalPaint = Paint()
    private val tickPaint = Paint()
    private val tickArrowPaint = Paint()
    private val targetArrowPaint = Paint()
    private val titlePaint = TextPaint()
    private val labelPaint = Paint()
    private val valuePaint = Paint()
    private val ringPaint = Paint()

    private val starPaint = Paint()
    private val starOutlinePaint = Paint()

    private var showDegreeTicks = true
    private var showDegreeLabels = true
    private var showMinorTicks = true
    private var showOverlay = true
    private var scale = 1f

    /**
     * Draws the distance text and reads its settings from the same XML attributes when the view is
     * inflated.
     */
    private val overlayRenderer: BearingLabels = BearingLabels(context)

    init {
        if (attrs != null) {
            overlayRenderer.loadAttributes(attrs)
        }

        val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

        labelPaint.color = Color.parseColor("#ffbbbbbb")
        labelPaint.isAntiAlias = true
        labelPaint.textSize = 12f

        valuePaint.color = labelPaint.color
        valuePaint.isAntiAlias = true
        valuePaint.textSize = 16f

        cardinalPaint.isAntiAlias = true
        cardinalPaint.color = Color.parseColor("#ff333333")
        cardinalPaint.textSize = 20f
        cardinalPaint.strokeWidth = 1.5f
        cardinalPaint.textAlign = Paint.Align.CENTER
        cardinalPaint.typeface = typeface

        tickPaint.isAntiAlias = true
        tickPaint.color = cardinalPaint.color
        tickPaint.textSize = 12f
        tickPaint.textAlign = Paint.Align.CENTER
        tickPaint.typeface = typeface
        tickPaint.strokeWidth = resources.getDimension(DimenRes.stroke_thin)

        titlePaint.isAntiAlias = true
        titlePaint.textSize = 18f
        titlePaint.typeface = Typeface.DEFAULT_BOLD
        titlePaint.style = Paint.Style.STROKE
        titlePaint.textAlign = Paint.Align.CENTER

        tickArrowPaint.isAntiAlias = true
        tickArrowPaint.style = Paint.Style.FILL

        targetArrowPaint.color = ContextCompat.getColor(context, ColorRes.compass_target_arrow)
        targetArrowPaint.isAntiAlias = true
        targetArrowPaint.style = Paint.Style.FILL
        // The shadow here and the ring's emboss filter are left off in the layout editor preview.
        if (!isInEditMode) targetArrowPaint.setShadowLayer(2f, 1f, 1f, Color.parseColor("#88888888"))

        ringPaint.isAntiAlias = true
        ringPaint.strokeWidth = resources.getDimension(DimenRes.stroke_medium)
        ringPaint.style = Paint.Style.STROKE
        ringPaint.color = Color.parseColor("#ff666666")
        if (!isInEditMode) ringPaint.maskFilter = EmbossMaskFilter(floatArrayOf(1f, 1f, 1f), 0.4f, 10f, 8.2f)

        starPaint.isAntiAlias = true
        starPaint.style = Paint.Style.FILL
        starPaint.color = Color.parseColor("#ffdece62")

        starOutlinePaint.isAntiAlias = true
        starOutlinePaint.style = Paint.Style.FILL
        starOutlinePaint.strokeWidth = .3f
        starOutlinePaint.color = Color.parseColor("#ff666666")
    }


    /**
     * Draws the target-bearing arrow inside the compass ring.
     *
     * @param canvas The canvas.
     * @param cx The center x of the compass view.
     * @param cy The center y of the compass view.
     */
    private fun drawTargetArrow(canvas: Canvas, cx: Float, cy: Float) {
        canvas.save()
        canvas.translate(cx, cy)
        // Rotation is course + bearing + 180. Since bearing holds the negated azimuth, this gives
        // the course relative to the heading. Example: course 90 and azimuth 30 give bearing -30
        // and a rotation of 240°.
        canvas.rotate(course + bearing + 180f)

        canvas.drawPath(targetArrowPath, targetArrowPaint)

        canvas.restore()
    }

    /**
     * Draws the compass star-like icon in the center.
     *
     * @param canvas The canvas.
     * @param cx The center x of the compass view.
     * @param cy The center y of the compass view.
     */
    private fun drawCenterStar(canvas: Canvas, cx: Float, cy: Float) {
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(bearing, 0f, 0f)

        canvas.drawPath(pathStarEven, starOutlinePaint)
        // The odd star is 0.7 times the size and turned a further 45°, so its points fall between
        // those of the even star.
        canvas.rotate(45f, 0f, 0f)
        canvas.drawPath(pathStarOdd, starOutlinePaint)

        canvas.restore()
        // Drawn after restore in plain view coordinates, since a circle needs no rotation.
        canvas.drawCircle(cx, cy, 5 * scale, starPaint)
    }

    /**
     * Draws the whole compass dial with labels and ticks along the ring.
     *
     * @param canvas The canvas to draw on.
     * @param cx The center x of the compass view
     * @param cy The center y of the compass view
     */
    private fun drawDial(canvas: Canvas, cx: Float, cy: Float) {
        // The filled face uses starPaint, which carries a gradient shader only below API 26 (see
        // onSizeChanged).
        canvas.drawCircle(cx, cy, dialRadius, starPaint)
        canvas.save()
        canvas.rotate(bearing, cx, cy)
        // top is the inner edge of the ring, because the ring stroke is centered on dialRadius and
        // is ringWidth wide. Example: dialRadius 192 and ringWidth 16 put top 184 px above center.
        val top = cy - dialRadius + (ringWidth / 2f)
        val y = top + labelOffset + scale * 10f
        // Each pass draws a marker arrow and a letter at the top, then turns the canvas 90°. Four
        // passes add up to 360°, so the tick rotations below start again from the dial's north.
        // Index 0 (N) gets the north marker color.
        for (i in cardinalLabels.indices) {
            canvas.save()
            canvas.translate(cx, top)
            tickArrowPaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawPath(tickArrowPath, tickArrowPaint)
            canvas.restore()

            canvas.drawText(cardinalLabels[i], cx, y, cardinalPaint)
            canvas.rotate(90f, cx, cy)
        }

        val tickDist = 10f
        val tickTextDist = 12f
        val fontSize = tickPaint.textSize

        if (showDegreeTicks) {
            // tickLabelAngles are increments, not absolute angles. Their running sums 30, 60, 120,
            // 150, 210, 240, 300, 330 skip the cardinal positions, and tickLabels give those
            // angles in tens of degrees.
            for (i in 0 until tickLabelAngles.size) {
                canvas.rotate(tickLabelAngles[i], cx, cy)
                canvas.drawLine(cx, top, cx, top + tickDist, tickPaint)
                if (showDegreeLabels) {
                    canvas.drawText(tickLabels[i], cx, top + tickTextDist + fontSize, tickPaint)
                }
            }
        }
        // minor ticks
        if (showMinorTicks) {
            val tickIncrement = 4
            // Increments continue from the 330° left by the degree-tick loop, since showMinorTicks
            // needs a size above 150, which also enables degree ticks. 330 + 15 = 345, and further
            // steps of 30 reach 15, 45, … 315: the twelve odd multiples of 15°.
            for (i in 0 until minorTickAngles.size) {
                canvas.rotate(minorTickAngles[i], cx, cy)
                canvas.drawLine(cx, top, cx, top + tickIncrement, tickPaint)
            }
        }
        // Restoring here removes the bearing rotation, so the embossed ring is stroked last,
        // unrotated and on top of the face.
        canvas.restore()
        canvas.drawCircle(cx, cy, dialRadius, ringPaint)
    }

    // ------------------------------------------------------------
    // ClonableView
    // ------------------------------------------------------------

    override fun copyFrom(other: View) {
        // Only sensor and course state is copied. Size-derived values, paths and distanceValue are
        // rebuilt or set separately on this view.
        if (other is CompassView) {
            registerSensorListener = other.registerSensorListener
            bearing = other.bearing
            hasCourse = other.hasCourse
            course = other.course
        }
    }

    // ------------------------------------------------------------
    // Impl: TargetBearingView
    // ------------------------------------------------------------
    override fun setDistanceLabel(dValue: Measurement) {
        this.distanceValue = dValue
    }

    override fun setOrientation(orientation: Orientation) {
        // With smoothing off, the azimuth is stored negated so the dial counter-rotates against
        // the heading.
        bearing = if (smoothOrientation) alpha * bearing + (1 - alpha) * orientation.azimuth else -orientation.azimuth
    }

    // ------------------------------------------------------------
    // Android-View
    // ------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        // Draw order sets the stacking: dial, star, course arrow, target marker, then the distance
        // text on top.
        drawDial(canvas, centerX, centerY)
        drawCenterStar(canvas, centerX, centerY)

        if (hasCourse) drawTargetArrow(canvas, centerX, centerY)

        if (showOverlay) drawTargetMarker(canvas)

        // The distance overlay needs both an active target from the base class and a value from
        // setDistanceLabel.
        if (hasActiveTarget) {
            distanceValue?.let {
                overlayRenderer.draw(canvas, it, viewWidth, viewHeight)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes as given, whatever their mode, so the view fills the space offered.
        val mwidth = MeasureSpec.getSize(widthMeasureSpec)
        val mheight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(mwidth, mheight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w
        viewHeight = h
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
        // Everything scales from the smaller side so the dial stays round. Example at 400×600:
        // currsize 400, radius 200, ringWidth 16, dialRadius 192, labelOffset 40, tick text about
        // 17.4, scale 2.5.
        val currsize = Math.min(w, h)
        val radius = currsize / 2f

        ringWidth = currsize / 25
        ringPaint.strokeWidth = ringWidth.toFloat()
        dialRadius = radius - (ringWidth / 2f)

        // Below API 26, the face and star center get a mirrored linear gradient from the top-right
        // corner to the center. On newer versions starPaint keeps its plain fill color.
        if (Build.VERSION.SDK_INT < 26) {
            val gradient = LinearGradient(centerX + radius, centerY - radius, centerX, centerY, Color.parseColor("#ffc4aA78"), Color.parseColor("#ffF4DAA8"), Shader.TileMode.MIRROR)
            starPaint.shader = gradient
        }
        // Small views drop detail: degree ticks appear above 100 px, minor ticks above 150 and
        // degree labels above 200.
        showDegreeTicks = currsize > 100
        showDegreeLabels = currsize > 200
        showMinorTicks = currsize > 150

        labelOffset = currsize / 10
        cardinalPaint.textSize = labelOffset.toFloat()

        tickPaint.textSize = radius / 11.5f

        // scale never drops below 1, so views under 160 px keep the base sizes.
        scale = max(1f, currsize / 160f)

        // Star size is a fifth of the side, at least 1, and the odd star is 0.7 of that. For 400
        // px this gives 80 and 56.
        pathStarEven = DashEffects.createStarPath(max(1.0, currsize / 5.0).toFloat())
        pathStarOdd = DashEffects.createStarPath(max(1.0, currsize / 5.0).toFloat() * .7f)

        tickArrowPath = DashEffects.createTickArrowPath(max(1.0, currsize / 15.0).toFloat())
        // The target arrow's size basis is two thirds of the radius, at least 1.
        targetArrowPath = DashEffects.createArrowPath(max(1f, radius / 1.5f))

        showOverlay = currsize > 100
    }

    override fun setCourseToDestination(courseDeg: Float) {
        hasCourse = true
        course = courseDeg
    }

    companion object {
        /**
         * Public so HeadingDialView can reuse the same letters. The order matches the clockwise
         * 90° steps from north.
         */
        val cardinalLabels: Array<String> = arrayOf("N", "E", "S", "W")
        private val tickLabelAngles = floatArrayOf(30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f)
        private val tickLabels = arrayOf("3", "6", "12", "15", "21", "24", "30", "33")
        private val minorTickAngles = floatArrayOf(15f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
    }
}
