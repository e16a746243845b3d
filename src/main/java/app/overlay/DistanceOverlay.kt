/*
 * Draws a dashed line from the current location to a target, an icon at the target and, when
 * showDistance is set, a rounded label with the distance placed near the start of the line.
 * updateLocation stores the position, formats the distance and measures the label once. onDraw
 * then reuses that text and its bounds on every frame. Nothing is drawn until both locations are
 * set, and a label exists only after an updateLocation call made once a target is set. Screen
 * points, vectors, the path and the rects are fields reused on every frame.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.geo.ColorUtils2
import app.geo.Measurement
import app.geo.UnitFormatter
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.ui.DashEffects
import geo2.FloatPoint
import geo2.Vector2D
import res.DimenRes

/**
 * Distance Tool overlay.
 *
 * @param targetIcon The icon drawn at the target.
 * @param showDistance Show the distance label or not.
 *
 */
class DistanceOverlay(
    ctx: Context, private val targetIcon: IconFactory.WaypointType,
    color: Int,
    textSize: Float,
    private val showDistance: Boolean
) : MapOverlay2() {

    /**
     * Solid paint here; the dash path effect is attached in init once the dash length is read.
     */
    private val linePaint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        this.color = color
        isAntiAlias = true
    }


    private val labelPaint = Paint().apply {
        this.color = Color.WHITE
        this.textSize = textSize
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }

    /**
     * Fill uses the complement of the line color; setting alpha afterwards overrides the 255
     * passed in, giving 153 of 255 opacity.
     */
    private val labelBackgroundPaint = Paint().apply {
        this.color = ColorUtils2.INSTANCE.getComplementWithAlpha(color, 255)
        isAntiAlias = true
        alpha = 153

    }


    private var currentLocation: Location? = null
    private var targetLocation: Location? = null

    /**
     * Stays null until updateLocation runs with showDistance on and a target set; onDraw then
     * skips the label.
     */
    private var distanceLabel: String? = null

    private val iconRenderer = IconFactory(ctx)

    /**
     * Unclipped projections of both locations, used for the icon and for label placement.
     */
    private val startScreen = FloatPoint()
    private val endScreen = FloatPoint()

    /**
     * Ends of the line after clipping to the view, filled by clipSegmentToView and used only for
     * the drawn path.
     */
    private val lineStartScreen = FloatPoint()
    private val lineEndScreen = FloatPoint()

    // Reused local screen region that holds the label.
    private val labelBounds = Rect()
    /**
     * Label box centered on the label anchor, rebuilt on each frame from labelBounds.
     */
    private val labelRect = RectF()

    private val appContext = ctx.applicationContext

    private val distanceText = Measurement()

    private val startVector = Vector2D()
    private val endVector = Vector2D()

    private val path = Path()

    /**
     * Also pads labelBounds on each side and shifts the text baseline.
     */
    private val cornerRadius: Float
    /**
     * Distance from the line start to the label center; the line must be over twice this long to
     * show a label.
     */
    private val minLabelLength: Float

    init {
        val res = ctx.resources

        cornerRadius = res.getDimension(DimenRes.cornerRadius)
        minLabelLength = res.getDimension(DimenRes.labelDistance)

        val dashLength = res.getDimension(DimenRes.dashLength)
        linePaint.pathEffect = DashEffects.createDashEffect(dashLength)

    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val curr = currentLocation ?: return
        val target = targetLocation ?: return

        // When this returns false, the whole overlay is skipped, including the icon and the label.
        val zoomOk = mapView.clipSegmentToView(
            curr.latitude,
            curr.longitude,
            target.latitude,
            target.longitude,
            lineStartScreen,
            lineEndScreen,
            true
        )

        if (!zoomOk) {
            return
        }

        path.reset()
        path.moveTo(lineStartScreen.x, lineStartScreen.y)
        path.lineTo(lineEndScreen.x, lineEndScreen.y)
        canvas.drawPath(path, linePaint)


        // The icon and label use the full, unclipped screen positions, so the icon is drawn at the
        // target even when the line was clipped.
        currentLocation?.let { startLoc ->
            targetLocation?.let { endLoc ->
                mapView.locationToScreenPoint(startLoc, startScreen)
                mapView.locationToScreenPoint(endLoc, endScreen)

                iconRenderer.drawByType(canvas, targetIcon, endScreen.x, endScreen.y)
                distanceLabel?.apply {
                    if (showDistance) {

                        startVector.set(startScreen.x, startScreen.y)
                        endVector.set(endScreen.x, endScreen.y)
                        endVector.subtract(startVector)
                        val lineLen = endVector.length()

                        // Example: minLabelLength 40, start (0,0), end (300,400): length 500 > 80,
                        // the unit vector (0.6,0.8) scaled by 40 gives the label center (24,32).
                        if (lineLen > minLabelLength * 2) {
                            endVector.normalize().scale(minLabelLength.toDouble())

                            val sx = (startScreen.x + endVector.x).toFloat()
                            val sy = (startScreen.y + endVector.y).toFloat()

                            val wHalf = labelBounds.width() / 2f
                            val hHalf = labelBounds.height() / 2f
                            labelRect.set(sx - wHalf, sy - hHalf, sx + wHalf, sy + hHalf)

                            canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, labelBackgroundPaint)
                            // shift by half the text size minus half the corner size to center the text vertically in the label rect.
                            canvas.drawText(this, sx, sy - cornerRadius / 2f + labelPaint.textSize / 2f, labelPaint)
                        }
                    }
                }
            }
        }

    }

    /**
     * Set the reference target.
     */
    fun setTarget(target: Location, label: String) {
        // The shown distance is recomputed only by updateLocation, so the label reflects this
        // target after the next location update.
        this.targetLocation = target
    }

    /**
     * Update the location to compute the current distance to the set target.
     */
    fun updateLocation(loc: Location) {
        currentLocation = loc
        if (showDistance) {
            targetLocation?.apply {
                // distanceTo gives meters as a Float; it is widened for the formatter.
                val dist = loc.distanceTo(this).toDouble()
                distanceLabel = UnitFormatter.formatDistanceDefault(dist, distanceText).formatWithValue(appContext)
                // Text bounds are measured here, once per update, so onDraw only reads them.
                labelPaint.getTextBounds(distanceLabel!!, 0, distanceLabel!!.length, labelBounds)
                // A negative inset grows the rect, e.g. 100x30 text bounds with radius 8 become
                // 116x46.
                labelBounds.inset(-cornerRadius.toInt(), -cornerRadius.toInt())
            }
        }
    }

}
