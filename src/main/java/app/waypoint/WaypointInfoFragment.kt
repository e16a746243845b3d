package app.waypoint

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.bulkdownload.WaypointStore
import app.geo.DistanceCalculator
import app.geo.LocationFactory
import app.geo.Measurement
import app.geo.UnitFormatter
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
class WaypointInfoFragment : BaseSheetFragment<Long>() {

    private lateinit var containerPeek: View
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvCoords: TextView
    private lateinit var tvDistance: TextView

    private val distanceCalc = DistanceCalculator()
    private val distanceFormat = Measurement()

    private var waypointId = -1L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.sheet_waypoint_info, container, false)
        containerPeek = v.findViewById(R.id.containerPeek)
        tvName = v.findViewById(R.id.tvName)
        tvDesc = v.findViewById(R.id.tvDesc)
        tvCoords = v.findViewById(R.id.tvCoords)
        tvDistance = v.findViewById(R.id.tvDistance)

        v.findViewById<Button>(R.id.btEdit).setOnClickListener {
            // Nothing to edit until a waypoint has loaded.
            if (waypointId != -1L) {
                startActivity(Intent(activity, EditWaypointActivity::class.java).putExtra("wpId", waypointId))
            }
        }
        v.findViewById<Button>(R.id.btClose).setOnClickListener { closeSheet() }

        loadWaypoint(requireContext(), arguments?.getLong("featureId") ?: -1L)
        return v
    }

    /** Loads the waypoint with the given id and shows it; an unknown id leaves the sheet as it is. */
    fun loadWaypoint(ctx: Context, featureId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            val wp = withContext(Dispatchers.IO) { WaypointStore.get(ctx).findWaypoint(featureId) } ?: return@launch
            if (!isAdded) return@launch

            tvName.text = wp.label
            tvDesc.setStringOrHide(wp.label2)
            tvCoords.text = CoordFormatFactory.fromPreferences(ctx).formatLocation(wp.location, " ")

            val current = LocationFactory.currentLocation(ctx)
            if (current != null) {
                tvDistance.text = UnitFormatter.formatDistanceDefault(distanceCalc.distanceMeters(wp, current), distanceFormat).format(ctx)
                tvDistance.visibility = View.VISIBLE
            } else {
                tvDistance.visibility = View.GONE
            }

            waypointId = featureId
            scheduleExpand()
        }
    }

    override fun getPeekHeight(ctx: Context): Int = if (containerPeek.isLaidOut) containerPeek.height else super.getPeekHeight(ctx)
}
