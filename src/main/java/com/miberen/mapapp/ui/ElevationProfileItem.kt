/*
 * A labeled value view whose value area is an ElevationProfileView, restyled on creation to this
 * item's colors with labels turned off. When copying from another ElevationProfileItem, the base
 * copy runs first, and then the other item's value view is passed to this one's copyFrom.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.miberen.mapapp.views.LabeledValueView

class ElevationProfileItem(ctx: Context, attrs: AttributeSet?) :
    LabeledValueView(ctx, attrs, false) {

    override fun copyFrom(other: View) {
        super.copyFrom(other)
        if (other is ElevationProfileItem) {
            (valueView as ElevationProfileView).copyFrom(other.valueView)
        }
    }

    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, defStyle: Int): ImageView =
        createIconView(ctx, attrs, defStyle)

    /**
     * Axis text takes valueColor, while lines, dashes and labels take labelTextColor. Turning
     * labels off makes the label space fall back to the default padding.
     */
    override fun createValueView(ctx: Context, attrs: AttributeSet?): ElevationProfileView {
        return ElevationProfileView(ctx, attrs).apply {
            avRes.axisTextPaint.color = valueColor
            avRes.linePaint.color = labelTextColor
            avRes.dashPaint.color = labelTextColor
            avRes.labelPaint.color = labelTextColor
            avRes.showLabels = false
        }
    }
}
