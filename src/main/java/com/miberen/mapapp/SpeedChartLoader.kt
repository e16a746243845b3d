/*
 * Sets up the fragment's speed chart from precomputed track statistics. It installs distance and
 * speed label formatters and gives the axis view the statistics' point series, with separate
 * paints for the minimum, maximum and average curves. It then lets the fragment add its extra
 * labels to the same view.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.AxisView
import geo2.TrackStats

internal class SpeedChartLoader internal constructor(private val trackWalkFragment: TrackWalkFragment,
                                                     private val stats: TrackStats,
                                                     private val context: Context,
                                                     private val strokeWidth: Float,
                                                     private val avgStrokeWidth: Float) {

    internal fun load() {
        trackWalkFragment.axisViewSpeed.apply {
            xLabelProvider = SpeedXLabelFormatter(context)
            yLabelProvider = SpeedYLabelFormatter(context)
            // The series passed here is stats.points, while the acceleration chart uses
            // stats.lines. The average curve alone takes avgStrokeWidth, and each curve gets its
            // own colour resource.
            setValues(stats.points,
                    AxisView.DrawConfig(AxisView.DrawConfig.DrawType.MIN,
                            trackWalkFragment.createStrokePaint(ContextCompat.getColor(context, StringResIds.speedMinColor), strokeWidth)),
                    AxisView.DrawConfig(AxisView.DrawConfig.DrawType.MAX,
                            trackWalkFragment.createStrokePaint(ContextCompat.getColor(context, StringResIds.speedMaxColor), strokeWidth)),
                    AxisView.DrawConfig(AxisView.DrawConfig.DrawType.AVG,
                            trackWalkFragment.createStrokePaint(ContextCompat.getColor(context, StringResIds.speedAvgColor), avgStrokeWidth))
            )
            trackWalkFragment.addAxisExtraLabels(this, stats)
        }
    }
}
