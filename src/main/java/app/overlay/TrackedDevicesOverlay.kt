/*
 * Sets up a map overlay for tracked devices. Construction reads a marker radius and a marker color
 * from resources, and also prepares a preference-based coordinate formatter and a time-of-day
 * format. Each draw first fills the reused bounding box with the map's visible area, then walks
 * the tracked-device list.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import java.text.SimpleDateFormat
import res.ColorRes

class TrackedDevicesOverlay(ctx: Context) : MapOverlay2() {
  private val appContext = ctx.applicationContext

  private val radius = ctx.resources.getDimension(DimenResIds.trackedDeviceRadius)

  private val trackedDevices = ArrayList<Any>()

  private val geoPoint = GeoPoint()

  private val screenPoint = FloatPoint()

  private val boundingBox = BoundingBox()

  private val deviceMap = HashMap<Any, Any>()

  private val formatter = CoordFormatFactory.fromPreferences(appContext)

  private val timeFormat = SimpleDateFormat("HH:mm:ss", ctx.resources.configuration.locale)

  private val paint: Paint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.FILL_AND_STROKE
    color = ContextCompat.getColor(ctx, ColorRes.trackedDeviceMarker)
    // Must come after color, because setting color replaces the paint's alpha as well.
    alpha = 204
  }

  override fun getDescription(ctx: Context) = "Tracked Devices"

  override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {

    // Refills the one shared BoundingBox on every draw instead of allocating a new one.
    mapView.computeVisibleBoundingBox(boundingBox)

    // The list is never filled here; an entry cannot be drawn.
    for (device in trackedDevices) {
      throw NullPointerException()
    }
  }
}
