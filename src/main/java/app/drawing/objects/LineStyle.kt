/*
 * Builds the line style. The contour is round-capped and primary-colored at the line stroke width,
 * and the highlighted contour uses the highlight stroke width. No fill paint is passed, so
 * getFillPaint returns null.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Paint
import androidx.core.content.ContextCompat
import colors.ColorRes
import res.DimenRes

class LineStyle(ctx: Context) : GeoStyle(
    ctx,
    GeoStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, ColorRes.primary),
        ctx.resources.getDimension(DimenRes.lineStrokeWidth),
        Paint.Cap.ROUND
    ),
    GeoStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, ColorRes.contourHighlighted),
        ctx.resources.getDimension(DimenRes.highlightStrokeWidth)
    ),
    null
)
