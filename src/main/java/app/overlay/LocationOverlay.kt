/*
 * Draws the device position on a TiledMapView as a dot or heading arrow, plus an accuracy circle
 * or a ± label, and a cone for a magnetic heading. onDraw projects the stored Location to screen
 * coordinates and translates the canvas there, so arrowPath, the gradient and every circle are
 * built around (0,0). setLocation, setOrientation, setColor and setMarkerSize change the state
 * that onDraw reads. onDraw also records the map view and half its size, which hitTest and the
 * accuracy check reuse. saveState and restoreState carry the location and orientation through a
 * Bundle under keys prefixed by the caller's key.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import app.geo.ColorUtils2
import app.geo.LocationTracker
import app.geo.PolylineHelper
import app.geo.UnitFormatter
import app.geo.Measurement
import geo2.FloatPoint
import geo2.Orientation
import mapres.Dimens
import mapres.Drawables
import res.DimenRes

/**
 * Displays the location on the map view together with its accuracy.
 * Also displays the orientation of the device.
 */
class LocationOverlay(ctx: Context) : MapOverlay2() {

    /**
     * Built by updateSize, which init calls, so it is set before any draw; setMarkerSize rebuilds
     * it.
     */
    private lateinit var arrowPath: Path

    private var location: Location? = null

    /**
     * Radius of the outline circle and reach of the arrow, equal to size * 15 + 1; for example,
     * size 2 gives 31 px.
     */
    private var markerSize = 0f

    /**
     * Always equal to bodyRadius, and used as the radius of the location dot.
     */
    private var radius = 0f
    private var bodyRadius = 0f
    /**
     * Half the map view size, taken in the first onDraw while still 0; together with accuracyLimit
     * it caps how large the accuracy circle may be drawn.
     */
    private var centerX = 0f
    private var centerY = 0f


    /**
     * Reset by each hitTest and set true only when that call hit the marker.
     */
    private var tapped = false

    /**
     * The paints
     */
    // paint used to draw the border of a circle and the arrows.
    private val outlinePaint : Paint

    // paint used to draw the filled circle
    private val dotPaint : Paint

    // paint used to fill the arrow
    private val arrowPaint : Paint

    // paint used to draw the border of the filled circle
    private val dotBorderPaint : Paint

    // paint used to fill the accuracy circle
    private val accuracyPaint : Paint

    // paint used to draw the orientation cone
    private val haloPaint : Paint

    // the icon drawn if we got an orientation fix
    private val headingIcon : Drawable?

    // a radius for the gradient
    private val haloSize : Float

    // the bounds of the orientation cone
    private val arcBounds = RectF()

    // the screen position of the location
    private val screenPoint = FloatPoint()

    // helper to compute the corner points of the arrow
    private val projector = PolylineHelper()

    // a helper for the accuracy label.
    private val distanceFormat = Measurement()

    // used to tell if the accuracy label is drawn when it gets too big.
    private val accuracyLimit : Float

    // the text label to show the measured accuracy.
    private val accuracyLabel: TextLabel

    /**
     * Tap feature
     */

    private val tapPoint = FloatPoint()

    /**
     * Square of side 2 * tapSlop around the projected location.
     */
    private val tapBounds = RectF()

    // the radius (in pixel) we use to check for taps
    private val tapSlop: Float

    /**
     * The map view the location was last drawn on.
     */
    private var mapView: TiledMapView? = null

    /**
     * Outline colour; setColor replaces it with the complement of the marker colour.
     */
    private var currentColor = DEFAULT_COLOR

    /**
     * Filled by setOrientation through copyFrom, and read only while hasOrientation is true.
     */
    private val orientation = Orientation()

    /**
     * True only after setOrientation received a non-null orientation with nonzero accuracy.
     */
    private var hasOrientation = false

    /**
     * Base colour of the halo and inner colour of its radial gradient.
     */
    private val accentColor: Int

    /**
     * Kept for resource lookups in updateSize and for formatting the accuracy label.
     */
    private val appContext : Context

