package com.miberen.mapapp.ui

import android.graphics.DashPathEffect
import android.graphics.PathEffect

/** Path effects for dashed lines drawn on the map and in views. */
object DashEffects {

    /** A dash pattern of equal dashes and gaps, each [dashLength] pixels long. */
    fun createDashEffect(dashLength: Float): PathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
}
