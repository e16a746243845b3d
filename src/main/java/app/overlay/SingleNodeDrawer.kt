/*
 * Node-drawing helper that NodesOverlay calls each frame through isActive, drawBbox or
 * drawOverlay, and getTapTarget. It holds a red fill paint, primary and secondary colours and a
 * text size from resources, plus a reused bbox and scratch points.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.ui.TapTarget
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.DoublePoint
import geo2.FloatPoint
import geo2.GeoPoint
import res.ColorRes
import res.DimenRes

class SingleNodeDrawer(private val ctx: Context, private val nodeRadius: Int, private val nodeSpacing: Int, private val singleNodeDrawCallback: Callback) {

    interface Callback

    private val center = GeoPoint(0.0, 0.0)

    private val bbox = BoundingBox()
    private val tmpDouble1 = DoublePoint(0.0, 0.0)
    private val tmpDouble2 = DoublePoint(0.0, 0.0)
    private val tmpDouble3 = DoublePoint(0.0, 0.0)
    private val tmpDouble4 = DoublePoint(0.0, 0.0)
    private val tmpPoint = FloatPoint(0f, 0f)
    private val tmpDouble5 = DoublePoint(0.0, 0.0)


    private val paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenRes.nodeStrokeWidth)
        color = Color.RED
        style = Paint.Style.FILL
    }

    private val textSize = ctx.resources.getDimension(DimenRes.labelTextSize)

    private val primaryColor = ContextCompat.getColor(ctx, ColorRes.nodePrimary)
    private val secondaryColor = ContextCompat.getColor(ctx, ColorRes.nodeSecondary)

    private val enabled = true

    /**
     * Writes the map's visible area into the reused bbox. The canvas argument is not read.
     */
    fun drawBbox(conv: Canvas, mapView: TiledMapView) {
        mapView.computeVisibleBoundingBox(bbox)
    }

    fun drawOverlay(conv: Canvas, mapView: TiledMapView) {
    }

    /**
     * Returning false makes NodesOverlay.onDraw stop before it draws anything.
     */
    fun isActive(): Boolean {
        return false
    }

    fun getTapTarget(): TapTarget? {
        return null
    }
}
