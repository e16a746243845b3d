/*
 * Visible when the map's zoom lies in minZoom..maxZoom, both ends inclusive; for example, 5..10
 * accepts both 5 and 10.
 */
package app.overlay

import com.miberen.mapapp.TiledMapView

class ZoomRangeFilter(private val minZoom: Int, private val maxZoom: Int) : ScreenUtils {
    override fun isVisibleAtZoom(mapView: TiledMapView): Boolean {
        val zoomLevel = mapView.zoomLevel
        return minZoom <= zoomLevel && zoomLevel <= maxZoom
    }
}
