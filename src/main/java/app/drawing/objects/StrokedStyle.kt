package app.drawing.objects

import android.content.Context
import android.graphics.Paint

/**
 * A GeoStyle that also carries a line width for stroked drawing.
 */
abstract class StrokedStyle(ctx: Context, paintContour: Paint, paintContourHighlighted: Paint, paintFill: Paint, strokeWidth: Float) :
    GeoStyle(ctx, paintContour, paintContourHighlighted, paintFill) {

    /**
     * The stroke width.
     */
    val strokeWidth2 = strokeWidth
}
