package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import com.miberen.mapapp.TiledMapView
import geo2.FloatPoint
import res.DimenRes

/**
 * CrosshairOverlay which uses the MapOverlay2 class (and coordinates as doubles).
 */
class CrosshairOverlay2(ctx: Context, visible: Boolean = false, latitude: Double = 0.0, longitude: Double = 0.0) : MapOverlay2() {
    /**
     * The position is only meaningful once setLocation has run; until then the crosshair is
     * hidden.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    private val circlePaint: Paint
    /**
     * The crosshair is drawn only after a location is set; nothing here hides it again.
     */
    private var hasLocation: Boolean = false
    private val crossPaint: Paint
    private val lightColor: Int = Color.parseColor("#cc" + "ffffff")
    private val darkColor: Int = Color.parseColor("#cc" + "000000")
    private val screenPoint = FloatPoint()
    private var radius: Float
    private val innerStrokeWidth: Float
    private val outerStrokeWidth: Float

    init {
        this.circlePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#cc3333cc")
            isAntiAlias = true
        }

        this.crossPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#888888" + "88")
            strokeWidth = 1f
        }

        ctx.resources.apply {
            radius = getDimension(DimenRes.circleRadius)
            innerStrokeWidth = getDimension(DimenRes.innerStrokeWidth)
            outerStrokeWidth = getDimension(DimenRes.outerStrokeWidth)
        }

        // Constructor coordinates are applied only when visible is requested, otherwise the
        // default 0,0 is never shown.
        if (visible) {
            setLocation(latitude, longitude)
        }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (!hasLocation) {
            return
        }

        mapView.projectLatLon(latitude, longitude, screenPoint, true)

        val view = mapView as View
        val w = view.width.toFloat()
        val h = view.height.toFloat()

        // The lines span the whole view through the projected point, so the cross stays full
        // length wherever the centre sits.
        canvas.drawLine(0f, screenPoint.y, w, screenPoint.y, crossPaint)
        canvas.drawLine(screenPoint.x, 0f, screenPoint.x, h, crossPaint)

        // Each circle is drawn twice with the same paint in contrasting colours and widths,
        // keeping it visible on both light and dark maps: the wide dark ring first, the narrow
        // light ring on top of it.
        this.circlePaint.run {
            strokeWidth = outerStrokeWidth
            color = darkColor
            canvas.drawCircle(screenPoint.x, screenPoint.y, radius, this)
            strokeWidth = innerStrokeWidth
            color = lightColor
            canvas.drawCircle(screenPoint.x, screenPoint.y, radius, this)
        }
    }

    /**
     * Set the location for the center point of the crosshair.
     */
    fun setLocation(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude

        hasLocation = true
    }
}
