/*
 * Builds a marker style in the same way as the dark one, except that every color comes from theme
 * resources. The contour and highlighted contour use the contour colors, the fill uses the primary
 * color, and the highlight stroke width is passed on.
 */
package app.drawing.objects

import android.content.Context
import androidx.core.content.ContextCompat
import colors.ColorRes
import res.DimenRes

class DefaultMarkerStyle(ctx: Context) : StrokedStyle(
    ctx,
    GeoStyle.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorRes.contour)),
    GeoStyle.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorRes.contourHighlighted)),
    GeoStyle.createFillPaint(ContextCompat.getColor(ctx, ColorRes.primary)),
    ctx.resources.getDimension(DimenRes.highlightStrokeWidth)
)
