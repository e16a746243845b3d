/*
 * Maps an integer view type code to a view instance, a column span and a view class, using three
 * parallel `when` tables that list the same groups of codes. A caller that builds a view with
 * `createView` and reads its span or class for the same code only gets a consistent result if the
 * three tables keep matching groups. Codes not listed in a table fall back to the plain label
 * layout, the `CLabel` class and span 0.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import layouts.ViewLayoutIds
import com.miberen.mapapp.ui.ElevationProfileItem
import com.miberen.mapapp.views.CCompassView2
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.FlatCompassView
import com.miberen.mapapp.views.HeadingDialView
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView
import com.miberen.mapapp.views.RadarView
import com.miberen.mapapp.views.SpeedGaugeView

class ViewTypeFactory(private val inflater: LayoutInflater) {

    /**
     * Layouts are inflated with a null root, so the layout_ attributes on each XML root are not
     * applied and the caller must supply layout params when adding the view. Codes 20 and 64 are
     * built in code instead of inflated.
     */
    fun createView(ctx: Context, viewType: Int): View {
        return when (viewType) {
            7, 8, 33 -> inflater.inflate(ViewLayoutIds.clabelWithBottomLeftText, null)
            // These casts throw `ClassCastException` if the inflated root is not of the named
            // type.
            16 -> inflater.inflate(ViewLayoutIds.cdirectionView, null) as CDirectionView
            18 -> inflater.inflate(ViewLayoutIds.cflatCompassView, null) as CFlatCompassView
            19 -> inflater.inflate(ViewLayoutIds.ccompassView2, null) as CCompassView2
            20 -> RadarView(ctx)
            22 -> inflater.inflate(ViewLayoutIds.speedGauge, null)
            // This group of codes shares the multiline label and must match the same list in
            // `getColumnSpan` and `getViewClass`.
            23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992, 100000 -> inflater.inflate(ViewLayoutIds.multilineClabel, null)
            55 -> inflater.inflate(ViewLayoutIds.numericCompass, null)
            64 -> ElevationProfileItem(ctx, null)
            else -> inflater.inflate(ViewLayoutIds.clabel, null)
        }
    }

    /**
     * Codes 12 and 30 give 1, the listed compass, gauge, radar and multiline codes give 2, and all
     * others give 0. For example, 55 gives 2 and 7 gives 0.
     */
    fun getColumnSpan(viewType: Int): Int = when (viewType) {
        12, 30 -> 1
        16, 18, 19, 20, 22, 23, 40, 41, 52, 55, 62, 2193, 2263, 3006, 3347, 3348, 4283,
        25830, 25831, 25832, 27700, 28992, 100000 -> 2

        else -> 0
    }

    /**
     * Follows the same groups as `createView`, so 7, 8 and 33 share one class and the long
     * multiline list shares another.
     */
    fun getViewClass(viewType: Int): Class<*> = when (viewType) {
        7, 8, 33 -> CLabelWithBottomLeftTextView::class.java
        16 -> CDirectionView::class.java
        18 -> FlatCompassView::class.java
        19 -> HeadingDialView::class.java
        20 -> RadarView::class.java
        22 -> SpeedGaugeView::class.java
        23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283,
        25830, 25831, 25832, 27700, 28992, 100000 -> {
            MultilineCLabel::class.java
        }

        55 -> NumericCompassView::class.java
        64 -> ElevationProfileItem::class.java
        else -> CLabel::class.java
    }
}
