/*
 * Formats acceleration-chart y-axis values with UnitFormatter's acceleration formatting, resolved
 * against the stored Context. Zero gets no special case here.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.UnitFormatter
import com.miberen.mapapp.ui.AxisView

internal class AccelerationYLabelFormatter internal constructor(private val context: Context) : AxisView.DefaultLabelProvider() {

    override fun format(y: Float): String {
        return UnitFormatter.instance.formatAcceleration(y, null)
                .format(context)
    }
}
