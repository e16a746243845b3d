/*
 * Builds the polygon style from theme colors: both contours use the default stroke width of
 * createStrokePaint, and the fill uses the primary color.
 */
package app.drawing.objects

import android.content.Context
import androidx.core.content.ContextCompat
import colors.ColorRes

class PolygonStyle(ctx: Context) : GeoStyle(
    ctx,
    GeoStyle.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorRes.contour)),
    GeoStyle.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorRes.contourHighlighted)),
    GeoStyle.createFillPaint(ContextCompat.getColor(ctx, ColorRes.primary))
)
