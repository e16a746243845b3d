/*
 * Map overlay that draws nodes through a SingleNodeDrawer and then a highlighted selected node
 * with its label. Each onDraw does nothing while the overlay is hidden or the drawer is inactive.
 * Otherwise it uses the drawer's full rendering above zoom 10 and its bounding-box path at zoom 10
 * or below. Icons come from an IconFactory keyed by the node's rank, and a LabelPainter writes the
 * labels below the icons.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import app.geo.DistanceCalculator
import app.ui.TapTarget
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.LabelPainter
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.IconFactory
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.NamedLocation
import res.DimenRes
import kotlin.math.roundToInt

class NodesOverlay(ctx: Context, labelSize: Float) : MapOverlay2(), SingleNodeDrawer.Callback {

    override fun getDescription(ctx: Context): String {
        return NodesOverlay::class.java.name
    }

    fun getTapTarget(): TapTarget? {
        drawer.getTapTarget()
        return null
    }

    private var selectedNode: NamedLocation? = null

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (!isVisible()) return
        if (!drawer.isActive()) return

        // Remembers the view of the latest draw. nodes is emptied at the start of every frame.
        this.mapView = mapView
        nodes.clear()

        if (mapView.zoomLevel > maxZoom) {
            drawer.drawOverlay(canvas, mapView)
        } else {
            drawer.drawBbox(canvas, mapView)
        }

        // Drawn last so the selected node and its label sit above whatever the drawer painted.
        selectedNode?.also { node ->
            mapView.toScreenPoint(node, pt)
            drawNode(canvas, node, pt, true)
            drawLabel(canvas, node, pt, true)
        }

    }


    private fun drawNode(canvas: Canvas, node: NamedLocation, pt: FloatPoint, isSelected: Boolean) {
        // The node's rank selects the icon. scale starts at 1.
        iconCache.drawById(canvas, node.rank, pt.x, pt.y, scale, isSelected)
    }

    private fun drawLabel(canvas: Canvas, node: NamedLocation, pt: FloatPoint, isSelected: Boolean) {
        val label = node.label2

        if (!label.isNullOrBlank()) {
            val id = node.rank
            // The !! throws if the factory returns null for this rank.
            val icon = iconCache.getOrCreateIcon(id)!!
            // place the label below the icon
            val offs = (icon.ringRadius + icon.height * (1f - icon.anchorYFactor))
            val offsX = pt.x
            val offsY = pt.y + offs + textPaint.getTextSize() * 1.1f
            // save and restore bracket the translate, so later drawing on this canvas is not
            // shifted.
            canvas.save()
            canvas.translate(offsX, offsY)
            textPaint.drawText(canvas, label, 0f, 0f)
            canvas.restore()
        }
    }

    private var mapView: TiledMapView? = null

    private val drawer = SingleNodeDrawer(ctx = ctx, nodeRadius = ctx.resources.getDimensionPixelSize(DimenResIds.nodeRadius),
            nodeSpacing = 10, singleNodeDrawCallback = this)

    private val maxZoom = 10

    /* scale factor passed to the icon renderer. */
    private var scale = 1.0f

    private val pt = FloatPoint(0f, 0f)

    private val nodes = ArrayList<NamedLocation>()

    private var tmpGeo = GeoPoint(0.0, 0.0)

    private var pt2 = FloatPoint(0f, 0f)

    private val iconCache = IconFactory(ctx)

    private var labelRect = RectF()

    private var textOffset = ctx.resources.getDimension(DimenResIds.labelOffset)


    private val textPaint = LabelPainter(ctx).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setStrokeColor(Color.parseColor("#cceeeeee"))
        // The text size is labelSize minus the labelOffset dimension.
        setTextSize(labelSize - textOffset)
        setMaxChars(42)
    }

    /**
     * Orders nodes by metres from tmpGeo, which is created at 0,0. The difference is rounded, so
     * nodes less than half a metre apart compare equal.
     */
    private class ByDistanceComparator : Comparator<NamedLocation> {
        fun compareDistance(n0: NamedLocation, n1: NamedLocation): Int {
            val d0 = distanceCalculator.distanceMeters(n0, tmpGeo)
            val d1 = distanceCalculator.distanceMeters(n1, tmpGeo)
            return (d0 - d1).roundToInt()
        }

        override fun compare(p0: NamedLocation, p1: NamedLocation): Int {
            return compareDistance(p0, p1)
        }

        private val tmpGeo = GeoPoint(0.0, 0.0)
        private val distanceCalculator = DistanceCalculator()
    }

    private val distanceComparator = ByDistanceComparator()

    private var labelMargin: Float = ctx.resources.getDimension(DimenRes.labelMargin)
}
