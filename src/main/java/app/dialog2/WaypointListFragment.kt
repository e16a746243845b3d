/*
 * Shows a dialog listing stored waypoints of item type 0 from WaypointStore. With no reference
 * location it lists the newest first; with one it lists only those within 100 km, sorted by
 * distance. onCreate reads the arguments, and onCreateView builds the views and starts
 * loadWaypoints. loadWaypoints queries on the IO dispatcher, then on the main thread hides the
 * progress view and either installs a WaypointAdapter or shows the empty-state title. The distance
 * found during filtering reaches the adapter as a "dist" extra on each waypoint. Tapping a row
 * runs the action for the current mode and then closes the dialog.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.WaypointStore
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.DistanceCalculator
import app.geo.Logger
import app.geo.Measurement
import app.geo.TileBitmapCache
import app.geo.UnitFormatter
import com.miberen.mapapp.WaypointFolderFragment.DoubleFieldComparator
import com.miberen.mapapp.ItemListener
import com.miberen.mapapp.OverlayListener
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingActivity
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.WaypointListFragmentActivity
import common.StringRes
import geo2.GeoPoint
import geo2.NamedLocation
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointListFragment : DialogFragment() {

    companion object

    /**
     * 0 shows the add button and passes taps to startGoto on a TrackingActivity; 1 reports the
     * tapped waypoint id through ItemListener; other values only dismiss.
     */
    private var mode = 0
    /**
     * Passed back unchanged to ItemListener.onItemsChanged in mode 1, so the host can match the
     * chosen waypoint to its request; comes from the "reqCode" argument and stays 0 when arguments
     * are absent.
     */
    private var requestCode = 0
    /**
     * When non-null, loadWaypoints switches from newest-first to distance filtering and ordering,
     * and each row gets a distance line; comes from the "orderLoc" argument.
     */
    private var orderLocation: Location? = null
    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView
    /**
     * Upper bound on rows in both orderings: sent to the database as a SQL limit string when
     * listing newest-first, applied with take after sorting when listing by distance; the
     * "wp_limit" argument overrides the default of 25.
     */
    private var waypointLimit = 25
    /**
     * Only touched in the distance path, so it is created on the first query that has a reference
     * location.
     */
    private val distanceCalculator by lazy { DistanceCalculator() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments at all, the defaults stay: mode 0, limit 25, no reference location,
        // request code 0.
        arguments?.let { args ->
            mode = args.getInt("mode")
            waypointLimit = args.getInt("wp_limit", waypointLimit)
            orderLocation = args.getParcelable("orderLoc")
            requestCode = args.getInt("reqCode")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.list_fragment_waypoints, container, false)

        val ctx = requireContext()

        tvTitle = layout.findViewById(R.id.list_title)
        // Set before any data arrives and replaced with the no-waypoints text if the query comes
        // back empty.
        tvTitle.setText(R.string.last_x_waypoints)

        containerProgress = layout.findViewById(R.id.progress_container)

        recyclerView = layout.findViewById(R.id.route_wps_recycler_view)
        val linearLayoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                ctx, linearLayoutManager.orientation
            )
        )

        // The result arrives after this method returns, and it writes to containerProgress,
        // recyclerView and tvTitle, so those lateinit fields must be assigned before this call.
        loadWaypoints()

        val btnAdd = layout.findViewById<Button>(R.id.button_add)
        btnAdd.setText(R.string.add)
        // Only mode 0 can add a waypoint; in every other mode the button is removed from the
        // layout.
        if (mode == 0) {
            btnAdd.setOnClickListener { onAddClicked(it) }
        } else {
            btnAdd.visibility = View.GONE
        }

        val btnAbort = layout.findViewById<Button>(R.id.button_abort)
        btnAbort.setOnClickListener { onCloseClicked(it) }

        return layout
    }

    private fun onAddClicked(v: View) {
        // Opens WaypointListFragmentActivity and closes this dialog.
        startActivity(Intent(requireContext(), WaypointListFragmentActivity::class.java))
        dismissDialog()
    }

    private fun onCloseClicked(v: View) {
        dismissDialog()
    }

    private fun dismissDialog() {
        // Every close path (add, abort and row tap) goes through this helper.
        DialogHelper.removeFragment(this)
    }

    /**
     * Holds the six child views of a row so that binding does not look them up again.
     */
    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView: ImageView = itemView.findViewById(R.id.photo_view)
        val timeView: TextView = itemView.findViewById(R.id.time_view)
        val nameView: TextView = itemView.findViewById(R.id.name_view)
        val noteView: TextView = itemView.findViewById(R.id.note_view)
        val extraView: TextView = itemView.findViewById(R.id.extra_view)
        val distanceView: TextView = itemView.findViewById(R.id.distance_view)
    }


    /**
     * Binds a fixed list of waypoints to rows and calls cb with the tapped waypoint. It builds its
     * own store, icon factory and bitmap cache from the given context.
     */
    private class WaypointAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val waypoints: List<NamedLocation>,
        private val cb: (NamedLocation) -> Unit
    ) :
        RecyclerView.Adapter<WaypointViewHolder>() {

        private val context = ctx
        private val unitFormatter = Measurement()
        private val database = WaypointStore.getOrCompute(ctx)
        private val iconProvider = IconFactory(ctx)
        private val bitmapCache = TileBitmapCache(ctx)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val view = inflater.inflate(R.layout.list_view_waypoint, parent, false)
            return WaypointViewHolder(view)
        }


        /**
         * Returns true only if the waypoint has at least one photo record, the first record's file
         * exists, and the bitmap cache has an entry keyed by the waypoint id as a string. In every
         * other case photoView is left as it was and the result is false.
         */
        private fun loadPhoto(wp: NamedLocation, photoView: ImageView): Boolean {

            val wpPhotos = database.findPhotos(wp.id)
            val containsPhoto = wpPhotos.isNotEmpty()
            var photoLoaded = false

            if (containsPhoto) {
                val firstPhoto = wpPhotos.first()
                val photoFile = File(firstPhoto.fPath)
                Logger.logInfo("${wp.label} : containsPhoto $photoFile")
                if (photoFile.exists()) {
                    val bmp = bitmapCache[wp.id.toString()]
                    if (bmp != null) {
                        photoLoaded = true
                        photoView.setImageBitmap(bmp)
                    }
                }
            }
            return photoLoaded
        }

        private fun bindWaypoint(holder: WaypointViewHolder, position: Int) {

            val wp = waypoints[position]
            // Recycled holders keep their last image, so the rank icon is set whenever no photo
            // was loaded.
            val hasPhoto = loadPhoto(wp, holder.photoView)

            if (!hasPhoto) {
                val icd = iconProvider.getOrCreateIcon(wp.rank)
                if (icd != null) {
                    holder.photoView.setImageResource(icd.resId)
                }
            }
            holder.timeView.text = DateFormatter.formatDateTime(wp.time)

            holder.nameView.text = wp.label

            val lbl2 = wp.label2

            // Null, empty or whitespace-only notes hide the view. Visibility is set on every bind
            // because holders are reused for other waypoints.
            if (lbl2.isNullOrBlank()) {
                holder.noteView.visibility = View.GONE
            } else {
                holder.noteView.visibility = View.VISIBLE
                holder.noteView.text = lbl2
            }

            // The text is the localized altitude label, then ": ", then the altitude formatted in
            // meters with the adapter's Measurement.
            if (wp.isAltitudeSet) {
                holder.extraView.text = StringBuilder(
                    context.getString(
                        StringRes.altitude
                    )
                ).append(": ")
                    .append(
                        UnitFormatter.formatMeters(
                            wp.altitude.toDouble(),
                            unitFormatter
                        ).formatWithValue(context)
                    ).toString()
                holder.extraView.visibility = View.VISIBLE
            } else {
                holder.extraView.visibility = View.GONE
            }

            // Only the distance-ordered query adds "dist", so newest-first lists never show this
            // line; the cast requires the stored value to be a Double.
            if (wp.hasExtra("dist")) {
                holder.distanceView.text = context.getString(
                    StringRes.distance_format,
                    UnitFormatter.formatDistanceDefault(
                        wp.getExtra("dist") as Double,
                        unitFormatter
                    ).formatWithValue(context)
                )
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // The listener is replaced on every bind, so a recycled row reports the waypoint it
            // now shows.
            holder.itemView.setOnClickListener { cb(wp) }
        }

        override fun getItemCount() = waypoints.size

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            bindWaypoint(holder, position)
        }
    }

    private fun loadWaypoints() {
        val ctx = requireContext()
        val database = WaypointStore.getOrCompute(ctx)

        // The query runs on the IO dispatcher, and the block then resumes on the main thread,
        // where the views are updated.
        CoroutineScope(Dispatchers.Main).launch {

            val waypoints = withContext(Dispatchers.IO) {

                val orderLoc = orderLocation

                if (orderLoc == null) {
                    // Filtering, ordering and limiting all happen in the database here: item type
                    // 0, highest _id first, at most waypointLimit rows, for example "25".
                    database.queryWaypoints(
                        selection = "itemType=?",
                        selectionArgs = arrayOf("0"),
                        orderBy = "_id DESC",
                        limit = waypointLimit.toString()
                    )
                } else {
                    val ox = GeoPoint.fromLocation(orderLoc)

                    // Fetches every type-0 waypoint with no limit, because distance can only be
                    // checked in memory.
                    val waypointList =
                        database.queryWaypoints("itemType=?", arrayOf("0"))
                    // keep only waypoints closer than 100 km, nearest first
                    val byDistList = waypointList.mapNotNull { curWP ->
                        val dist = distanceCalculator.distanceMeters(ox, curWP.point)
                        // The test is strictly less-than: a waypoint 99,999 m away is kept and
                        // tagged with its distance, while one exactly 100,000 m away is dropped.
                        if (dist < 100000) {
                            curWP.putExtra("dist", dist)
                            curWP
                        } else {
                            null
                        }
                    }.toMutableList()

                    // Every item that reaches this sort has its "dist" extra set by the filter
                    // above.
                    byDistList.sortWith(DoubleFieldComparator("dist"))

                    // For example, 40 waypoints in range with a limit of 25 leaves the 25 nearest.
                    byDistList.take(waypointLimit)
                }
            }

            // Hidden whether or not any waypoints were found.
            containerProgress.visibility = View.GONE

            // If the fragment was detached during the query, the block stops here and no adapter
            // is installed.
            val context = context ?: return@launch

            if (waypoints.isNotEmpty()) {
                recyclerView.adapter =
                    WaypointAdapter(context, layoutInflater, waypoints) { waypoint ->

                        val actCtx = activity ?: return@WaypointAdapter

                        // A tap after the activity has detached returns above without closing the
                        // dialog. Mode 0 acts only on a TrackingActivity and mode 1 only on an
                        // ItemListener; any other host or mode just leads to dismissal below.
                        when (mode) {
                            0 -> if (actCtx is TrackingActivity) actCtx.startGoto(waypoint)
                            1 -> {
                                if (actCtx is ItemListener) {
                                    actCtx.onItemsChanged(
                                        OverlayListener.ItemType.WAYPOINT,
                                        requestCode,
                                        waypoint.id
                                    )
                                }
                            }
                        }

                        // Runs after the mode action, whether or not the host handled the tap.
                        dismissDialog()
                    }
            } else {
                // With no rows, no adapter is set and the title tells the user the list is empty.
                tvTitle.setText(R.string.no_waypoints)
            }
        }
    }
}
