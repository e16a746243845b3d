/*
 * Holds a list of waypoints, each a marker icon at a geographic point with an optional
 * pre-laid-out text label, and draws those flagged as in view. On each draw, `viewRect` is passed
 * to `mapView.invalidateRect` and then used as the screen area, and `insetRect` is that area
 * shrunk by `inset`. Every in-view waypoint gets its on-screen and outside-inset flags refreshed,
 * then its icon and, if enabled, its label are drawn. Labels are measured and laid out once in
 * `setLabel`, not per frame. `addWaypoint` creates each waypoint with the green waypoint icon and
 * appends it to the list.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.IconFactory
import geo2.FloatPoint
import geo2.GeoPoint
import res.R
import kotlin.math.min

/**
 * Draw more than one waypoint/marker and its labels on the map.
 *
 */
class WaypointOverlay2(context: Context) : MapOverlay2() {
    private val iconProvider = IconFactory(context)
    private val waypoints = mutableListOf<Waypoint>()
    private val screenPoint = FloatPoint()
    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.waypoint_label_bg)
    }

    private val textPaint = TextPaint().apply {
        isAntiAlias = true
        textSize = context.resources.getDimension(R.dimen.text_size_normal)
        typeface = Typeface.DEFAULT
        color = ContextCompat.getColor(context, R.color.text_color)
    }
    private val labelRect = RectF()
    private val viewRect = Rect()
    private val insetRect = Rect()
    private val hPadding: Int
    private val maxWidth: Float
    private val vPadding: Float
    private val inset: Int

    init {
        val r = context.resources
        hPadding = r.getDimensionPixelSize(R.dimen.padding_small)
        maxWidth = r.getDimension(R.dimen.waypoint_label_width_max)
        vPadding = r.getDimension(R.dimen.padding_large)
        inset = r.getDimensionPixelSize(R.dimen.waypoint_label_inset)
    }

    inner class Waypoint(val icon: IconFactory.MarkerIcon, val location: GeoPoint) {
        constructor(icon: IconFactory.MarkerIcon, lat: Double, lon: Double) : this(icon, GeoPoint(lat, lon))

        var isInView = true
        var isOnScreen = true
        var isLabelVisible = false // true, if the point lies outside the inset screen area
        var isLabelEnabled = false // this flag determines, if label is actually rendered or not
        var labelLayout: StaticLayout? = null
        /**
         * Layout-sized rectangle at origin 0,0; set together with `labelLayout` by `setLabel`.
         */
        var labelBounds: Rect? = null

        private var labelText: String? = null
        private val textBounds = Rect()

        fun hasLabel(): Boolean {
            // A label is drawn only when the flag is on and `setLabel` has received text.
            return isLabelEnabled && labelText != null
        }

        /**
         * Set label text.
         */
        fun setLabel(label: String?) {
            // A null label leaves any earlier label in place.
            if (label != null) {
                var maxWidth = 0
                val lines = Regex("\n").split(label, 0)
                // Trailing empty lines are left out of the measurement: "a\nb\n\n" splits into
                // four parts, the last non-empty index is 1, so only "a" and "b" are measured.
                val linesToProcess = lines.take(lines.indexOfLast { it.isNotEmpty() } + 1)

                for (line in linesToProcess) {
                    textPaint.getTextBounds(line, 0, line.length, textBounds)
                    // The negative inset grows the bounds by `hPadding` on each side: text 100 px
                    // wide with 8 px padding measures 116.
                    textBounds.inset(-hPadding, -hPadding)
                    if (textBounds.width() > maxWidth) maxWidth = textBounds.width()
                }

                // The widest padded line sets the layout width, capped by
                // `waypoint_label_width_max`. Longer text wraps inside `StaticLayout`, which also
                // adds `hPadding` between lines.
                val w = min(maxWidth.toFloat(), this@WaypointOverlay2.maxWidth).toInt()

                labelLayout = StaticLayout(
                    label, textPaint, w, Layout.Alignment.ALIGN_CENTER, 1f, hPadding.toFloat(), true
                )
                labelBounds = Rect(0, 0, labelLayout!!.width, labelLayout!!.height)
                labelText = label
            }
        }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, target: MapOverlay2.DrawTarget, matrix: Matrix?) {
        mapView.invalidateRect(viewRect)
        insetRect.set(viewRect)
        insetRect.inset(inset, inset)

        // Waypoints not in view are skipped entirely, so their on-screen and label flags keep
        // their old values.
        waypoints.asSequence().filter {
            it.isInView
        }.forEach { w ->
            mapView.toScreenPoint(w.location, screenPoint)

            val x = screenPoint.x
            val y = screenPoint.y
            w.isOnScreen = viewRect.contains(x.toInt(), y.toInt())
            // True when the point lies outside the inner inset area. Drawing the label depends
            // only on `hasLabel`, not on this flag.
            w.isLabelVisible = !insetRect.contains(x.toInt(), y.toInt())

            if (w.isOnScreen) {
                // only draw icons and labels, if the map marker's tip is on screen!
                w.icon.drawAt(canvas, screenPoint)

                if (w.hasLabel()) {
                    canvas.save()
                    canvas.translate(screenPoint.x, screenPoint.y)
                    val bounds = w.labelBounds!!

                    // The label should be drawn horizontal centered
                    val hOffset = -bounds.centerX().toFloat()

                    with(canvas) {
                        translate(hOffset, vPadding)

                        labelRect.set(
                            bounds.left.toFloat(),
                            bounds.top.toFloat(),
                            bounds.right.toFloat(),
                            bounds.bottom.toFloat()
                        )

                        drawRect(labelRect, backgroundPaint)
                        w.labelLayout!!.draw(canvas)
                    }
                    canvas.restore()
                }
            }
        }
    }

    fun addWaypoint(lat: Double, lon: Double): Waypoint {
        // The `!!` throws if the factory returns no icon for this type.
        val icon = iconProvider.getIcon(IconFactory.WaypointType.WAYPOINT_GREEN)!!
        return Waypoint(icon, lat, lon).also {
            waypoints.add(it)
        }
    }
}
