/*
 * Extends GeoStyle with a stroke width fixed at construction and read back through
 * getStrokeWidth2, passing the other arguments straight to GeoStyle.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Paint

abstract class StrokedStyle(ctx: Context, paintContour: Paint, paintContourHighlighted: Paint, paintFill: Paint, strokeWidth: Float) :
    GeoStyle(ctx, paintContour, paintContourHighlighted, paintFill) {

    /**
     * The stroke width.
     */
    private val strokeWidth2 = strokeWidth

    fun getStrokeWidth2(): Float = strokeWidth2
}
