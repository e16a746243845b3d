/*
 * Formats speed-chart y-axis values as speeds with their unit through UnitFormatter, and leaves
 * the zero tick unlabelled with an empty string.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.UnitFormatter
import com.miberen.mapapp.ui.AxisView

internal class SpeedYLabelFormatter internal constructor(private val context: Context) : AxisView.DefaultLabelProvider() {
    override fun format(y: Float): String {
        return if (y == 0f) "" else {
            UnitFormatter.instance.formatSpeedWith(y.toDouble(), withUnit = true, null)
                    .format(context)
        }
    }
}
