/*
 * Draws a circle overlay around a geographic center. At construction, four boundary points are
 * computed at the given radius with a Vincenty geodesic, at bearings 0, 90, 180 and 270. On each
 * draw, those points are projected to the screen, and the west and east x values and the north and
 * south y values become the bounds of an oval. The optional fill is drawn first and the contour on
 * top of it. The style defaults to DarkMarkerStyle when none is given.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.MapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import app.geo.Geodesic
import org.json.JSONObject
import res.StringRes

class GeoCircle(
    ctx: Context,
    id: Long,
    lat: Double,
    lon: Double,
    radius: Double,
    private val dc: StrokedStyle = DarkMarkerStyle(ctx)
) : Overlay(id) {

    override val center = GeoPoint()

    private val westPoint = GeoPoint()
    private val eastPoint = GeoPoint()
    private val northPoint = GeoPoint()
    private val southPoint = GeoPoint()

    /**
     * This one scratch point is shared by all four projections, so each x or y must be read right
     * after its toScreenPoint call, before the next call overwrites it.
     */
    private val screenPoint = FloatPoint()

    constructor(ctx: Context, id: Long, center: GeoPoint, radius: Double) : this(
        ctx,
        id,
        center.latitude,
        center.longitude,
        radius
    )

    init {
        // The center must be set first, because every destination call below measures from it.
        center.set(lat, lon)
        val geodesic: Geodesic = Geodesic.VincentyGeodesic()
        geodesic.destination(center, radius, 0.0, northPoint)
        geodesic.destination(center, radius, 90.0, eastPoint)
        geodesic.destination(center, radius, 180.0, southPoint)
        geodesic.destination(center, radius, 270.0, westPoint)
    }

    override fun drawOverlay(canvas: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Any?, geoStyle: GeoStyle?) {
        drawCircle(canvas, mapView, mapBbox, reuse as Unit, geoStyle)
    }

    fun drawCircle(c: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Unit, geoStyle: GeoStyle?) {
        // Set the west point
        mapView.toScreenPoint(westPoint, screenPoint)
        val left = screenPoint.x
        // Set the north point
        mapView.toScreenPoint(northPoint, screenPoint)
        val top = screenPoint.y
        // Set the east point
        mapView.toScreenPoint(eastPoint, screenPoint)
        val right = screenPoint.x
        // Set the south point
        mapView.toScreenPoint(southPoint, screenPoint)
        val bottom = screenPoint.y

        // A style with no fill paint skips this step and draws only the outline.
        dc.getFillPaint()?.let {
            c.drawArc(left, top, right, bottom, 0f, 360f, false, it)
        }

        // A 0 to 360 degree sweep with useCenter false draws a closed oval outline. The highlight
        // state of the overlay picks which contour paint is used.
        c.drawArc(
            left, top, right, bottom, 0f, 360f, false,
            if (isHighlighted()) dc.paintContourHighlighted else dc.paintContour
        )
    }

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(StringRes.circle)
    }

    override fun toGeometryJson(): JSONObject {
        TODO("not implemented")
    }
}
