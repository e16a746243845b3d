/*
 * Builds a marker style that passes StrokedStyle two contour paints, a fill paint and the
 * highlight stroke width. The contour and fill use fixed parsed colors, and the highlighted
 * contour uses the themed color.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import colors.ColorRes
import res.DimenRes

class DarkMarkerStyle(ctx: Context) : StrokedStyle(
    ctx,
    GeoStyle.createStrokePaint(ctx, Color.parseColor("#cc333333")),
    GeoStyle.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorRes.contourHighlighted)),
    GeoStyle.createFillPaint(Color.parseColor("#333333cc")),
    ctx.resources.getDimension(DimenRes.highlightStrokeWidth)
)
