/*
 * Draws square or circular preview bitmaps of a fixed size. renderTrack scales geo-points to fit
 * the bitmap and strokes them as a path with optional coloured endpoints, while renderCenter
 * composes cached map tiles around a point. Both paths project coordinates to pixels and draw into
 * an ARGB_8888 bitmap. For the circular shape, they then pass it through clipToCircle, which
 * recycles its input and returns a new bitmap with an optional grey ring.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import geo2.BoundingBox
import geo2.DoublePoint
import geo2.GeoPoint
import geo2.GeoPoint2
import projection.TileProjection
import projection.WebMercatorProjection
import res.DimenRes
import app.geo.PathSimplifier
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class TileMapRenderer(ctx: Context, private val width: Int, private val height: Int, type: ShapeType = ShapeType.Circular) {

    companion object {

        /**
         * Keeps the resource's hue but forces alpha to 255, so translucent resource colours draw
         * fully opaque.
         */
        private fun computeOpaqueColor(context: Context, @ColorRes colorResId: Int): Int {
            val polyColor = ContextCompat.getColor(context, colorResId)
            return ColorUtils.setAlphaComponent(polyColor, 255)
        }

        /**
         * Copies every setting of the stroke paint and changes only the colour.
         */
        private fun createHighlightPaint(context: Context): Paint {
            val paint = Paint(createStrokePaint(context))
            paint.color = ContextCompat.getColor(context, R.color.virtualroute_fill)
            return paint
        }

        private fun createStrokePaint(context: Context): Paint {
            return Paint().apply {
                isAntiAlias = true
                strokeWidth = context.resources.getDimension(DimenRes.route_stroke_width)
                style = Paint.Style.STROKE
                color = computeOpaqueColor(context, R.color.virtualroute)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        }
    }

    var shape: ShapeType = type

    private val cacheDir = AppHelper.getDataRootDir(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
    }

    private var borderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.preview_border_width)
        color = Color.LTGRAY
    }
    private var borderEnabled = true

    @Suppress("unused")
    enum class ShapeType {
        Square, Circular
    }

    /**
     * Something that is drawn on top of the map.
     */
    abstract class OverlayStyle(var paint: Paint) {
        /**
         * renderTrack floods the bitmap with fillColor only while enabled is true. When
         * outlinePaint is set, it draws a second pass over the closed path.
         */
        var enabled = true
        var fillColor = Color.WHITE
        var outlinePaint: Paint? = null
    }

    /**
     * An route-overlay.
     */
    open class RouteStyle(paint: Paint, val endpointsEnabled: Boolean, val startColor: Int, val endColor: Int) : OverlayStyle(paint) {

        /**
         * Shared by both endpoint dots; renderTrack sets its colour before each dot.
         */
        val endpointPaint: Paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        init {
            enabled = false
        }

    }

    class StrokeRouteStyle(ctx: Context) : RouteStyle(createStrokePaint(ctx), true, computeOpaqueColor(ctx, R.color.track_start),
        computeOpaqueColor(ctx, R.color.track_end))

    class HighlightRouteStyle(ctx: Context) : RouteStyle(createHighlightPaint(ctx), true,
        computeOpaqueColor(ctx, R.color.highlight_track_start), computeOpaqueColor(ctx, R.color.highlight_track_end))

    private val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /**
     * Distance along the diagonal from the inscribed circle to a corner of a square: with half
     * side h it is sqrt(2h²) - h. For example, side 200 gives 141.42 - 100 ≈ 41.4.
     */
    private fun diagonalOverhang(side: Int): Float = (side / 2.0).let { (sqrt(2 * it.pow(2.0)) - it).toFloat() }

    fun renderTrack(gPoints: List<GeoPoint2>, config: RouteStyle, proj: TileProjection = WebMercatorProjection()): Bitmap {

        // Points are rescaled to the bitmap below, so this fixed level only affects the precision
        // of the intermediate pixel values.
        val zoom = 18
        val tileSize = 256

        val w = width.toFloat()
        val h = height.toFloat()
        // For example, a 200×200 circle with stroke 8 gives padding 41 + 8 = 49, inner size 151,
        // an outer margin of 24.5 per side and a half-inner size of 75.5.
        val neededPadding = if (shape == ShapeType.Circular) diagonalOverhang(max(width, height)).toInt() + config.paint.strokeWidth
        else config.paint.strokeWidth
        val innerW = w - neededPadding
        val innerH = h - neededPadding
        val iTargetPadX = (w - innerW) / 2f
        val iTargetPadY = (h - innerH) / 2f
        // Despite the names, these are half the inner size, not margins.
        val targetPadX = innerW / 2f
        val targetPadY = innerH / 2f
        var bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        if (config.enabled) {
            c.drawColor(config.fillColor)
        }

        val bbox = BoundingBox.fromPointList(gPoints)
        val ixySource = DoublePoint()
        proj.lonLatToPixel(bbox.west, bbox.north, zoom, tileSize, ixySource)
        val minXSource = ixySource.x
        val minYSource = ixySource.y
        proj.lonLatToPixel(bbox.east, bbox.south, zoom, tileSize, ixySource)
        val maxXSource = ixySource.x
        val maxYSource = ixySource.y
        val sourceWidth = maxXSource - minXSource
        val sourceHeight = maxYSource - minYSource
        // One factor for both axes keeps the aspect ratio, and the tighter axis fills the inner
        // area.
        val scale = min(targetPadX * 2 / sourceWidth, targetPadY * 2 / sourceHeight)
        val scaledWidth = sourceWidth * scale
        val scaledHeight = sourceHeight * scale

        // Centres the looser axis by putting half of its unused inner length on each side.
        val padX = if (scaledWidth < targetPadX * 2) (targetPadX - scaledWidth / 2.0f).toFloat() else 0.0f
        val padY = if (scaledHeight < targetPadY * 2) (targetPadY - scaledHeight / 2.0f).toFloat() else 0.0f

        val ixyTmp = PointF()
        // Returns the same PointF on every call, so each result must be read before the next call.
        fun mapGeoPointToBmpPixel(point: GeoPoint2): PointF {

            proj.lonLatToPixel(point.longitude, point.latitude, zoom, tileSize, ixySource)

            // ixyTmp[a] = b is PointF.set(a, b). The value is the projected offset from the box
            // corner, scaled, then shifted by the centring pad and the outer margin.
            ixyTmp[((ixySource.x - minXSource) * scale + padX + iTargetPadX).toFloat()] = ((ixySource.y - minYSource) * scale + padY + iTargetPadY).toFloat()

            return ixyTmp

        }

        val ps = PathSimplifier(PathSimplifier.PointOps.XYPointOps(), GeoPoint(0.0, 0.0))
        // The tolerance is the box's maxWidth per inner pixel times fillPaint's stroke width. The
        // simplified points are projected one by one below.
        val trackPx = ps.simplify((bbox.maxWidth() / innerW * fillPaint.strokeWidth).toFloat(), gPoints)

        val path = Path()
        trackPx.forEachIndexed { idx, px ->
            val ixy = mapGeoPointToBmpPixel(px as GeoPoint2)
            if (idx == 0) {
                path.moveTo(ixy.x, ixy.y)
            } else {
                path.lineTo(ixy.x, ixy.y)
            }
        }

        c.drawPath(path, config.paint)
        config.outlinePaint?.apply {
            // Closing joins the last point back to the first before the outline pass.
            path.close()
            c.drawPath(path, this)
        }

        // first() and last() throw on an empty list. The dots sit on the unsimplified first and
        // last points, with a diameter equal to the stroke width.
        if (config.endpointsEnabled) {
            gPoints.first().let {
                val ixy = mapGeoPointToBmpPixel(it)
                config.endpointPaint.color = config.startColor
                c.drawCircle(ixy.x, ixy.y, config.paint.strokeWidth * 0.5f, config.endpointPaint)
            }
            gPoints.last().let {
                val ixy = mapGeoPointToBmpPixel(it)
                config.endpointPaint.color = config.endColor
                c.drawCircle(ixy.x, ixy.y, config.paint.strokeWidth * 0.5f, config.endpointPaint)
            }
        }

        when (shape) {
            ShapeType.Circular -> bm = clipToCircle(bm)
            else -> {
            }
        }

        return bm

    }

    /**
     * Starts from white, so any spot where a tile file is missing or can't be decoded stays white.
     */
    private fun renderTiles(layer: TiledMapLayer, lon: Double, lat: Double, zoom: Int): Bitmap {
        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        canvas.drawARGB(255, 255, 255, 255)

        val proj = layer.projection ?: WebMercatorProjection()
        val tileSize = layer.tileSize

        val ixy = DoublePoint()
        proj.lonLatToPixel(lon, lat, zoom, tileSize, ixy)
        // From here on ixy is the bitmap's top-left corner, half the bitmap up and left of the centre.
        ixy.x -= width / 2.0
        ixy.y -= height / 2.0

        // -ceil(-v) equals floor(v), so ixy.x = -100 with tileSize 256 gives minX = -1. The
        // maximum indices are truncated towards zero.
        val minX = (-Math.ceil(-ixy.x / tileSize)).toLong()
        val minY = (-Math.ceil(-ixy.y / tileSize)).toLong()
        val maxX = ((width + ixy.x) / tileSize).toLong()
        val maxY = ((height + ixy.y) / tileSize).toLong()

        for (y in maxY downTo minY) {
            for (x in maxX downTo minX) {
                val tile = MapTile(layer, x, y, zoom)
                val file = tile.getExistingFile(cacheDir)
                if (file?.exists() != true) {
                    continue
                }
                // unreadable tile files are skipped
                val bm = BitmapFactory.decodeFile(file.absolutePath) ?: continue
                // Each tile is placed at its world pixel position minus the bitmap origin.
                canvas.drawBitmap(bm, ((tile.tileX * tileSize) - ixy.x).toFloat(), ((tile.tileY * tileSize) - ixy.y).toFloat(), fillPaint)
                bm.recycle()
            }
        }

        when (shape) {
            ShapeType.Circular -> bitmap = clipToCircle(bitmap)
            else -> {
            }
        }
        return bitmap
    }

    /**
     * The source, fed through a clamped shader, fills the oval inscribed in the output. bm is
     * recycled here, so callers must use only the returned bitmap.
     */
    private fun clipToCircle(bm: Bitmap): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val shader = BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        fillPaint.shader = shader

        // This calls RectF.set, which resets the rect because a previous call left it inset.
        bounds[0f, 0f, width.toFloat()] = height.toFloat()
        canvas.drawOval(bounds, fillPaint)

        if (borderEnabled) {
            // Insetting by half the stroke keeps the whole ring inside the bitmap instead of half
            // of it being cut off.
            val inset = borderPaint.strokeWidth / 2f
            bounds.inset(inset, inset)

            canvas.drawOval(bounds, borderPaint)
        }

        bm.recycle()

        return bitmap
    }

    /**
     * Render the cached tiles of [tcInfo] around the given [GeoPoint].
     * @param center: The [GeoPoint] to center on.
     * @param zoom: The zoom level of the tiles.
     */
    fun renderCenter(tcInfo: TiledMapLayer, center: GeoPoint, zoom: Int): Bitmap {
        return renderTiles(tcInfo, center.longitude, center.latitude, zoom)
    }
}
