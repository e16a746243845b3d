/*
 * Shows up to 25 routes with itemType 0 from RouteDatabase in a dialog fragment. Without a
 * location they are the newest by _id. When an "orderLoc" location argument is given, they are
 * ordered by how far each route's first point lies from it. onCreate reads that argument and
 * onCreateView binds the views and starts loadRoutes. The query runs on the IO dispatcher, and the
 * result is bound on the main thread into RouteAdapter. A row click starts routing in
 * TrackingActivity and removes this fragment.
 */
package app.dialog2

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.RouteDatabase
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.DistanceCalculator
import app.geo.Measurement
import app.geo.UnitFormatter
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TrackingActivity
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.WaypointFolderFragment
import geo2.RouteInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.fragment.app.DialogFragment

/**
 * Lists the latest routes, sorted by distance to the given location if one was passed.
 */
class RouteListFragment : DialogFragment() {

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    /**
     * Null selects newest-first order with no distance column.
     */
    private var orderLocation: Location? = null

    /**
     * Used as the SQL limit when there is no location, and as the take count after sorting when
     * there is one.
     */
    private val maxRoutes = 25
    private val distanceCalculator by lazy { DistanceCalculator() }

    private fun navigateBack() {
        DialogHelper.removeFragment(this)
    }

    private fun loadRoutes() {
        val ctx = requireContext()
        val db = RouteDatabase.getInstance(ctx)

        // Launched on the main dispatcher so the views can be touched once the IO block returns.
        CoroutineScope(Dispatchers.Main).launch {
            val routesList = withContext(Dispatchers.IO) {

                // Copied into a local because a mutable property cannot be smart-cast to non-null
                // inside the lambda.
                val location = orderLocation
                if (location == null) {
                    // The limit goes to the query as a string, so at most 25 rows come back
                    // already in order.
                    db.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", maxRoutes.toString())
                } else {
                    val tmpList = mutableListOf<RouteInfo>()
                    // Every route is read with no limit, because the nearest routes need not be
                    // the newest ones.
                    db.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", null).forEach { r ->
                        db.getFirstPoint(r.id)?.let {
                            r.putExtra("dist", distanceCalculator.distanceMeters(it, location))
                            tmpList.add(r)
                        }
                        // Orders by the "dist" extra. For example, if 40 routes have a first
                        // point, all 40 are ordered and take keeps the first 25.
                        tmpList.sortWith(WaypointFolderFragment.DoubleFieldComparator("dist"))
                    }
                    tmpList.take(maxRoutes)
                }

            }

            containerProgress.visibility = View.GONE

            // context is null if the fragment was detached during the query. In that case nothing
            // is bound, though the progress view is already hidden.
            context?.let { context ->
                if (routesList.isEmpty()) {
                    tvTitle.setText(StringRes.no_routes)
                } else {
                    // The click only acts when the host is a TrackingActivity. Otherwise the row
                    // does nothing and the dialog stays open.
                    recyclerView.adapter = RouteAdapter(context, layoutInflater, routesList) { ri ->
                        (activity as? TrackingActivity)?.let { trackingActivity ->
                            trackingActivity.startRouting(ri.id)
                            navigateBack()
                        }
                    }
                }
            }
        }
    }

    private fun onOpenRoutesClicked(v: View) {
        val intent = Intent(activity, com.miberen.mapapp.P2PRouteListFragmentActivity::class.java)
        startActivity(intent)
        navigateBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one the caller used. A missing key leaves orderLocation null.
            orderLocation = it.getParcelable("orderLoc")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(LayoutIds.route_list, container, false)
        val ctx = requireContext()

        tvTitle = layout.findViewById(ViewIds.tv_title)
        containerProgress = layout.findViewById(ViewIds.container_progress)

        recyclerView = layout.findViewById(ViewIds.recycler_view)
        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                ctx,
                layoutManager.orientation
            )
        )

        // Called only after tvTitle, containerProgress and recyclerView are assigned, since the
        // coroutine writes to them when the query finishes.
        loadRoutes()

        layout.findViewById<Button>(ViewIds.bt_route_list).setOnClickListener { v ->
            onOpenRoutesClicked(v)
        }
        layout.findViewById<Button>(ViewIds.bt_close).setOnClickListener {
            navigateBack()
        }

        return layout
    }

    /**
     * RecyclerView.ViewHolder for routes
     */
    private class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The views are looked up once per holder, so binding only sets their content.
         */
        val timeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val nameView: TextView = itemView.findViewById(ViewIds.tv_name)
        val noteView: TextView = itemView.findViewById(ViewIds.tv_summary)
        val totalView: TextView = itemView.findViewById(ViewIds.tv_length)
        val distanceView: TextView = itemView.findViewById(ViewIds.tv_dist)
    }

    /**
     * RecyclerView.Adapter for routes
     */
    private class RouteAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val routeInfos: List<RouteInfo>,
        private val cb: (ri: RouteInfo) -> Unit
    ) : RecyclerView.Adapter<RouteViewHolder>() {

        /**
         * One Measurement instance is shared by every row for distance formatting.
         */
        private val formatter = Measurement()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val layout = inflater.inflate(LayoutIds.route_list_item, parent, false)
            return RouteViewHolder(layout)
        }

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            val t = routeInfos[position]
            holder.timeView.text = DateFormatter(ctx).formatTime(t.time)
            holder.nameView.text = t.label

            val summary = t.summary
            // Null or blank summaries hide the view. Visibility is set in both branches because
            // recycled holders keep the state of their previous route.
            if (summary.isNullOrBlank()) {
                holder.noteView.visibility = View.GONE
            } else {
                holder.noteView.text = summary
                holder.noteView.visibility = View.VISIBLE
            }
            // Only routes from the location branch carry "dist", so the distance column appears
            // only in that mode.
            if (t.hasExtra("dist")) {
                val d = t.getExtra("dist")
                // The text is set only when the stored extra is a Double. The view is made visible
                // either way.
                if (d != null && d is Double) {
                    val distStr =
                        UnitFormatter.formatDistanceDefault(d, formatter)
                    holder.distanceView.text =
                        ctx.getString(StringRes.distance_format, distStr.formatWithValue(ctx))
                }
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }
            val totalStr =
                UnitFormatter.formatDistanceDefault(t.totalDistance, formatter)
            holder.totalView.text = totalStr.formatWithValue(ctx)

            // The listener is replaced on every bind, because a recycled holder now shows a
            // different route.
            holder.itemView.setOnClickListener { onRouteClick(t, it) }
        }

        override fun getItemCount(): Int {
            // Fixed at construction, since the list passed to the adapter is never replaced.
            return routeInfos.size
        }

        private fun onRouteClick(routeInfo: RouteInfo, v: View) {
            cb(routeInfo)
        }
    }

    companion object {

    }
}
