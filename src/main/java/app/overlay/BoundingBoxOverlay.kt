/*
 * Draws a geographic bounding box over the map in one of two modes: CONTOUR strokes the box's
 * projected outline and centres an optional label inside it, and MASK covers everything outside
 * the box with fillPaint. onDraw picks the mode on every frame. setMode, setBbox, setText and
 * setFillColor change state that the next draw reads. A null box makes either mode draw nothing.
 * Screen positions go through preallocated points and rects that every draw overwrites, so a frame
 * allocates no geometry objects.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.PolylineHelper
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.ui.TextLabel2
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import res.ColorRes
import res.DimenRes
import res.StringRes

/**
 * Shows a rectangle (or masks the area outside of it) and optional some text (in the middle of the rect).
 *
 */
class BoundingBoxOverlay(ctx: Context, private var bbox: BoundingBox? = null, labelText: String? = null, color: Int = Color.parseColor("#cc0000cc")) : MapOverlay2() {

    /**
     * Outline paint for CONTOUR mode. Its width comes from a dimension resource and its colour
     * from the constructor argument.
     */
    private val strokePaint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenRes.overlayStrokeWidth)
        style = Paint.Style.STROKE
        this.color = color
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    private val textPaint = Paint().apply {
        textSize = ctx.resources.getDimension(DimenRes.overlayTextSize)
        this.color = Color.BLACK
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    /**
     * Fill for the four bands that MASK mode paints outside the box. It is white until
     * setFillColor replaces the colour.
     */
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        this.color = Color.WHITE
    }

    /**
     * Scratch rect shared by both draw paths: it holds the label's reference corners in CONTOUR
     * mode and the box's screen edges in MASK mode.
     */
    private val screenRect = RectF()
    private var tmpScreenPoint = FloatPoint(0f, 0f)
    private var tmpGeo1 = GeoPoint(0.0, 0.0)
    private var tmpGeo2 = GeoPoint(0.0, 0.0)
    private var pointBuffer = FloatArray(2)
    private var geoTopLeft = GeoPoint(0.0, 0.0)
    private var geoBottomRight = GeoPoint(0.0, 0.0)

    /**
     * The modes this overlay allows to draw.
     */
    enum class DrawMode {
        CONTOUR, MASK
    }

    /**
     * Current drawing mode, read once per onDraw. It is CONTOUR until setMode is called.
     */
    private var mode = DrawMode.CONTOUR

    fun setMode(mode: DrawMode) {
        this.mode = mode
    }

    /**
     * Label centred in the box in CONTOUR mode; drawMask never draws it. Its text starts as
     * labelText, and setText replaces it.
     */
    private val label = TextLabel2(ctx, labelText, ctx.resources.getDimension(DimenRes.labelTextSize), Color.BLACK,
            ContextCompat.getColor(ctx, ColorRes.labelBackground))

    private fun drawContour(canvas: Canvas, mapView: TiledMapView) {
        // Reads bbox once into a local, so all four corners come from the same box even if setBbox
        // swaps it during the draw. A null box returns without drawing.
        bbox.also { bboxCopy ->
            bboxCopy ?: return
            val north = bboxCopy.north
            val south = bboxCopy.south
            val west = bboxCopy.west
            val east = bboxCopy.east

            // Each corner is copied out of tmpScreenPoint at once, because the next projection
            // overwrites it.
            mapView.projectLatLon(north, west, tmpScreenPoint, true)
            val x1 = tmpScreenPoint.x
            val y1 = tmpScreenPoint.y

            mapView.projectLatLon(north, east, tmpScreenPoint, true)
            val x2 = tmpScreenPoint.x
            val y2 = tmpScreenPoint.y

            mapView.projectLatLon(south, west, tmpScreenPoint, true)
            val x3 = tmpScreenPoint.x
            val y3 = tmpScreenPoint.y

            mapView.projectLatLon(south, east, tmpScreenPoint, true)
            val x4 = tmpScreenPoint.x
            val y4 = tmpScreenPoint.y

            // The lines run NW, NE, SE, SW and back to NW, so the outline closes even if the
            // projected corners are not an axis-aligned rectangle.
            canvas.drawLine(x1, y1, x2, y2, strokePaint)
            canvas.drawLine(x2, y2, x4, y4, strokePaint)
            canvas.drawLine(x4, y4, x3, y3, strokePaint)
            canvas.drawLine(x3, y3, x1, y1, strokePaint)

            label.text?.also {
                if (it.isNotBlank()) {
                    // The rect spans the NW and SE corners, so its centre is their midpoint. For
                    // example, corners (100,50) and (300,250) put the label at (200,150).
                    screenRect.set(x1, y1, x4, y4)

                    label.draw(canvas, screenRect.centerX(), screenRect.centerY())
                }
            }


        }
    }

    private val polylineHelper = PolylineHelper()

    private fun drawMask(canvas: Canvas, mapView: TiledMapView) {
        bbox.also { bboxCopy ->
            bboxCopy ?: return

            // The fill methods write into the preallocated geoTopLeft and geoBottomRight instead
            // of new points.
            val topLeft = bboxCopy.fillNorthWest(geoTopLeft)
            val bottomRight = bboxCopy.fillSouthEast(geoBottomRight)

            mapView.toScreenPoint(topLeft, tmpScreenPoint)
            screenRect.left = tmpScreenPoint.x
            screenRect.top = tmpScreenPoint.y

            mapView.toScreenPoint(bottomRight, tmpScreenPoint)
            screenRect.right = tmpScreenPoint.x
            screenRect.bottom = tmpScreenPoint.y

            // The bands cover the view around the box. For example, a 1000x800 view with l=200,
            // t=100, r=600, b=500 and no translation gives top 0..1000 x 0..100, bottom 0..1000 x
            // 500..800, left 0..200 x 100..500 and right 600..1000 x 100..500.
            val view = mapView as View
            val w = view.width
            val h = view.height
            val t = screenRect.top
            val b = screenRect.bottom
            val l = screenRect.left
            val r = screenRect.right

            // The canvas matrix maps the local origin to its place on screen, and negating that
            // gives the local coordinate of the view's top-left. For example, a canvas translated
            // by (30,40) yields ux=-30, uy=-40 and a right edge of w-30, so the bands still reach
            // the view's borders.
            pointBuffer[0] = 0f
            pointBuffer[1] = 0f
            canvas.getMatrix(matrix)
            matrix.mapPoints(pointBuffer)
            val ux = -pointBuffer[0]
            val uy = -pointBuffer[1]

            /* top quadrant */
            canvas.drawRect(ux, uy, w - pointBuffer[0], t, fillPaint)
            /* bottom quadrant */
            canvas.drawRect(ux, b, w - pointBuffer[0], h - pointBuffer[1], fillPaint)
            /* left quadrant */
            canvas.drawRect(ux, t, l, b, fillPaint)
            /* right quadrant */
            canvas.drawRect(r, t, w - pointBuffer[0], b, fillPaint)
        }
    }

    private val matrix = Matrix()

    private val scratchPoints = FloatArray(2)

    private var path = Path()

    override fun getDescription(ctx: Context): String {
        return ctx.getString(StringRes.boundingBox)
    }

    private var corner1 = FloatPoint(0f, 0f)
    private var corner2 = FloatPoint(0f, 0f)
    private var corner3 = FloatPoint(0f, 0f)
    private var corner4 = FloatPoint(0f, 0f)

    /**
     * Ranks points by squared distance from (0,0). It returns the farther point's squared
     * distance, positive when lhs is farther and negative when rhs is, truncated to Int. For
     * example, lhs (3,4) against rhs (1,1) gives 25, and the reverse order gives -25.
     */
    private class DistanceComparator : Comparator<Any?> {

        private val refX = 0f
        private val refY = 0f

        fun compareDistance(lhs: FloatPoint, rhs: FloatPoint): Int {
            var result = Math.abs(lhs.x - refX) * Math.abs(lhs.x - refX) + Math.abs(lhs.y - refY) * Math.abs(lhs.y - refY)
            val v1 = result

            result = Math.abs(rhs.x - refX) * Math.abs(rhs.x - refX) + Math.abs(rhs.y - refY) * Math.abs(rhs.y - refY)
            val v2 = result

            val max = Math.max(v1, v2)
            return (if (v1 > v2) max else -max).toInt()
        }

        override fun compare(p0: Any?, p1: Any?): Int {
            return compareDistance(p0 as FloatPoint, p1 as FloatPoint)
        }
    }

    private val distanceComparator = DistanceComparator()

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        when (mode) {
            DrawMode.MASK -> drawMask(canvas, mapView)
            DrawMode.CONTOUR -> drawContour(canvas, mapView)
        }
    }

    /**
     * The new box is picked up by the next onDraw.
     */
    fun setBbox(bbox: BoundingBox) {
        synchronized(bbox) { this.bbox = bbox }
    }

    fun setText(text: String?) {
        label.text = text
    }

    /**
     * Affects MASK mode only, since the outline uses strokePaint.
     */
    fun setFillColor(color: Int) {
        fillPaint.color = color
    }


}
