/*
 * Draws a route as a dot at each point, with straight lines joining the points in list order.
 * onDraw projects each point into a reused screen point, draws its dot and joins it to the
 * previous projection held in lastScreenPoint. Nothing is drawn while points is null or empty.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.TiledMapView
import geo2.FloatPoint
import geo2.GeoPoint2
import res.ColorRes
import res.DimenRes

class RouteOverlay(ctx: Context) : MapOverlay2() {

    private val linePaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.routeLine)
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
    }

    private val dotPaint = Paint().apply {
        color = ContextCompat.getColor(ctx, ColorRes.routePoint)

    }

    private val dotRadius = ctx.resources.getDimension(DimenRes.dotRadius)


    var points: MutableList<GeoPoint2>? = null

    private val lastScreenPoint = FloatPoint(0f,0f)
    private val currentScreenPoint = FloatPoint(0f,0f)

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val pts = points ?: return
        if (pts.isEmpty()) return

        pts.forEachIndexed { idx, pt ->
            mapView.toScreenPoint(pt, currentScreenPoint)
            canvas.drawCircle(currentScreenPoint.x, currentScreenPoint.y, dotRadius, dotPaint)
            // The first point has no predecessor, so a one-point route is a single dot.
            if (idx > 0) {
                canvas.drawLine(lastScreenPoint.x, lastScreenPoint.y, currentScreenPoint.x, currentScreenPoint.y, linePaint)
            }
            // Values are copied, so the next projection does not overwrite the previous end.
            lastScreenPoint.setFrom(currentScreenPoint)
        }

    }
}
