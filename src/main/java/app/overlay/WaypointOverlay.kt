/*
 * Draws one marker icon at a stored GeoPoint, scaled by scale, and keeps that point in a Bundle
 * across state saves. The point is projected again on every draw, so the marker follows panning
 * and zooming.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.IconFactory
import geo2.FloatPoint
import geo2.GeoPoint

/**
 * Overlay that draws a marker to a `TiledMapView` at the given coordinates.
 *
 */
class WaypointOverlay(ctx: Context) : MapOverlay2() {

    /**
     * Null means nothing is drawn and saveState writes nothing.
     */
    private var waypoint: GeoPoint? = null

    private var scale = 1f

    // holds the coordinates of the waypoint
    private val waypointPoint = FloatPoint()

    /**
     * Fetched once at construction; the !! throws if the factory returns no icon.
     */
    private val markerIcon: IconFactory.MarkerIcon =
            IconFactory(ctx).getIcon(IconFactory.WaypointType.WAYPOINT_ORANGE)!!

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val wp = waypoint ?: return

        mapView.toScreenPoint(wp, waypointPoint)
        markerIcon.drawAt(canvas, waypointPoint, scale, true)
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val locKey = keyFor(key, MARKED_LOCATION_KEY)
        if (savedInstanceState.containsKey(locKey)) {
            // Left unchanged when the key is absent.
            waypoint = savedInstanceState.getParcelable(locKey)
        }
    }

    /**
     * Reads the waypoint while holding this object's lock.
     */
    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        val wp = waypoint ?: return

        outState.putParcelable(keyFor(key, MARKED_LOCATION_KEY), wp)
    }

    fun setScale(f: Float) {
        scale = f
    }

    /**
     * Set's the waypoint that will get drawn.
     * @param wp The waypoint in lat/lon.
     */
    fun setWaypoint(wp: GeoPoint?) {
        waypoint = wp
    }

    companion object {
        private val MARKED_LOCATION_KEY = "markedLoc"
    }
}
