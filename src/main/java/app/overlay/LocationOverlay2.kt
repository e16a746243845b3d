/*
 * Draws one named location as a small colored dot on a larger black disc, with a bordered callout
 * label whose text lists the location's labels, its altitude and, when present, a distance, a
 * bearing and one free text line. `currentPoint` is assigned only in `restoreState`.
 * `applyLocation` computes distance and bearing from a device `Location`, stores them as extras on
 * that point and rebuilds the callout text. `updateLocation` repeats this with the flags from the
 * last accepted `applyLocation` call, and `refreshLabel` rebuilds the text from the extras already
 * stored. `saveState` writes the point under a key that `restoreState` reads back.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.text.Layout
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.DistanceCalculator
import app.geo.Measurement
import app.geo.UnitFormatter
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.ui.Callout
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.VerticalAlign
import geo2.FloatPoint
import geo2.NamedLocation
import res.R

/**
 * A [MapOverlay2] to show a location and optionally more data relative to the user's
 * current location.
 *
 */
class LocationOverlay2(
    private val context: Context,
    color: Int,
    private val radius: Float,
    textSize: Float,
    private val firstTitle: String?,
    private val secondTitle: String?,
    private val thirdTitle: String?
) : MapOverlay2() {

    private val innerPaint = Paint().apply {
        isAntiAlias = true
        this.color = color
    }
    /**
     * Copying `innerPaint` keeps anti-aliasing; only the color changes to black. Drawn first at
     * twice the radius, it leaves a dark ring around the dot: with radius 6 the disc is 12 and the
     * visible ring is 6 wide.
     */
    private val outerPaint = Paint(innerPaint).apply {
        this.color = ContextCompat.getColor(context, R.color.black)
    }
    private val outerRadius = radius * 2f
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        this.color = ContextCompat.getColor(context, R.color.calloutBorder)
        strokeWidth = context.resources.getDimension(R.dimen.stroke_width)
    }
    private val geodesy = DistanceCalculator()
    /**
     * Starts with TOP alignment and no text; `onDraw` picks the vertical alignment on every frame,
     * and `buildLabel` supplies the text.
     */
    private val calloutLabel: TextLabel2 = TextLabel2(
        context, null, textSize,
        ContextCompat.getColor(context, R.color.text_shadow),
        ContextCompat.getColor(context, R.color.calloutBg),
        Layout.Alignment.ALIGN_CENTER,
        HorizontalAlign.CENTER,
        VerticalAlign.TOP
    ).apply {
        setBackgroundStyle(Callout.CalloutStyle.RectWithArrow)
        setOutlinePaint(strokePaint)
        // One padding dimension sets both the corner radius and the arrow width, and the arrow is
        // half as high: 16 px gives an arrow 16 wide and 8 high.
        val cr = context.resources.getDimension(R.dimen.content_padding)
        setCornerRadius(cr)
        setArrowWidth(cr)
        setArrowHeight(cr / 2f)
        // the border is drawn once the outline paint is set
    }

    /**
     * Remembers the flags from the last `applyLocation` that found a point, so `updateLocation`
     * can reuse them; both are false until then.
     */
    private var showDistance: Boolean = false

    private var showBearing: Boolean = false

    private var currentPoint: NamedLocation? = null

    private val screenPoint = FloatPoint()
    private val distanceFormatter: Measurement
    private val labelPadding: Int
    private val smallPadding: Int
    private val largePadding: Int

    init {
        distanceFormatter = Measurement()

        val r = context.resources
        largePadding = r.getDimensionPixelSize(R.dimen.label_padding_large)
        smallPadding = r.getDimensionPixelSize(R.dimen.padding_small)
        labelPadding = smallPadding
    }

    /**
     * A non-null `label` is shown verbatim. Otherwise the text is assembled from the point, one
     * item per line. The `dk_d` and `dk_b` extras must hold `Double` values and `dk_ai` a
     * `String`, because each is cast directly.
     */
    private fun buildLabel(loc: NamedLocation, label: String?) {
        val sb = label ?: buildString {
            append(loc.label)
            val label2 = loc.label2
            // A null or whitespace-only second label adds no line at all.
            if (label2 != null && !label2.isBlank()) {
                append("\n")
                append(loc.label2)
            }

            if (loc.isAltitudeSet) {
                append("\n")
                // A null title leaves the formatted value without a prefix.
                if (firstTitle != null) append("$firstTitle: ")
                append(UnitFormatter.formatMeters(loc.altitude.toDouble(), distanceFormatter).formatWithValue(context))
            }

            if (loc.hasExtra("dk_d")) {
                append("\n")
                if (secondTitle != null) append("$secondTitle: ")
                val d = loc.getExtra("dk_d") as Double
                append(UnitFormatter.formatDistanceDefault(d, distanceFormatter).formatWithValue(context))
            }

            if (loc.hasExtra("dk_b")) {
                append("\n")
                if (thirdTitle != null) append("$thirdTitle: ")

                val b = loc.getExtra("dk_b") as Double
                val uf = UnitFormatter.formatAngle(b.toFloat(), distanceFormatter)
                // The bearing is narrowed to `Float` and formatted in SHORT style.
                append(uf.formatWithValue(context, Measurement.FormatStyle.SHORT))
            }

            if (loc.hasExtra("dk_ai")) {
                append("\n")
                append(loc.getExtra("dk_ai") as String)
            }
        }

        calloutLabel.text = sb
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, target: MapOverlay2.DrawTarget, matrix: Matrix?) {
        // Nothing is drawn until a point has been restored.
        val p = currentPoint ?: return

        mapView.locationToScreenPoint(p.location, screenPoint)
        // The threshold is the top quarter of the view: with a height of 800 it is 200, so a point
        // at y = 150 gets BOTTOM alignment and one at y = 300 gets TOP.
        val bottom = (mapView as View).height * 0.25
        calloutLabel.setVAlign(if (screenPoint.y < bottom) VerticalAlign.BOTTOM else VerticalAlign.TOP)

        with(canvas) {
            // The translation lets both circles be drawn at the origin. `restore` undoes it before
            // the callout, which takes absolute screen coordinates.
            save()
            translate(screenPoint.x, screenPoint.y)

            drawCircle(0f, 0f, outerRadius, outerPaint)
            drawCircle(0f, 0f, radius, innerPaint)

            restore()
        }

        calloutLabel.draw(canvas, screenPoint.x, screenPoint.y)
    }

    /**
     * A missing key or a null parcel leaves the current point and label unchanged.
     */
    override fun restoreState(context: Context, savedInstanceState: Bundle, key: String) {
        if (savedInstanceState.containsKey(key)) {
            val p = savedInstanceState.getParcelable<NamedLocation>(key)
            if (p != null) {
                currentPoint = p
                buildLabel(p, null)
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // With no point nothing is written, so a later `restoreState` with the same key keeps
        // whatever point it already has.
        val p = currentPoint ?: return
        outState.putParcelable(key, p)
    }

    fun setLabelTextSize(textSize: Float) {
        calloutLabel.setTextSize(textSize)
    }

    fun refreshLabel() {
        val p = currentPoint ?: return
        // Rebuilds the text from stored extras without recomputing distance or bearing.
        buildLabel(p, null)
    }

    /**
     * Updates distance and/or bearing of the current point relative to the given location.
     *
     * @param loc The current location.
     * @param withDistance If `true` the distance to the current point will be included.
     * @param withBearing If `true` the bearing to the current point will be included.
     * @return `false`, if there is no current point.
     */
    fun applyLocation(loc: Location, withDistance: Boolean, withBearing: Boolean): Boolean {
        val p = currentPoint ?: return false

        // The point's own lock covers the extras update and the label rebuild together.
        // `saveState` locks the overlay instead.
        synchronized(p) {
            // A flag that is false drops any earlier value of that extra, so it no longer shows in
            // the label.
            if (withDistance) {
                p.putExtra("dk_d", geodesy.distanceMeters(loc, p.location))
            } else {
                p.removeExtra("dk_d")
            }

            if (withBearing) {
                p.putExtra("dk_b", geodesy.bearingDegrees(loc, p.location))
            } else {
                p.removeExtra("dk_b")
            }

            buildLabel(p, null)
        }

        // The flags are stored only after a point was updated, so a `false` return keeps the
        // previous flags for `updateLocation`.
        this.showDistance = withDistance
        this.showBearing = withBearing
        return true
    }

    /**
     * Updates the current point with the given location, using the last chosen
     * distance and bearing flags.
     */
    fun updateLocation(loc: Location): Boolean {
        return applyLocation(loc, showDistance, showBearing)
    }

    companion object
}
