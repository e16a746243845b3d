/*
 * Adds fill colour and opacity to the stroke settings inherited from Drawable2. Fill opacity, like
 * stroke opacity, can be read back.
 */
package app.drawing.objects

/**
 * A drawn area whose fill colour and opacity can be edited, besides its contour.
 */
interface FillStyle : Drawable2 {

    fun setFillColor(color: Int)

    /**
     * Opacity from 0 (fully transparent) to 1 (fully opaque).
     */
    fun getFillOpacity(): Float

    fun setFillOpacity(opacity: Float)
}
