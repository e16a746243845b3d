/*
 * Loads the markers of each kind as named locations from the waypoint store, with one query per
 * kind.
 */
package markers

import android.content.Context
import app.bulkdownload.WaypointStore
import geo2.NamedLocation

/** The kinds of marker drawn on the map, and the store that reads them (map markers are the waypoints of waypoints.db). */
object MarkerTypes {

    enum class MarkerType { MapMarker }

    /** Reads the markers of one kind from where they are stored. */
    class Store(private val ctx: Context) {
        fun getMarkers(type: MarkerType): List<NamedLocation>? = when (type) {
            // Only rows with itemType 0 count as map markers. The when has no else branch, so a
            // new MarkerType needs its own branch before the code compiles.
            MarkerType.MapMarker -> WaypointStore.get(ctx).queryWaypoints("itemType = ?", arrayOf("0"))
        }
    }
}
