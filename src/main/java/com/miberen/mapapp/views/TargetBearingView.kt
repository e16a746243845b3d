/*
 * Serves as the base for compass-like views. It turns heading callbacks from a LocationTracker
 * into an Orientation, hands that to the subclass and requests a redraw. The tracker runs only
 * while the view is attached, outside the layout editor, and only when registerSensorListener is
 * true. The base also holds the active-target flag and draws a shared heading marker that
 * subclasses call from their drawing.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.hardware.SensorManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.geo.LocationTracker
import app.geo.Measurement
import geo2.Orientation
import res.ColorRes

/**
 * Base of the compass-like views: takes the device orientation from the sensors (when [registerSensorListener]
 * is set, while attached) and knows whether a target with a course is active.
 */
abstract class TargetBearingView(ctx: Context, attrs: AttributeSet?, var registerSensorListener: Boolean) :
    View(ctx, attrs), LocationTracker.TrackerListener {

    /** Color of the north marker. */
    protected val mainMarkerNorthColor: Int = ContextCompat.getColor(ctx, ColorRes.northColor)

    /** Color of the other main markers. */
    protected val mainMarkerColor: Int = Color.WHITE

    /** Whether a target (course and distance) is set. */
    var hasActiveTarget = false
        private set

    /** Optional view that shows where the orientation comes from. */
    var sourceIndicatorView: ImageView? = null

    /**
     * Lazy, so a view that never registers never creates a tracker.
     */
    private val orientationSource by lazy { LocationTracker(ctx) }
    /**
     * One instance is reused for every reading; setOrientation receives the same object each time,
     * changed in place by later readings.
     */
    private val orientation = Orientation()

    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = mainMarkerColor
    }
    private val markerPath = Path()

    /** Sets the distance to the target shown with the view; views that show no distance ignore it. */
    open fun setDistanceLabel(dValue: Measurement) {
    }

    /** Sets the current device orientation. */
    abstract fun setOrientation(orientation: Orientation)

    /** Sets the course (degrees) to the target. */
    abstract fun setCourseToDestination(courseDeg: Float)

    /** Marks a target as active or not. */
    fun updateActiveTarget(active: Boolean) {
        hasActiveTarget = active
        // Redraws so the subclass can show the new target state at once.
        invalidate()
    }

    /** Draws the fixed heading marker: a small triangle at the top center, pointing down into the view. */
    protected fun drawTargetMarker(canvas: Canvas) {
        // Scales with the smaller side: a 320 by 320 view gives size 20, a base from x 140 to 180
        // on the top edge and a tip at y 30.
        val size = minOf(width, height) / 16f
        // Skips drawing before the view has a size.
        if (size <= 0f) return
        val cx = width / 2f
        markerPath.reset()
        markerPath.moveTo(cx - size, 0f)
        markerPath.lineTo(cx + size, 0f)
        markerPath.lineTo(cx, size * 1.5f)
        markerPath.close()
        markerPaint.color = mainMarkerColor
        canvas.drawPath(markerPath, markerPaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // isInEditMode keeps the layout preview from starting sensors.
        if (registerSensorListener && !isInEditMode) {
            orientationSource.start(this)
        }
    }

    override fun onDetachedFromWindow() {
        // Stopped before the base detach runs, mirroring the start on attach.
        if (registerSensorListener && !isInEditMode) {
            orientationSource.stop(this)
        }
        super.onDetachedFromWindow()
    }

    override fun onAccuracyChanged(accuracy: Int) {
        // Only stored here; the next heading passes it on and triggers the redraw.
        orientation.accuracy = accuracy
    }

    override fun onHeadingChanged(azimuth: Float, accuracy: Int) {
        orientation.azimuth = azimuth
        // A negative accuracy is treated as unreliable, so -1 becomes SENSOR_STATUS_UNRELIABLE.
        orientation.accuracy = if (accuracy < 0) SensorManager.SENSOR_STATUS_UNRELIABLE else accuracy
        // Every heading arriving on this path is marked as coming from the magnetic sensor.
        orientation.source = Orientation.OrientationSource.MAG_SENSOR
        setOrientation(orientation)
        invalidate()
    }
}
