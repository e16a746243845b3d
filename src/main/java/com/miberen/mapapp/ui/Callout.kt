/*
 * Defines what every callout must offer: a background shape chosen from a fixed set, and one draw
 * call that places the callout at a point with an optional rotation.
 */
package com.miberen.mapapp.ui

import android.graphics.Canvas

/** A label drawn at an anchor point on a canvas, with a background of one of the [CalloutStyle]s. */
interface Callout {

    /** The shape drawn behind the content of a callout. */
    enum class CalloutStyle {
        None,
        Rect,
        RoundedRect,
        Circle,
        RectWithArrow
    }

    /** Draws this callout at ([x], [y]), turned by [rotation] degrees. */
    fun draw(canvas: Canvas, x: Float, y: Float, rotation: Float = 0f)
}
