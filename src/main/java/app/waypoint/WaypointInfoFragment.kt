/*
 * Loads the waypoint off the main thread and fills the place views once it arrives. The edit
 * button only acts after a load has succeeded, because waypointId stays -1 until then; a lookup
 * that finds nothing leaves the sheet unchanged.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.bulkdownload.WaypointStore
import app.geo.setStringOrHide
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet with the details of a stored waypoint tapped on the map (argument "featureId"): name, description,
 * coordinates and the distance from the current position, with a button to edit it.
 */
class WaypointInfoFragment : PlaceSheetFragment<Long>() {

    private var waypointId = -1L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.sheet_waypoint_info, container, false)
        bindPlaceViews(v)

        v.findViewById<Button>(R.id.btEdit).setOnClickListener {
            // Nothing to edit until a waypoint has loaded.
            if (waypointId != -1L) {
                // Hands the id to the editor under the extra wpId.
                startActivity(Intent(activity, EditWaypointActivity::class.java).putExtra("wpId", waypointId))
            }
        }
        v.findViewById<Button>(R.id.btClose).setOnClickListener { closeSheet() }

        // A missing argument queries id -1.
        loadWaypoint(requireContext(), arguments?.getLong("featureId") ?: -1L)
        return v
    }

    /** Loads the waypoint with the given id and shows it; an unknown id leaves the sheet as it is. */
    fun loadWaypoint(ctx: Context, featureId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            val wp = withContext(Dispatchers.IO) { WaypointStore.get(ctx).findWaypoint(featureId) } ?: return@launch
            // The sheet may have been removed during the lookup; then its views are not filled.
            if (!isAdded) return@launch

            tvName.text = wp.label
            tvDesc.setStringOrHide(wp.label2)
            tvCoords.text = CoordFormatFactory.fromPreferences(ctx).formatLocation(wp.location, " ")

            showDistance(ctx) { current -> distanceCalc.distanceMeters(wp, current) }

            // Set only after the views are filled, so edit opens only the waypoint the sheet is
            // showing.
            waypointId = featureId
            scheduleExpand()
        }
    }
}
