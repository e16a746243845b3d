/*
 * Formats speed-chart x-axis values as distances through the shared UnitFormatter, and writes a
 * bare "0" at the origin instead of a formatted distance.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.UnitFormatter
import com.miberen.mapapp.ui.AxisView

internal class SpeedXLabelFormatter internal constructor(private val context: Context) : AxisView.DefaultLabelProvider() {

    override fun format(x: Float): String {
        return if (x == 0f) "0" else {
            UnitFormatter.instance.formatDistanceDefault(x.toDouble(), null)
                    .format(context)
        }
    }
}
