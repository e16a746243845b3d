/*
 * A runnable that reschedules itself on coordView's queue does the work. Each run converts the
 * crosshair's screen point to latitude and longitude, formats it and posts itself again 250 ms
 * later, until stop clears the running flag.
 */
package app.map.actionmode

import android.graphics.Point
import android.widget.TextView
import app.overlay.CrosshairOverlay
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.TiledMapView
import geo2.GeoPoint

/**
 * Keeps a text view showing the coordinates under the crosshair while the add-waypoint mode runs, in the chosen
 * coordinate format; it reads the crosshair position a few times a second.
 */
class WaypointOverlayPresenter(
    private val mapView: TiledMapView,
    private val crosshair: CrosshairOverlay,
    private var formatter: LocationFormatter,
    private val coordView: TextView
) {
    /**
     * These points are reused on every tick instead of being allocated four times a second.
     */
    private val screenPoint = Point()
    private val geoPoint = GeoPoint()
    private var running = false

    private val update = object : Runnable {
        override fun run() {
            if (!running) return
            crosshair.toScreenPoint(screenPoint)
            // When the screen point has no map position, the text keeps its previous value, but
            // the next update is still scheduled.
            mapView.screenToLatLon(screenPoint.x.toFloat(), screenPoint.y.toFloat(), geoPoint)?.let {
                coordView.text = formatter.formatObject(it, " ")
            }
            coordView.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    fun start() {
        // This guard keeps a second start from posting a second update chain that would run
        // alongside the first.
        if (running) return
        running = true
        coordView.post(update)
    }

    fun stop() {
        running = false
        coordView.removeCallbacks(update)
    }

    /** Uses the given format from the next update on. */
    fun setFormatter(formatter: LocationFormatter) {
        this.formatter = formatter
        // Removing and reposting the update shows the new format at once instead of after up to
        // 250 ms.
        if (running) {
            coordView.removeCallbacks(update)
            coordView.post(update)
        }
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 250L
    }
}
