package app.drawing.objects

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.MapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import org.json.JSONArray
import org.json.JSONObject
import res.R
import app.geo.ColorUtils2
import app.geo.Logger
import app.geo.PolylineHelper

/**
 * A geometric object of geometry type 'Point'.
 *
 */
class PointObject(
    ctx: Context,
    id: Long,
    centerPoint: GeoPoint,
    private val drawConfiguration: StrokedStyle = DefaultMarkerStyle(ctx)
) : Overlay(id), MarkerStyle {

    private val renderer = PolylineHelper()
    private val markerIcons = IconFactory(ctx)

    private val centerPoint = GeoPoint()
    private val screenPoint = FloatPoint()
    private var sizeClass = MarkerStyle.SizeClass.Medium
    private var label = ""

    private val icon: IconFactory.MarkerIcon?
        get() {
            if (label.isNotBlank()) {
                try {
                    // The label doubles as an icon index: only a non-negative integer label draws
                    // an icon. Text that is not a number is logged and draws no icon.
                    val iconIdx = label.toInt()
                    if (iconIdx >= 0) {
                        return markerIcons.getOrCreateIcon(iconIdx)
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            return null
        }

    private val sizeScale: Float
        get() = when (sizeClass) {
            MarkerStyle.SizeClass.Large -> 2f
            // Size factors for marker radius and icon, for example Small with stroke width 10
            // gives a radius of 7.1.
            MarkerStyle.SizeClass.Small -> 0.71f
            else -> 1f
        }

    init {
        // Copies the coordinates into this object's own point, so later changes to the argument
        // don't move the marker.
        center.copyFrom(centerPoint)
    }

    override fun toGeometryJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "Point")
        val coord = JSONArray()
        coord.put(center.longitude)
        coord.put(center.latitude)
        json.put("coordinates", coord)
        return json
    }

    /**
     * Draw the point.
     *
     * @param c The target [Canvas].
     * @param mapView The [MapView] instance.
     * @param mapBbox The [BoundingBox] currently meant to display.
     * @param reuse A scratch [Unit] object as reuse.
     */
    fun draw(c: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Unit, style: GeoStyle?) {
        // Only a center inside the map bbox is drawn, and only then is screenPoint refreshed for
        // hitTest.
        isVisible = if (mapBbox.contains(center)) {
            val sizeScale = sizeScale
            val radius = drawConfiguration.getStrokeWidth2() * sizeScale
            mapView.toScreenPoint(center, screenPoint)
            drawConfiguration.getFillPaint()?.let { paint ->
                c.drawCircle(screenPoint.x, screenPoint.y, radius, paint)
            }
            c.drawCircle(
                screenPoint.x,
                screenPoint.y,
                radius,
                if (isHighlighted()) drawConfiguration.getContourHighlightPaint() else drawConfiguration.getContourPaint()
            )

            icon?.drawAt(c, screenPoint, sizeScale, isHighlighted())

            true
        } else {
            false
        }
    }

    /**
     * Get the size class.
     *
     * @return The size class.
     */
    fun getSizeClass(): MarkerStyle.SizeClass = sizeClass

    /**
     * Get the label.
     *
     * @return The label.
     */
    fun getLabel(): String = label

    /**
     * Set the size class.
     *
     * @param sizeClass The size class to set.
     */
    override fun setMarkerSize(sizeClass: MarkerStyle.SizeClass) {
        this.sizeClass = sizeClass
    }

    override fun setMarkerColor(color: Int) {
        var markerColor = color
        drawConfiguration.getFillPaint()?.let { paint ->
            //set color is the fill color and use a transparent value
            paint.color = markerColor
            // The fill is kept partly transparent at 196 of 255, and the contour takes the
            // complementary color so it stays visible against the fill.
            paint.setAlpha(196)
            //the complementary of the base color is for the contour
            markerColor = ColorUtils2.INSTANCE.getComplementWithAlpha(markerColor, 255)
            drawConfiguration.getContourPaint().color = markerColor
        } ?: run {
            //if no fill color is set only the stroke color is set
            drawConfiguration.getContourPaint().color = markerColor
        }
    }

    /**
     * Set the label.
     *
     * @param label The new label.
     */
    override fun setMarkerSymbol(label: String) {
        this.label = label
    }

    // Overlay implementation

    override fun hitTest(screenX: Float, screenY: Float): Boolean {
        // Uses the screen position from the last visible draw. The hit radius is the unscaled
        // stroke width, so it is smaller than a Large marker and larger than a Small one.
        return isVisible && renderer.distance(
            screenPoint.x.toDouble(),
            screenPoint.y.toDouble(),
            screenX.toDouble(),
            screenY.toDouble()
        ) < drawConfiguration
            .getStrokeWidth2()
    }

    override fun drawOverlay(
        canvas: Canvas,
        mapView: MapView,
        bbox: BoundingBox,
        reuse: Any?,
        style: GeoStyle?
    ) {
        draw(canvas, mapView, bbox, Unit, style)
    }

    override val center: GeoPoint get() = centerPoint

    override fun getTypeName(ctx: Context) = ctx.getString(R.string.point)
}
