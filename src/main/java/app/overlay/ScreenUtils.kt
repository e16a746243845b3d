/*
 * A single-method interface, so a lambda can serve as the filter; it is asked per map view.
 */
package app.overlay

import com.miberen.mapapp.TiledMapView

/** Filter that tells whether an overlay is drawn on the map view in its current state (e.g. its zoom level). */
fun interface ScreenUtils {
    fun isVisibleAtZoom(mapView: TiledMapView): Boolean
}