    /**
     * The order matters: haloSize, appContext and headingIcon must be assigned before updateSize
     * runs, because it reads all three.
     */
    init {
        arrowPaint = Paint()
        arrowPaint.isAntiAlias = true
        // Every stroke width in this overlay comes from the same lineWidth dimension.
        arrowPaint.strokeWidth = ctx.resources.getDimension(DimenRes.lineWidth)
        arrowPaint.color = Color.parseColor("#ddee5555")

        outlinePaint = Paint()
        outlinePaint.isAntiAlias = true
        outlinePaint.strokeWidth = ctx.resources.getDimension(DimenRes.lineWidth)
        outlinePaint.style = Paint.Style.STROKE

        dotPaint = Paint()
        dotPaint.isAntiAlias = true
        dotPaint.style = Paint.Style.FILL
        dotPaint.color = Color.parseColor("#ccf75b03")

        dotBorderPaint = Paint()
        dotBorderPaint.isAntiAlias = true
        dotBorderPaint.style = Paint.Style.STROKE
        dotBorderPaint.color = Color.parseColor("#ccffffff")
        dotBorderPaint.strokeWidth = ctx.resources.getDimension(DimenRes.lineWidth)

        accuracyPaint = Paint()
        accuracyPaint.isAntiAlias = true
        accuracyPaint.style = Paint.Style.FILL_AND_STROKE
        accuracyPaint.strokeWidth = ctx.resources.getDimension(DimenRes.lineWidth)
        accuracyPaint.color = Color.parseColor("#333333dd")

        // Assigned before haloPaint, which takes it as its colour.
        accentColor = Color.parseColor("#1784f8")

        haloPaint = Paint()
        haloPaint.isAntiAlias = true
        haloPaint.style = Paint.Style.FILL
        haloPaint.color = accentColor

        // radius of the glow of the marker
        haloSize = ctx.resources.getDimension(DimenRes.compassSize)

        // updateSize reads resources through this context, so it has to be set first.
        appContext = ctx.applicationContext
        headingIcon = ContextCompat.getDrawable(ctx, Drawables.headingIndicator)

        // The initial marker size derives from lineWidth; for example, lineWidth 3 gives
        // markerSize 46.
        updateSize(ctx.resources.getDimension(DimenRes.lineWidth))

        // Upper bound, in pixels, for drawing the accuracy as a circle instead of a label.
        accuracyLimit = ctx.resources.getDimension(DimenRes.maxAccuracyRadius)
        // The text stays empty until onDraw sets it each time the label is needed.
        accuracyLabel = TextLabel(
                ctx,
                "",
                ctx.resources.getDimension(Dimens.labelTextSize),
                Color.WHITE,
                Color.parseColor("#99cc3333"),
                HorizontalAlign.CENTER,
                VerticalAlign.BOTTOM,
                ctx.resources.getDimension(DimenRes.labelPadding))

        // Half-width of the square hitTest accepts around the marker.
        tapSlop = ctx.resources.getDimension(DimenRes.tapRadius)
    }

    /**
     * Draw the GPS Pos circle.
     */
    private fun drawLocationDot(canvas: Canvas) {
        // The fill comes first, so the border is painted over its edge.
        canvas.drawCircle(0f, 0f, radius, dotPaint)
        canvas.drawCircle(0f, 0f, radius, dotBorderPaint)
    }


    /**
     * Update the arrow and related things.
     */
    private fun updateSize(size: Float) {
        // For example, size 2 gives markerSize 31, so d below becomes 30.
        markerSize = size * 15f + 1f

        // The arrow has its tip at angle 0 and distance d, back corners at ±135 degrees and
        // distance d, and a notch at 180 degrees and d / 3.5; with d = 30 the notch sits about
        // 8.57 px from the centre.
        var d = markerSize - 1
        val aPoint = PointF()
        val path = Path()

        projector.polarToPoint(0f, d, aPoint)
        path.moveTo(aPoint.x, aPoint.y)

        projector.polarToPoint(-135f, d, aPoint)
        path.lineTo(aPoint.x, aPoint.y)

        projector.polarToPoint(180f, d / 3.5f, aPoint)
        path.lineTo(aPoint.x, aPoint.y)

        projector.polarToPoint(135f, d, aPoint)
        path.lineTo(aPoint.x, aPoint.y)
        // Closing returns the outline from the last back corner to the tip.
        path.close()

        arrowPath = path

        val res = appContext.resources
        // Capped at half of markerSize so the dot stays inside the outline circle; markerSize 31
        // allows at most 15.5.
        bodyRadius = kotlin.math.min(res.getDimension(DimenRes.locationDotRadius), markerSize / 2f)
        radius = bodyRadius

        val headingIconSize = res.getDimensionPixelSize(DimenRes.headingIconSize)
        // The bounds start at the origin, so onDraw positions the icon by translating the canvas.
        headingIcon?.setBounds(0, 0, headingIconSize, headingIconSize)

        val circleColor = Color.parseColor("#33ffffff")
        // The gradient is centred at the origin with radius haloSize and clamps beyond it; it
        // follows the marker because onDraw translates the canvas before drawing.
        val radGradient = RadialGradient(0f, 0f, haloSize, accentColor, circleColor, Shader.TileMode.CLAMP)
        haloPaint.shader = radGradient
    }

