/*
 * Draws a ring marker in a normal or a highlighted style, plus a center dot, using four paints
 * built once from resources. Each style pairs a colored stroke paint with a black outline paint
 * that is wider by `stroke_width`. The outline is drawn first at the same radius and the colored
 * stroke on top, so a thin black edge shows on both sides of the colored ring. The two styles
 * differ in color and in ring width.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import res.R

class MarkerPainter(context: Context) {
    private val normalColor: Int
    private val highlightColor: Int
    private val normalStrokePaint: Paint
    private val normalOutlinePaint: Paint
    private val highlightStrokePaint: Paint
    private val highlightOutlinePaint: Paint

    private val radius: Float

    init {
        this.normalColor = ContextCompat.getColor(context, R.color.accentTp1)
        this.highlightColor = ContextCompat.getColor(context, R.color.accent)

        this.normalStrokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = normalColor
            strokeWidth = context.resources.getDimension(R.dimen.stroke_width_large)
        }
        // The outline width is the ring width plus `stroke_width`. For example, 4 + 1 = 5 leaves
        // 0.5 px of black on each side of the colored ring.
        this.normalOutlinePaint = Paint(normalStrokePaint).apply {
            color = Color.BLACK
            strokeWidth += context.resources.getDimension(R.dimen.stroke_width)
        }

        // Copying the normal stroke keeps anti-aliasing and STROKE style. The width is then
        // replaced, not added to.
        this.highlightStrokePaint = Paint(normalStrokePaint).apply {
            color = highlightColor
            strokeWidth = context.resources.getDimension(R.dimen.padding_small)
        }
        this.highlightOutlinePaint = Paint(highlightStrokePaint).apply {
            color = Color.BLACK
            strokeWidth += context.resources.getDimension(R.dimen.stroke_width)
        }

        this.radius = context.resources.getDimension(R.dimen.padding_large)
    }

    /**
     * Draw a marker on the specified position with "normal" colors or highlighted colors, if
     * the [highlight] flag is true. The marker itself consists of an outlined circle and a
     * point at its center.
     */
    fun drawMarker(canvas: Canvas, x: Float, y: Float, highlight: Boolean) {
        canvas.drawCircle(x, y, radius, if (highlight) highlightOutlinePaint else normalOutlinePaint)
        canvas.drawCircle(x, y, radius, if (highlight) highlightStrokePaint else normalStrokePaint)
        // In both styles the center dot uses the normal outline paint, so it is black and sized by
        // that paint's stroke width.
        canvas.drawPoint(x, y, normalOutlinePaint)
    }
}
