/*
 * Draws a cross hair fixed at the center of the map view, and can also show the map center's
 * formatted coordinates as text near the top. Each arm and the center dot are drawn twice: first
 * with the outer paint, then with the inner paint on top, so a wider outer stroke shows as an
 * outline. The view size and center are captured in the first onDraw that sees a nonzero view
 * width, and that also sets sized. toScreenPoint reports this center and returns (0, 0) until
 * then.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.TiledMapView
import geo2.GeoPoint
import kotlin.math.min
import res.DimenRes

/**
 * A map layer overlay that displays a cross hair at the center of the map.
 */
class CrosshairOverlay(
    ctx: Context,
    private val formatter: LocationFormatter?,
    strokeWidth: Float,
    color: Int,
    outerStrokeWidth: Float,
    outerColor: Int,
    private val showText: Boolean,
    private val textOffset: Int,
    textSize: Float,
    align: Paint.Align?,
    private val boxedText: Boolean
) : MapOverlay2() {

    /**
     * Gets no anti-aliasing or cap setting, so it keeps the Paint defaults; it is always drawn
     * second, on top of outerPaint.
     */
    private val innerPaint = Paint().apply {
        this.strokeWidth = strokeWidth
        this.color = color
    }

    /**
     * The round cap also makes the center drawPoint a round dot whose diameter is
     * outerStrokeWidth.
     */
    private val outerPaint = Paint().apply {
        this.strokeWidth = outerStrokeWidth
        this.color = outerColor
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Copy of the center that toScreenPoint reports; it is set together with centerX and centerY.
     */
    private var pointX = 0f
    private var pointY = 0f

    private var centerX = 0f
    private var centerY = 0f

    private var width: Int = 0
    private var height: Int = 0

    /**
     * Becomes true once onDraw has captured a nonzero view size, and never goes back to false.
     */
    var sized: Boolean = false
        private set

    private val boxColor = Color.parseColor("#c8454545")

    private val geoPoint = GeoPoint()

    /**
     * Created only when showText is true; the text branch in onDraw is guarded by showText, so its
     * !! uses hold.
     */
    private var textPaint: Paint? = null

    private val margin = ctx.resources.getDimensionPixelSize(DimenRes.crosshairMargin)
    private val gap = ctx.resources.getDimensionPixelSize(DimenRes.crosshairGap)
    private val armLength = ctx.resources.getDimensionPixelSize(DimenRes.crosshairArmLength)

    private var textBounds: Rect? = null
    private var boxPaint: Paint? = null

    /**
     * Passes a null formatter and showText = false, so the text paints are never created and the
     * text arguments have no effect on drawing.
     */
    @JvmOverloads
    constructor(
        ctx: Context,
        strokeWidth: Float,
        color: Int,
        outerStrokeWidth: Float,
        outerColor: Int,
        textOffset: Int = 0,
        textSize: Float = 0f,
        align: Paint.Align? = null,
        boxedText: Boolean = false
    ) : this(
        ctx,
        null,
        strokeWidth,
        color,
        outerStrokeWidth,
        outerColor,
        false,
        textOffset,
        textSize,
        align,
        boxedText,
    )

    init {
        if (showText) {
            textPaint = Paint().apply {
                typeface = Typeface.MONOSPACE
                this.color = Color.parseColor("#fffcfcfc")
                textAlign = align
                isAntiAlias = true
                this.textSize = textSize
            }

            // Allocated only for boxed text, the only branch that reads it.
            if (boxedText) {
                textBounds = Rect()
            }

            boxPaint = Paint().apply {
                this.color = boxColor
                style = Paint.Style.FILL
            }

        }
    }

    private fun drawDoubleLine(c: Canvas, startX: Float, startY: Float, stopX: Float, stopY: Float) {
        c.drawLine(startX, startY, stopX, stopY, outerPaint)
        c.drawLine(startX, startY, stopX, stopY, innerPaint)
    }

    override fun onDraw(
        c: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        // While the view still reports width 0, this block runs again on the next draw; after the
        // first nonzero width the size is kept for later draws.
        if (width == 0) {
            val view = mapView as View
            width = view.width
            height = view.height
            centerX = width / 2f
            pointX = centerX
            centerY = height / 2f
            pointY = centerY

            sized = true
        }

        // Text appears only at or above uniqueTileZoomLevel; resolveMapCenter fills the reused
        // geoPoint, and a null formatter yields an empty string.
        if (showText && mapView.zoomLevel >= mapView.uniqueTileZoomLevel) {
            mapView.resolveMapCenter(geoPoint)
            val txt = formatter?.formatLatLon(geoPoint.latitude, geoPoint.longitude, " ") ?: ""

            if (!boxedText) {
                // The baseline sits at y = textOffset and the anchor at the horizontal center; the
                // paint's align decides which side of that anchor the text extends to.
                c.drawText(txt, centerX, textOffset.toFloat(), textPaint!!)
            } else {
                textPaint!!.getTextBounds(txt, 0, txt.length, textBounds!!)

                // For example, with a text height of 20, a width of 100 and textOffset 50: offset
                // is 10, the box spans 3..112 by 27..73, and the baseline is at (6, 60). This
                // centers the box on textOffset at the left edge.
                val offset = textBounds!!.height() shr 1
                val left = 3f
                val top = (textOffset - textBounds!!.height() - 3).toFloat()
                val right = (textBounds!!.width() + 12).toFloat()
                val bottom = (textOffset + textBounds!!.height() + 3).toFloat()
                c.drawRect(left, top, right, bottom, boxPaint!!)

                c.drawText(txt, left + 3, (textOffset + offset).toFloat(), textPaint!!)
            }
        }

        // For example, a 1080x1920 view with gap 10 and margin 20 gives 540 - 30 = 510, so the
        // arms are armLength long unless that exceeds 510.
        val radius = (min(width, height) shr 1) - gap - margin
        val r = min(armLength, radius).toFloat()

        // Each arm starts gap pixels from the center and runs r pixels outward, which leaves an
        // empty square of side 2*gap around the dot.
        drawDoubleLine(c, centerX - gap, centerY, centerX - gap - r, centerY)
        drawDoubleLine(c, centerX + gap, centerY, centerX + gap + r, centerY)
        drawDoubleLine(c, centerX, centerY - gap, centerX, centerY - gap - r)
        drawDoubleLine(c, centerX, centerY + gap, centerX, centerY + gap + r)

        c.drawPoint(centerX, centerY, outerPaint)
        c.drawPoint(centerX, centerY, innerPaint)
    }

    /**
     * Fills and returns the caller's Point when one is given; otherwise it allocates a new one.
     */
    fun toScreenPoint(point: Point?): Point {
        val out = point ?: Point()
        out.set(pointX.toInt(), pointY.toInt())
        return out
    }
}
