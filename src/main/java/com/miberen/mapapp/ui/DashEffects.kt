/*
 * Builds reusable drawing primitives: a symmetric DashPathEffect and three closed Paths centred on
 * the origin. Callers translate or rotate the canvas to place the paths. All sizes are in pixels
 * and are not scaled by density here.
 */
package com.miberen.mapapp.ui

import android.graphics.DashPathEffect
import android.graphics.Path
import android.graphics.PathEffect

/** Path effects for dashed lines drawn on the map and in views. */
object DashEffects {

    /** A dash pattern of equal dashes and gaps, each [dashLength] pixels long. */
    fun createDashEffect(dashLength: Float): PathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength), 0f)

    /** A four-pointed star around the origin whose points lie [size] pixels out on the axes. */
    fun createStarPath(size: Float): Path {
        // The concave corners sit at a quarter of size on each diagonal. For size 8 the tips are
        // at ±8 on the axes and the inner corners are at (±2, ±2).
        val inner = size / 4f
        return Path().apply {
            moveTo(0f, -size)
            lineTo(inner, -inner)
            lineTo(size, 0f)
            lineTo(inner, inner)
            lineTo(0f, size)
            lineTo(-inner, inner)
            lineTo(-size, 0f)
            lineTo(-inner, -inner)
            close()
        }
    }

    /** A small triangle hanging from the origin, its tip [size] pixels down (a tick on a dial's top). */
    fun createTickArrowPath(size: Float): Path = Path().apply {
        moveTo(-size / 2f, 0f)
        lineTo(size / 2f, 0f)
        lineTo(0f, size)
        close()
    }

    /** An arrow through the origin, [size] pixels from its centre to the tip, pointing down (+y). */
    fun createArrowPath(size: Float): Path = Path().apply {
        // The head takes half the length. For size 10 the tip is at y=10, the head's base is at
        // y=5 and spans x from -5 to 5, and the shaft is 5/3 wide on each side and runs up to
        // y=-10.
        val head = size / 2f
        moveTo(0f, size)
        lineTo(head, size - head)
        lineTo(head / 3f, size - head)
        lineTo(head / 3f, -size)
        lineTo(-head / 3f, -size)
        lineTo(-head / 3f, size - head)
        lineTo(-head, size - head)
        close()
    }
}