    /**
     * Draws the arrow at the centre of the given canvas rather than at a map position; drawOnto
     * and drawScaled use it.
     */
    private fun drawArrow(canvas: Canvas, scale: Boolean = false, scaleF: Float = 1f) {
        val cx = canvas.width / 2f
        val cy = canvas.height / 2f
        canvas.save()
        canvas.translate(cx, cy)

        if (scale) {
            // The scale makes the outline circle fill the smaller half-dimension; on a 100x60
            // canvas with markerSize 31 that is 30 / 31, about 0.97, then multiplied by scaleF.
            val minSize = kotlin.math.min(cx, cy)
            val aScale = minSize / markerSize
            canvas.scale(aScale * scaleF, aScale * scaleF)
        }

        // Turns the arrow a fixed 180 degrees from how arrowPath is laid out.
        canvas.rotate(180f)

        // Reset because onDraw may leave ACCURACY_COLOR on the shared outlinePaint.
        outlinePaint.color = currentColor
        canvas.drawCircle(0f, 0f, markerSize, outlinePaint)

        // The fill comes first and the outline second, so the edge stays visible.
        canvas.drawPath(arrowPath, arrowPaint)

        canvas.drawPath(arrowPath, outlinePaint)

        canvas.restore()
    }

    /**
     * Holds this object's lock while arrowPath, the radii, the icon bounds and the gradient are
     * replaced together.
     */
    @Synchronized
    fun setMarkerSize(size: Float) {
        updateSize(size)
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // Nothing is drawn until a location has been set.
        val loc = location ?: return

        // A value of 0 means the size has not been captured yet; it is taken once and not
        // refreshed later.
        if (centerX == 0f) {
            val view = mapView as View
            centerX = view.width / 2f
            centerY = view.height / 2f
        }

        // Stored so hitTest can project the location again.
        this.mapView = mapView

        val lat = loc.latitude
        val lon = loc.longitude
        mapView.projectLatLon(lat, lon, screenPoint, true)
        canvas.save()
        canvas.translate(screenPoint.x, screenPoint.y)

        // Reset every frame because the large-accuracy branch switches this paint to
        // ACCURACY_COLOR, which then also outlines any GPS_DELTA arrow drawn later in the same
        // frame.
        outlinePaint.color = currentColor
        canvas.drawCircle(0f, 0f, markerSize, outlinePaint)
        // An accuracy of 4 m or less is ignored; otherwise radPx = accuracy / metersPerPixel, and
        // it must exceed markerSize + 2 to show at all.
        if (loc.hasAccuracy()) {
            val accRad = loc.accuracy
            if (accRad > 4f) {
                val radPx = (accRad / mapView.metersPerPixel).toFloat()
                if (radPx > markerSize + 2) {
                    // For example, 20 m at 0.5 m/px is 40 px, which with markerSize 31 and a limit
                    // of 200 draws a circle; 20 m at 0.05 m/px is 400 px, which is too large and
                    // falls to the label branch.
                    if (radPx < kotlin.math.min(accuracyLimit, kotlin.math.min(centerX, centerY))) {
                        canvas.drawCircle(0f, 0f, radPx, outlinePaint)
                        canvas.drawCircle(0f, 0f, radPx, accuracyPaint)
                    } else {
                        // Too large to draw as a circle: the marker circle is filled and outlined
                        // in ACCURACY_COLOR, and the value is shown as a ± label at y = markerSize
                        // * 1.5.
                        canvas.drawCircle(0f, 0f, markerSize, accuracyPaint)
                        outlinePaint.color = ACCURACY_COLOR
                        canvas.drawCircle(0f, 0f, markerSize, outlinePaint)
                        val sAcc = UnitFormatter.formatPlusMinus(accRad, distanceFormat)
                        accuracyLabel.text = sAcc.formatWithValue(appContext)
                        accuracyLabel.draw(canvas, 0f, markerSize * 1.5f)
                    }
                }
            }
        }

        if (hasOrientation) {
            val targetMapOrientation = mapView.heading
            val usedOrientation = orientation.source
            when (usedOrientation) {
                Orientation.OrientationSource.GPS_DELTA -> {
                    // For example, azimuth 90 with map heading 30 rotates by 240 degrees; the
                    // outer restore undoes this rotation, and this branch draws no dot.
                    val deg = 180f + orientation.azimuth
                    val heading = deg - targetMapOrientation
                    canvas.rotate(heading)

                    canvas.drawPath(arrowPath, arrowPaint)
                    canvas.drawPath(arrowPath, outlinePaint)
                }
                Orientation.OrientationSource.MAG_SENSOR -> {
                    // For example, azimuth 90 with map heading 0 gives 360; save and restore keep
                    // the later dot and icon unrotated.
                    val heading = 270f + orientation.azimuth - targetMapOrientation
                    canvas.save()
                    canvas.rotate(heading, 0f, 0f)
                    arcBounds.set(-haloSize, -haloSize, haloSize, haloSize)
                    val currentSweep = orientation.accuracy
                    // The level's value serves as the cone's sweep in degrees.
                    val cone = LocationTracker.toAccuracyLevel(currentSweep)

                    // Starting at minus half the sweep centres the wedge on the rotated heading; a
                    // sweep of 60 spans -30 to 30 degrees.
                    val normalisedStart = -(cone.value / 2f)
                    canvas.drawArc(arcBounds, normalisedStart, cone.value, true, haloPaint)
                    canvas.restore()

                    // Drawn after the cone so the dot sits on top.
                    drawLocationDot(canvas)

                    if (headingIcon != null) {
                        canvas.save()
                        // Places the icon's corner diagonally offset by markerSize from the
                        // location.
                        canvas.translate(markerSize, markerSize)
                        headingIcon.draw(canvas)
                        canvas.restore()
                    }
                }
                else -> {
                }
            }

        } else {
            // Without an orientation, only the dot is drawn.
            drawLocationDot(canvas)
        }
        // Undoes the translation and any GPS_DELTA rotation.
        canvas.restore()
    }

