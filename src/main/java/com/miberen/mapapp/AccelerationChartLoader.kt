/*
 * Sets up the fragment's acceleration chart from precomputed track statistics. It installs
 * distance and acceleration label formatters and hands the statistics' line series to the axis
 * view, with separate paints for the minimum, maximum and average curves. It then lets the
 * fragment add its extra labels to the same view.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.AxisView
import geo2.TrackStats

internal class AccelerationChartLoader internal constructor(private val trackWalkFragment: TrackWalkFragment,
                                                            private val stats: TrackStats,
                                                            private val context: Context,
                                                            private val strokeWidth: Float,
                                                            private val avgStrokeWidth: Float) {

    internal fun load() {
        trackWalkFragment.axisViewAcc.apply {
            xLabelProvider = AccelerationXLabelFormatter(context)
            yLabelProvider = AccelerationYLabelFormatter(context)
            // The series passed here is stats.lines, while the speed chart uses stats.points. The
            // three paints differ only in colour resource, and the average curve alone uses
            // avgStrokeWidth, so it can be drawn thicker or thinner than the min and max curves.
            setValues(stats.lines,
                    AxisView.DrawConfig(AxisView.DrawConfig.DrawType.MIN,
                            trackWalkFragment.createStrokePaint(ContextCompat.getColor(context, StringResIds.accMinColor), strokeWidth)),
                    AxisView.DrawConfig(AxisView.DrawConfig.DrawType.MAX,
                            trackWalkFragment.createStrokePaint(ContextCompat.getColor(context, StringResIds.accMaxColor), strokeWidth)),
                    AxisView.DrawConfig(AxisView.DrawConfig.DrawType.AVG,
                            trackWalkFragment.createStrokePaint(ContextCompat.getColor(context, StringResIds.accAvgColor), avgStrokeWidth))
            )
            trackWalkFragment.addAxisExtraLabels(this, stats)
        }
    }
}
