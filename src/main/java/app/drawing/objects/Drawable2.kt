/*
 * Editors set stroke colour, width and opacity through these calls, but only opacity can be read
 * back, as a fraction from 0 to 1.
 */
package app.drawing.objects

/**
 * A drawn object whose contour (stroke) colour, width and opacity can be edited.
 */
interface Drawable2 {

    fun setStrokeColor(color: Int)

    /**
     * A factor on the style's base stroke width.
     */
    fun setStrokeWidth(width: Float)

    /**
     * Opacity from 0 (fully transparent) to 1 (fully opaque).
     */
    fun getStrokeOpacity(): Float

    fun setStrokeOpacity(opacity: Float)
}