    override fun drawOnto(canvas: Canvas) {
        drawArrow(canvas, false)
    }

    /**
     * Restores nothing unless a non-null location was saved; the orientation is read only when the
     * saved flag is true, and setOrientation checks its accuracy again.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val locKey = keyFor(key, LOCATION_KEY)
        if (savedInstanceState.containsKey(locKey)) {
            val l = savedInstanceState.getParcelable<Location>(locKey)
            if (l != null) {
                location = l
                hasOrientation = savedInstanceState.getBoolean(keyFor(key, "hasOrientation"))
                if (hasOrientation) setOrientation(savedInstanceState.getParcelable(keyFor(key, ORIENTATION_KEY)))
            }
        }
    }

    /**
     * Writes nothing without a location; the orientation is written regardless of the flag, but
     * restoreState reads it only when the flag is true.
     */
    override fun saveState(outState: Bundle, key: String) {
        if (location == null) return

        outState.putParcelable(keyFor(key, LOCATION_KEY), location)
        outState.putBoolean(keyFor(key, "hasOrientation"), hasOrientation)
        outState.putParcelable(keyFor(key, ORIENTATION_KEY), orientation)
    }

    fun getLocation(): Location? {
        return location
    }

    /**
     * Returns false until setLocation and at least one onDraw have run. The test area is a square,
     * so for tapSlop 24 at (100,200) it spans x from 76 to 124 and y from 176 to 224, corners
     * included.
     */
    fun hitTest(event: MotionEvent): Boolean {
        val loc = location ?: return false

        val mv = mapView ?: return false

        tapped = false
        mv.locationToScreenPoint(loc, tapPoint)
        tapBounds.set(tapPoint.x - tapSlop, tapPoint.y - tapSlop, tapPoint.x + tapSlop, tapPoint.y + tapSlop)
        if (tapBounds.contains(event.x, event.y)) {
            tapped = true
            return true
        }
        return false
    }

    fun drawScaled(canvas: Canvas, scaleF: Float) {
        drawArrow(canvas, true, scaleF)
    }

    /**
     * Set the color for the marker.
     */
    fun setColor(color: Int) {
        // The arrow and dot take the given colour; the outline switches to its fully opaque
        // complement.
        arrowPaint.color = color
        dotPaint.color = color

        currentColor = ColorUtils2.INSTANCE.getComplementWithAlpha(color, 255)
    }

    /**
     * Set the location to use for the marker rendering.
     *
     * @param loc
     * The location
     */
    fun setLocation(loc: Location?) {
        // Null hides the marker and makes hitTest return false.
        location = loc
    }

    /**
     * Set the orientation for the location.
     *
     * @param q
     * the orientation.
     */
    fun setOrientation(q: Orientation?) {
        // An accuracy of 0 counts as no fix; the earlier values remain in orientation, but the
        // flag turns false.
        hasOrientation = if (q != null && q.accuracy != 0) {
            orientation.copyFrom(q)
            true
        } else false
    }

    companion object {
        private val ACCURACY_COLOR = Color.parseColor("#aa0184fe")
        private val DEFAULT_COLOR = Color.parseColor("#cc33ee33")
        /**
         * These keys are combined through keyFor; with key "pos" they become "pos_loc" and
         * "pos_orientation".
         */
        private val LOCATION_KEY = "loc"
        private val ORIENTATION_KEY = "orientation"
    }

}
