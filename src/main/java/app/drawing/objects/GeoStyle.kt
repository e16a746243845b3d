package app.drawing.objects

import android.content.Context
import android.graphics.Paint
import androidx.annotation.ColorInt
import res.DimenRes

abstract class GeoStyle(
    ctx: Context,
    val paintContour: Paint,
    val paintContourHighlighted: Paint,
    private val fillPaint: Paint?
) {

    /**
     * Abstraction for creating the Paint objects needed for a Render Style.
     */
    companion object {

        /**
         * Builds an anti-aliased stroke paint; the width defaults to the defaultStrokeWidth
         * dimension, and when cap is null the platform default cap is kept.
         */
        fun createStrokePaint(
            ctx: Context,
            @ColorInt color: Int,
            width: Float = ctx.resources.getDimension(DimenRes.defaultStrokeWidth),
            cap: Paint.Cap? = null
        ): Paint {
            val p = Paint()
            p.isAntiAlias = true
            p.color = color
            p.style = Paint.Style.STROKE
            p.strokeWidth = width
            if (cap != null) {
                p.strokeCap = cap
            }
            return p
        }

        /**
         * Fill paints have no stroke width, because only the interior is painted.
         */
        fun createFillPaint(@ColorInt color: Int): Paint {
            val p = Paint()
            p.isAntiAlias = true
            p.color = color
            p.style = Paint.Style.FILL
            return p
        }
    }

    val strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)

    /**
     * Starts as true and has no setter outside this class, so every style reports itself
     * highlighted.
     */
    var highlighted: Boolean = true
        private set

    /** The paint for the contour, the highlighted contour and the fill (null: no fill), as the drawing objects ask for them. */
    fun getContourPaint(): Paint = paintContour

    fun getContourHighlightPaint(): Paint = paintContourHighlighted

    fun getFillPaint(): Paint? = fillPaint

}
