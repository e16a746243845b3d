/*
 * Lists the waypoints the store reports as automatic stops and writes removals back to that store.
 * bind has to run first: until then removeStop returns at once, because store is still null.
 */
package app.stops

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import app.bulkdownload.WaypointStore
import geo2.NamedLocation

/** The waypoints marked as automatic stops; a removed one loses its mark in the waypoint store. */
class WayPointListViewModel : ViewModel() {

    val items = mutableStateListOf<NamedLocation>()

    private var store: WaypointStore? = null

    /** Loads the marked waypoints from the store of [ctx]. */
    fun bind(ctx: Context) {
        val s = WaypointStore.getInstance(ctx.applicationContext)
        store = s
        items.clear()
        // Each bind replaces the list instead of appending to it.
        items.addAll(s.findAutostop())
    }

    /** Clears the stop mark of [stop] and takes it off the list. */
    fun removeStop(stop: NamedLocation) {
        val s = store ?: return
        stop.selected2 = false
        // The mark is cleared on the object before it is saved, so the store receives selected2 as
        // false.
        s.updateAutostop(stop)
        items.remove(stop)
    }
}
