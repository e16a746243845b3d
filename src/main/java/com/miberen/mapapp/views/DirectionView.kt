package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.miberen.mapapp.ui.DashEffects

import common.DrawableRes

import app.geo.Measurement

import geo2.Orientation

import res.ColorRes
import res.DimenRes

import kotlin.math.min

/**
 * A view showing a direction arrow and optionally the
 * distance label of the active target.
 * Assumes the direction is straight up when display is created.
 *
 * The DirectionView can optionally (default: no) also register
 * for bearing updates from the supported sensors (Magnetic and
 * GPS based bearing).
 *
 * @param ctx Context
 * @param attrs AttribteSet
 * @param registerSensorListener if 'true' the bearing values ('azimuth')
 * from sensors will be registerd.
 */
class DirectionView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet?,
    registerSensorListener: Boolean = false
) : TargetBearingView(ctx, attrs, registerSensorListener), ClonableView {

    private var distanceLabel: Measurement? = null

    private var width = 0
    private var centerX = 0f
    private var height = 0
    private var centerY = 0f
    private var minSize = 0f

    private lateinit var cArrowPath: Path

    private var bearing = 0f
    private var courseToDestination = 0f

    private val fillColor = ContextCompat.getColor(context, ColorRes.direction_arrow_fill)

    private val fillPaint = Paint().apply {
        color = fillColor
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = context.resources.getDimension(DimenRes.line_width_thin)
    }

    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = ContextCompat.getColor(context, ColorRes.direction_arrow_stroke)
        strokeWidth = context.resources.getDimension(DimenRes.line_width_outline)
    }

    private val textPaint2 = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ccffffff")
        textAlign = Paint.Align.CENTER
    }

    private val showDistanceLabel = true

    private val overlay = BearingLabels(context).apply { if (attrs != null) loadAttributes(attrs) }

    private var sourceType = Orientation.OrientationSource.MAG_SENSOR

    /**
     * The course is only copied when the other view has a target, so a clone without a target
     * keeps its own course.
     */
    override fun copyFrom(other: View) {
        if (other is DirectionView) {
            this.registerSensorListener = other.registerSensorListener
            updateActiveTarget(other.hasActiveTarget)
            if (other.hasActiveTarget) setCourseToDestination(other.courseToDestination)

            bearing = other.bearing
        }
    }

    override fun setDistanceLabel(dValue: Measurement) {
        this.distanceLabel = dValue
    }

    /**
     * Rotated the 'arrow' to the defined bearing.
     */
    override fun setOrientation(orientation: Orientation) {
        // The azimuth is negated so the canvas rotation in onDraw turns the arrow against the
        // device heading, keeping it pointed at the real direction.
        bearing = -orientation.azimuth

        // The indicator icon is only swapped when the source changes, so repeated updates from the
        // same sensor don't reload the drawable.
        if (orientation.source != this.sourceType) {
            when (orientation.source) {
                Orientation.OrientationSource.MAG_SENSOR -> sourceIndicatorView?.setImageDrawable(
                    ContextCompat.getDrawable(context, DrawableRes.ic_compass)
                )
                Orientation.OrientationSource.GPS_DELTA -> sourceIndicatorView?.setImageDrawable(
                    ContextCompat.getDrawable(context, DrawableRes.ic_gps)
                )
                else -> {}
            }

            this.sourceType = orientation.source
        }
    }

    /**
     * Rotate the arrrow, if an orientation change was
     * transported to the view, and draw the label, if requried.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(centerX, centerY)
        // The arrow angle is the negated azimuth plus the course, e.g. azimuth 30 and course 90
        // rotate the arrow by 60 degrees clockwise. The half turn is the arrow path's: it points
        // down, as in the compass views.
        canvas.rotate(bearing + courseToDestination + 180f, 0f, 0f)
        // Without an active target only the outline is drawn, so the hollow arrow marks the
        // missing target.
        if (hasActiveTarget) canvas.drawPath(cArrowPath, fillPaint)
        canvas.drawPath(cArrowPath, strokePaint)
        canvas.restore()

        if (!hasActiveTarget) {
            // The "?" replaces the distance label while no target is active; its baseline sits at
            // 60% of the height so the half-size glyph looks vertically centred.
            canvas.drawText("?", centerX, (height * 0.6f), textPaint2)

        } else {
            if (showDistanceLabel && distanceLabel != null) {
                overlay.draw(canvas, distanceLabel!!, width, height)
            }
        }
    }

    /**
     * Helper, calculating the center, the text size and
     * the arrow path based on the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        width = w
        height = h
        centerX = (w / 2f)
        centerY = (h / 2f)
        minSize = min(w, h).toFloat()

        textPaint2.textSize = minSize * 0.5f

        // The arrow spans 80% of the shorter side, e.g. 100 for a 125x200 view, leaving room for
        // the stroke when it is rotated.
        cArrowPath = DashEffects.createArrowPath(minSize * 0.8f)
    }

    /**
     * Only stores the value; the arrow is redrawn on the next onDraw.
     */
    override fun setCourseToDestination(courseDeg: Float) {
        this.courseToDestination = courseDeg
    }
}
