package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import res.StyleableIds
import java.text.DecimalFormat
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Simple view to show some speed value like for a car's speedometer.
 */
class SpeedGaugeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, typeface: Typeface? = null) :
    View(context, attrs), ClonableView {

    /**
     * The speed. Current 'value' of this view.
     */
    private var speed: Double = 0.0

    /**
     * The text color for the value and the unit label.
     */
    private var textColor: Int = Color.WHITE

    /**
     * The color for the ring around the gauge.
     */
    private var ringColor: Int = Color.BLACK

    /**
     * The fill color inside the ring.
     */
    private var tickColor: Int = Color.parseColor("#ff333333")

    /**
     * The offset from the ring/ the radius where the small tick lines begin.
     */
    private var tickInset: Float = 8f

    /**
     * The number of small ticks on the view.
     */
    private var tickCount: Int = 36

    /**
     * The max. speed which can be shown. An 'Overflow' would be the actual speed is higher than this value.
     */
    private var maxSpeed = 20.0

    /**
     * If set to 'true' the max. speed will be increased in steps of 10 if the current speed
     * exceeds the configured max. speed.
     */
    private val autoScale = true

    /**
     * The unit label to be shown.
     */
    private var unitLabel: String? = null

    /**
     * Should the unit label be shown at all.
     */
    private var showLabel: Boolean = false

    /**
     * Half of the view's smaller side.
     */
    private var radius: Float = 0f

    private var centerX: Float = 0f
    private var centerY: Float = 0f

    /**
     * Internally used during drawing to store x/y offsets.
     */
    private val tickPoint: PointF = PointF()

    // Colors from XML have to be known before the paints are created
    init {
        // The XML colours must be read before the paints below are initialised, because those
        // paints copy textColor and ringColor when they are created.
        if (attrs != null) {
            readStyleAttributes(attrs)
        }
    }

    private val ringPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = ringColor
    }

    private val arcPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = Color.parseColor("#aacc8888")
    }

    private val valuePaint: TextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        color = textColor
        isAntiAlias = true
    }

    private val unitPaint: TextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        color = textColor
        isAntiAlias = true
    }

    private val arcBounds = RectF()

    private val speedFormat = DecimalFormat("##")

    init {
        if (typeface != null) {
            valuePaint.typeface = typeface
            unitPaint.typeface = typeface
        }
    }

    /**
     * Compute the x/y offsets for a tick with a given angle. Stores theresults in the
     * local point 'dst'.
     *
     * @param angle The current angle at which position to calculate the offsets at.
     * @param dst The destination point to hold the result in. Here: The x/y offsets relative to 0/0
     */
    private fun computeTickOffset(angle: Int, dst: PointF) {
        // 0° points along +x and angles grow toward +y, which is downward on screen. With sin and
        // cos swapped, 0° points straight down and 90° points right.
        val r = angle * (Math.PI / 180)

        /**
         * In case you are wondering. The y-axis gets inverted somewhere. I don't really understand why, but the
         * first quadrant of a coordinate system starts on top left, not on bottom left as in math. So:
         *
         * In order to get this stuff right, x gets the sinus, y gets the cosinus.
         */
        dst.x = sin(r).toFloat()
        dst.y = cos(r).toFloat()
    }

    /**
     * Reads additional attributes if set in XML.
     */
    private fun readStyleAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, StyleableIds.SpeedGaugeView)
        textColor = array.getColor(StyleableIds.SpeedGaugeView_textColor, textColor)
        ringColor = array.getColor(StyleableIds.SpeedGaugeView_ringColor, ringColor)
        tickColor = array.getColor(StyleableIds.SpeedGaugeView_tickColor, tickColor)
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = centerX
        val cy = centerY

        ringPaint.color = ringColor
        canvas.drawCircle(cx, cy, this.radius, ringPaint)

        ringPaint.color = tickColor
        canvas.drawCircle(cx, cy, this.radius - 2, ringPaint)

        // Full scale is one complete turn. For example, speed 5 with maxSpeed 20 sweeps 90°,
        // starting at the 3 o'clock position.
        val sweepAngle = (speed * 360 / maxSpeed).toFloat()
        arcBounds.set(cx - this.radius + 2, cy - this.radius + 2, cx + this.radius - 2, cy + this.radius - 2)
        canvas.drawArc(arcBounds, 0f, sweepAngle, true, arcPaint)

        ringPaint.color = ringColor

        // The step is truncated to an int before it is added. With 36 ticks the step is 10°, and
        // with 24 ticks it is 15°, so both layouts cover exactly 360°.
        val deltaTick = (360.0 / tickCount).toFloat()

        ringPaint.strokeWidth = 1f
        var i = 0
        repeat(tickCount) {
            computeTickOffset(i, tickPoint)
            canvas.drawLine(cx, cy, cx + tickPoint.x * this.radius, cy + tickPoint.y * this.radius, ringPaint)
            i += deltaTick.toInt()
        }

        ringPaint.strokeWidth = 3f
        // The thicker line is drawn at 90°, which lands on the horizontal axis pointing right.
        // That matches the 0° start of the speed arc.
        computeTickOffset(90, tickPoint)
        canvas.drawLine(cx, cy, cx + (tickPoint.x * this.radius).toInt(), cy + (tickPoint.y * this.radius).toInt(), ringPaint)

        ringPaint.strokeWidth = 1f
        ringPaint.color = ringColor
        canvas.drawCircle(cx, cy, this.radius - 2 - tickInset, ringPaint)

        val valueTextR = valuePaint.textSize
        val unitTextR = valueTextR / 2
        val baseLineY = cy + valueTextR / 3f
        canvas.drawText(speedFormat.format(speed), cx, baseLineY, valuePaint)

        if (showLabel && unitLabel != null) {
            canvas.drawText(unitLabel!!, cx, baseLineY + unitTextR.toInt(), unitPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wwSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val wwSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val whSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val whSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        val desiredWidth = wwSpecSize
        // When the height is not EXACTLY, the measured height is 2 px less than the spec size. The
        // width always takes the spec size as given.
        val desiredHeight = if (whSpecMode == MeasureSpec.EXACTLY) whSpecSize else whSpecSize - 2

        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        this.centerX = w / 2f
        this.centerY = h / 2f

        val minDim = min(w, h)
        this.radius = minDim / 2f
        // The tick inset, the text sizes and the tick count all scale with the radius. For
        // example, a 300 px view gives radius 150, inset 50 and value text of about 78 px.
        this.tickInset = radius / 3f

        tickCount = if (minDim > 200) 36 else 24

        val inner = (radius - tickInset) - 2

        val speedTextR = inner * 0.8f
        valuePaint.textSize = speedTextR

        val unitTextR = inner * 0.3f
        unitPaint.textSize = unitTextR

        // The unit label is hidden when its text would be smaller than 9 px.
        showLabel = unitTextR >= 9f

        val gradient = SweepGradient(centerX, centerY,
            intArrayOf(Color.GREEN, Color.YELLOW, Color.BLUE, Color.RED), null)

        arcPaint.shader = gradient
    }

    fun setSpeed(speed: Double) {
        this.speed = speed
        if (autoScale && speed > maxSpeed) {
            // The scale rounds up to the next multiple of 10 and never shrinks back. For example,
            // speed 23 gives a maximum of 30. A speed of 0 or less never changes the scale.
            maxSpeed = ceil(speed / 10) * 10.0
        }
    }

    fun setUnitLabel(unitLabel: String) {
        this.unitLabel = unitLabel
    }

    /**
     * Only the value state is copied. Colours, size-derived values and the showLabel flag stay
     * with the target view.
     */
    override fun copyFrom(other: View) {
        if (other is SpeedGaugeView) {
            speed = other.speed
            maxSpeed = other.maxSpeed
            unitLabel = other.unitLabel
        }
    }
}
