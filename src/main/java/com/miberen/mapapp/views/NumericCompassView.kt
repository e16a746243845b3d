/*
 * Shows the compass heading as formatted text, fed by a LocationTracker that runs only while the
 * view is attached. Each heading goes through an angle smoother, and the text is refreshed at most
 * every half second; accuracy changes recolor the value text.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import androidx.core.content.ContextCompat

import common.DrawableRes

import app.geo.LocationTracker
import app.geo.Measurement
import app.geo.MovingAngleAverage
import app.geo.UnitFormatter

/**
 * A view that basically shows a number.
 */
class NumericCompassView : IconValueView, LocationTracker.TrackerListener {

    private val orientationSource = LocationTracker(context)
    private val headingValue = Measurement()
    private val smoother = MovingAngleAverage(8)
    /**
     * Starting at -1 lets the first heading pass the 500 ms gate at once.
     */
    private var lastUpdateMillis = -1L

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, true)

    init {
        (bottomLeftIconView as ImageView?)?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.ic_compass))
    }

    override fun onAccuracyChanged(accuracy: Int) {
        setValueTextColorForAccuracy(accuracy)
    }

    override fun onHeadingChanged(heading: Float, accuracy: Int) {
        // Every reading enters the smoother, even ones the time gate skips, so a shown value
        // reflects all recent headings.
        val smoothedAngle = smoother.addAngle(heading) // is that required?
        val currentTimestamp = System.currentTimeMillis()
        if (currentTimestamp - lastUpdateMillis > 500) {
            setValue(UnitFormatter.formatAngle(smoothedAngle, headingValue))
            lastUpdateMillis = currentTimestamp
        }
    }

    override fun onAttachedToWindow() {
        if (isInEditMode) return
        // With no sensor the value shows a fixed message in place of a heading.
        if (orientationSource.start(this) == LocationTracker.RegisterResult.NO_SENSOR) {
            setValue("No Sensor!")
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        orientationSource.stop(this)
        super.onDetachedFromWindow()
    }

}
