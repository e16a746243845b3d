/*
 * Shows one stored route in a bottom sheet. It loads the route off the main thread using the id
 * from its arguments, then fills in the name, description, activity, date and distance, and colors
 * a legend line to match the route overlay. Only after that does it record the route id and expand
 * the sheet. The buttons use that recorded id to open details, editing, database items or style
 * settings, to hide the route from the overlay, or to start route tracking. Route-database and
 * shared-preference listeners are registered in onCreate and removed in onDestroy.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.bulkdownload.RouteDatabase
import app.dialog2.DbItemsFragment
import app.dialog2.RouteEditFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.setStringOrHide
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapUpdateListener
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackStylePrefs
import com.miberen.mapapp.TrackingStarter
import com.miberen.mapapp.prefs.V11ColorsAndStylesPreferenceActivity as V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteDetailsFragment : BaseSheetFragment<Long>(), MapUpdateListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var routeMan: RouteDatabase
    private lateinit var dateUtils: DateFormatter
    private val distanceFormat = Measurement()

    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvStats: TextView

    private lateinit var btStartRoute: Button

    /**
     * Stays -1 until loadRoute finds a route, and the details button and startRouteTracking do
     * nothing while it is -1.
     */
    private var routeId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteDatabase.getInstance(ctx).also {
            it.addListener(this)
        }
        dateUtils = DateFormatter(ctx)
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(LayoutIds.routeDetailsSheet, container, false).apply {
        containerPeek = findViewById(ResourceIds.containerPeek)
        // Posting waits until the view has been laid out, so getPeekHeight can measure the
        // container's real height instead of falling back to the default dimension.
        containerPeek.post {
            updatePeekHeight()
        }
        mapLegendView = findViewById(ResourceIds.mapLegend)
        mapLegendView.setType(MapLegendView.MapLegendType.LINE)
        tvName = findViewById(ResourceIds.tvName)
        tvDesc = findViewById(ResourceIds.tvDesc)
        tvActivity = findViewById(ResourceIds.tvActivity)
        tvDate = findViewById(ResourceIds.tvDate)
        tvDistance = findViewById(ResourceIds.tvDistance)
        tvStats = findViewById(ResourceIds.tvStats)

        btStartRoute = findViewById<Button>(ResourceIds.btStartRoute).apply {
            setOnClickListener {
                startRouteTracking()
            }
        }

        findViewById<Button>(ResourceIds.btRouteDetails).setOnClickListener {
            if (routeId != -1L) {
                Intent(activity, P2PRouteDetailsFragmentActivity::class.java).apply {
                    putExtra("routeIds", longArrayOf(routeId))
                }.also {
                    startActivity(it)
                }
            }
        }

        findViewById<Button>(ResourceIds.btEditRoute).setOnClickListener {
            val f = RouteEditFragment()
            f.arguments = Bundle().apply {
                putLong(BaseColumns._ID, routeId)
            }
            DialogHelper.showDialogIfAlive(activity, f)
        }

        findViewById<Button>(ResourceIds.btDbItems).setOnClickListener {
            val f = DbItemsFragment()
            f.arguments = Bundle().apply {
                putInt("dbItemType", 3)
                putLongArray("dbItemIDs", longArrayOf(routeId))
            }
            DialogHelper.showDialogIfAlive(activity, f)
        }

        findViewById<Button>(ResourceIds.btRouteStyle).setOnClickListener {
            Intent(activity, V11RouteStylePreferenceActivity::class.java).apply {
                putExtra("routeId", routeId)
            }.also {
                startActivity(it)
            }
        }

        findViewById<Button>(ResourceIds.btHideRoute).setOnClickListener {
            // The host is cast to TileMapActivity here. This removes only this route's tracks from
            // the overlay, redraws the map, then closes the sheet.
            val tma = activity as TileMapActivity
            tma.overlayManager?.getRouteOverlay()?.removeTracks(listOf(routeId))
            tma.mapView.invalidate()

            closeSheet()
        }

        // With no arguments bundle the id is -1, while a bundle lacking the "routeId" key yields
        // getLong's own default of 0.
        loadRoute(requireContext(), arguments?.getLong("routeId") ?: -1L)
    }

    override fun onDestroy() {
        routeMan.removeListener(this)
        context?.also {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onItemsAdded(type: MapUpdateListener.ItemType, ids: LongArray) {}

    /**
     * Reloads only when the displayed route is among the removed ids. If getRoute then returns
     * null, loadRoute leaves the current text unchanged.
     */
    override fun onItemsRemoved(type: MapUpdateListener.ItemType, ids: LongArray) {
        if (type == MapUpdateListener.ItemType.ROUTE && isAdded) {
            context?.also { ctx ->
                if (ids.contains(routeId)) loadRoute(ctx, routeId)
            }
        }
    }

    fun loadRoute(ctx: Context, routeId: Long) {
        // The lookup runs on Dispatchers.Default and the result is applied on Main. The view check
        // stops the update when the fragment's view was destroyed while the lookup ran.
        CoroutineScope(Dispatchers.Main).launch {
            val route = withContext(Dispatchers.Default) { routeMan.getRoute(routeId) }
            if (view == null) return@launch

            route?.also { r ->
                val routeOverlay = (activity as TileMapActivity).overlayManager?.getRouteOverlay()
                routeOverlay?.also { ro ->
                    mapLegendView.lineColor = ro.getTrackColor(routeId)
                    mapLegendView.invalidate()
                }

                tvName.text = r.label

                tvDesc.setStringOrHide(r.summary)

                tvActivity.setStringOrHide(r.profile)

                tvDate.text = dateUtils.formatDate(r.time)

                tvDistance.text = UnitFormatter.formatDistanceDefault(r.totalDistance, distanceFormat).formatWithValue(ctx)

                // Nothing in this fragment makes the button visible again once it has been hidden
                // here.
                currentTrackingService()?.also {
                    // no route start offered while the service is in one of these states
                    if (it.state == 32 || it.state == 1024) {
                        btStartRoute.visibility = View.GONE
                    }
                }

                // Assigning the field last means the buttons act on an id only after a route was
                // actually found and displayed.
                this@RouteDetailsFragment.routeId = routeId

                scheduleExpand()
            }
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) return

        when (key) {
            "pref_route_style_color" -> {
                // Passing the current color as the default keeps the legend unchanged if the key
                // has been removed from the preferences.
                mapLegendView.lineColor = prefs.getInt(key, mapLegendView.lineColor)
            }
            "pref_track_style_line_width_int" -> {
                mapLegendView.lineWidth = TrackStylePrefs.getTrackLineWidth(requireContext(), prefs)
            }
            else -> return
        }

        // Only reached for the two handled keys, since every other key returns early.
        mapLegendView.postInvalidate()
    }

    /**
     * Once laid out, a 120 px container with 16 px peek padding gives a peek height of 136 px.
     * Before layout, the fixed default dimension is returned.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(DimenResIds.peekPadding)
        } else {
            resources.getDimensionPixelSize(DimenResIds.peekHeightDefault)
        }
    }

    private fun updatePeekHeight() {
        // Context and sheetBehavior are checked because the posted runnable may run after the
        // fragment has detached.
        context?.also { ctx ->
            sheetBehavior?.also { it.peekHeight = getPeekHeight(ctx) }
        }
    }

    /**
     * Tracking starts only when the host is a TileMapActivity that has a tracking service, but the
     * sheet is removed whenever an id is set.
     */
    private fun startRouteTracking() {
        if (routeId == -1L) return

        val act = requireActivity()
        if (act is TileMapActivity) {
            act.trackingService?.also {
                TrackingStarter.startRouting(act, it, routeId)
            }
        }

        removeSheetFragment()
    }

    companion object
}
