/*
 * Runs an action-mode session in which the user builds or edits a point-to-point route on the map
 * through an edit overlay taken from the activity's overlay manager. onCreateActionMode builds the
 * menu, the distance view, the bottom sheet views and a spot image, blocks touches on waypoint
 * labels, and, when a route id was given, loads that route's points, fits the map to them and
 * hands them to the overlay. Map gestures arrive through onTapAt, onSingleTap and onTouchMoved,
 * which act only while active is true, then refresh the distance text and invalidate the mode so
 * onPrepareActionMode can re-enable save, undo, redo and delete. Ending the mode saves the route
 * with a dialog unless skipSave was set, then removes the overlay and restores the toolbar.
 * startActionMode must run first to set actionMode; until then the invalidate and finish calls do
 * nothing.
 */
package app.map.actionmode

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.RouteEditOverlay as EditP2PRouteOverlay
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StringRes
import app.overlay.RouteOverlay
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.ui.AProgressbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import app.bulkdownload.RouteDatabase
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.Measurement
import app.geo.PolylineCodec
import app.geo.UnitFormatter
import app.res.CommonStringRes
import app.route.RouteProviderFinder
import app.util.ValueHolder
import geo2.BoundingBox
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.RouteInfo
import geo2.RouteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A routeId of -1 means a new route; any other value makes onCreateActionMode load that route's
 * info and points from the route database.
 */
class RouteEditActionCallback(
    private val mapActivity: MapActivity,
    val routeId: Long = -1
) : ActionMode.Callback, EditP2PRouteOverlay.MapViewProvider {

    /**
     * Application context of the activity, used for the web request, string lookups, the tween
     * points overlay and usage reporting.
     */
    private val context: Context = mapActivity.applicationContext

    /**
     * True from construction and set again in onCreateActionMode; onDestroyActionMode clears it in
     * a finally block, so the gesture handlers stop forwarding to the overlay even if removing the
     * overlay throws.
     */
    var active = true
        private set

    /**
     * The overlay asks for the map view through this provider, and each call reads it from the
     * activity.
     */
    override fun getMapView(): ScreenTileMapView2 {
        return mapActivity.mapView
    }

    companion object {
        /**
         * Spacing in metres passed to the interpolated path request of the tween points action.
         */
        private const val TWEEN_POINTS_STEP_SIZE_M = 10.0

        /**
         * Ids of the delete, reverse, clear, redo and undo menu items. Save uses Menu.FIRST itself
         * and has no constant.
         */
        private const val ID_DELETE = 2
        private const val ID_REVERSE = 3
        private const val ID_CLEAR = 4
        private const val ID_REDO_POINT = 5
        private const val ID_UNDO_POINT = 6
        private const val ID_TOGGLE_WAYPOINTS = 7
        private const val ID_TOGGLE_MANEUVER = 8
        private const val ID_SHOW_TWEEN_POINTS_DIRECT = 9
        private const val ID_SINGLE_ROUTE_CALC = 10
        private const val ID_CHANGE_ROUTEPROVIDER = 11

        /**
         * Keys of the waypoint label overlay and the edit route overlay in the activity's overlay
         * manager.
         */
        private const val OVERLAY_WAYPOINTS = 2
        private const val OVERLAY_EDIT_ROUTE = 9

        /**
         * Flag passed to reportUsage each time the mode is created.
         */
        private const val FLAG_ROUTING = 32768
    }

    /**
     * One formatter reused for every distance text.
     */
    private val distanceFormat = Measurement()

    /**
     * Assigned only in onCreateActionMode, and only when the overlay manager is non-null; any
     * handler that runs before that throws UninitializedPropertyAccessException.
     */
    private lateinit var editRouteOverlay: EditP2PRouteOverlay

    /**
     * Holder of route results, used instead of the overlay points when editing an existing route.
     */
    private var routeHolder: ValueHolder<List<RouteResult>>? = null

    /**
     * Route info of the route loaded from the database, if any.
     */
    private var routeData: RouteInfo? = null

    /**
     * Lives in the mode's custom view and is written only by updateDistanceText.
     */
    private lateinit var tvDist: TextView

    /**
     * Null until startActionMode runs, so invalidate and finish are skipped through the safe
     * calls.
     */
    private var actionMode: ActionMode? = null

    /**
     * Set by the single route calculation and by cancelActionMode, and checked in
     * onDestroyActionMode to skip the automatic save.
     */
    private var skipSave = false

    /**
     * Chooses between the routeHolder path and the overlay points path in saving, the distance
     * text and every edit handler.
     */
    private var editingExisting = false

    // --------------- round trip content -------------
    private lateinit var progressBar: AProgressbar
    private lateinit var spotView: ImageView

    /**
     * Inflated in onCreateActionMode without being attached to a parent.
     */
    private lateinit var bottomSheetView: View

    private lateinit var cbRoundTripOption: CheckBox
    private lateinit var spinnerOption: Spinner
    /**
     * This checkbox and the distance spinner below are read by reportRoundTrip.
     */
    private lateinit var cbRoundTrip: CheckBox
    private lateinit var spinnerRoundTripDistance: Spinner
    private lateinit var containerRoundTrip: View

    /**
     * When non-null, onDestroyActionMode removes bottomSheetView from the bottom menu container.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    // -----------------------------------------------

    private var waypointsShown = false

    /**
     * Runs the default provider lookup once at construction; its return value is not kept.
     */
    init {
        RouteProviderFinder.findDefaultProvider(context)
    }

    /**
     * Returns true for each id it handles and false for any other, so unknown items fall through
     * to other handlers.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Save has id Menu.FIRST and opens the route dialog with showDialog false.
            Menu.FIRST -> {
                saveRoute(false)
                return true
            }

            ID_TOGGLE_WAYPOINTS -> {
                // Creates the waypoint list fragment by class name through the fragment factory;
                // the mode, limit and request code arguments are passed as they stand.
                val df = mapActivity.supportFragmentManager.fragmentFactory.instantiate(mapActivity.classLoader, "app.dialog2.WaypointListFragment") as androidx.fragment.app.DialogFragment
                df.arguments = Bundle().apply {
                    putInt("mode", 1)
                    putInt("wp_limit", 100)
                    putInt("reqCode", 24)
                }
                DialogHelper.showDialog(mapActivity.getSupportFragmentManager(), df)

                return true
            }

            ID_TOGGLE_MANEUVER -> {
                mapActivity.setupMapContent()
                return true
            }

            ID_SHOW_TWEEN_POINTS_DIRECT -> {

                // The request runs on Dispatchers.Default and the overlay is added back on Main;
                // an empty point list, a null response or a JSONException leaves result null and
                // adds nothing, while other exception types are not caught here.
                CoroutineScope(Dispatchers.Main).launch {
                    val result = withContext(Dispatchers.Default) {
                        var resultLocal: List<GeoPoint>? = null
                        try {
                            if (editRouteOverlay.getPoints().isNotEmpty()) {
                                val resp = MapWebApi.fetchInterpolatedPath(context, editRouteOverlay.getPoints(), TWEEN_POINTS_STEP_SIZE_M)
                                if (resp != null) {
                                    // The response must hold a "result" object whose "GPoly"
                                    // string is an encoded polyline; that string is decoded into
                                    // the points of a new RouteOverlay.
                                    val json = JSONObject(resp).getJSONObject("result")
                                    resultLocal = PolylineCodec().decodePolyline(json.getString("GPoly"))
                                }
                            }
                        } catch (e: JSONException) {
                            Logger.logException(e)
                        }
                        resultLocal
                    }
                    if (result != null) {
                        val mapView = mapActivity.mapView
                        val ol = RouteOverlay(context)
                        ol.points = result.toMutableList<geo2.GeoPoint2>()
                        mapView.addOverlayAt(ol, null)
                        mapView.release()
                    }
                }

                return true
            }

            ID_CHANGE_ROUTEPROVIDER -> {
                // Builds a dialog with a fixed title, a null message and the negative button
                // hidden; the provider lookup inside apply runs while the arguments are built.
                val df = AlertDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", "Routeprovider")
                        RouteProviderFinder.findDefaultProvider(mapActivity)
                        putString("msg", null)
                        putBoolean("bt.neg.visible", false)
                    }
                }
                DialogHelper.showDialogIfAlive(mapActivity, df)
                return true
            }

            ID_SINGLE_ROUTE_CALC -> {
                // Needs exactly two overlay points: they go to the map controller's route
                // calculation, and skipSave stops onDestroyActionMode from also saving the
                // two-point edit route when the mode closes.
                if (editRouteOverlay.pointCount == 2) {
                    val wp1 = GeoPoint(editRouteOverlay.getPoints()[0])
                    val wp2 = GeoPoint(editRouteOverlay.getPoints()[1])

                    mapActivity.mapController?.startRouteCalc(wp1, wp2)
                    skipSave = true

                    closeActionMode()
                } else
                    Toast.makeText(mapActivity, "We need exaclty 2 points.", Toast.LENGTH_SHORT).show()

                return true
            }

            ID_REDO_POINT -> {
                // Undo and redo refresh only when the overlay reports a change; an existing route
                // recalculates the round trip, and a new route updates its distance and menu
                // state.
                val doUpdate = editRouteOverlay.redo()
                if (doUpdate) {
                    if (editingExisting) {
                        reportRoundTrip()
                    } else {
                        refreshActionMode()
                    }
                }
                return true
            }
            ID_UNDO_POINT -> {
                val doUpdate = editRouteOverlay.undo()
                if (doUpdate) {
                    if (editingExisting) {
                        reportRoundTrip()
                    } else {
                        refreshActionMode()
                    }
                }
                return true
            }

            ID_REVERSE -> {
                // For a new route no refresh follows, so the menu state stays as it was before the
                // reversal.
                editRouteOverlay.reverseRoute(mapActivity.mapView)
                if (editingExisting) {
                    reportRoundTrip()
                }
                return true
            }

            ID_DELETE -> {
                // deleteSelected returns whether a point was removed, and only then does an
                // existing route recalculate.
                val doUpdate = editRouteOverlay.deleteSelected(mapActivity.mapView)
                if (doUpdate && editingExisting) {
                    reportRoundTrip()
                }
                return true
            }

            ID_CLEAR -> {
                editRouteOverlay.clearRoute(mapActivity.mapView)
                return true
            }
        }

        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save, redo and undo start disabled; onPrepareActionMode enables them from the overlay
        // state after each invalidate.
        menu.add(Menu.NONE, Menu.FIRST, 0, StringRes.save)
                .setIcon(DrawableResIds.ic_save)
                .setEnabled(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(Menu.NONE, ID_REDO_POINT, 0, StringRes.redo_point)
                .setIcon(DrawableResIds.ic_redo)
                .setEnabled(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, ID_UNDO_POINT, 0, StringRes.undo_point)
                .setIcon(DrawableResIds.ic_undo)
                .setEnabled(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, ID_DELETE, 0, StringRes.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, ID_TOGGLE_WAYPOINTS, 0, StringRes.addWaypointsToRoute)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, ID_REVERSE, 0, StringRes.reverseRoute)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, ID_CLEAR, 0, StringRes.clear)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // --------------- Options menu ----------------------------------------------------
        menu.add(
            Menu.NONE,
            ID_TOGGLE_MANEUVER,
            0,
            StringRes.maneuvers
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // Titled with a literal string rather than a string resource.
        menu.add(Menu.NONE, ID_SHOW_TWEEN_POINTS_DIRECT, 0, "Tween points").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // ------------------------- Distance view -------------------------

        val av = mapActivity.layoutInflater.inflate(LayoutIds.actionmode_distance, null)
        tvDist = av.findViewById(ResourceIds.tvStats)
        // The distance view replaces the mode's title area, and tvDist inside it shows the route
        // length.
        mode.customView = av

        // ------------------------- bottom sheet -------------------------

        bottomSheetView = mapActivity.layoutInflater.inflate(LayoutIds.bottom_menu_routing, mapActivity.rootView, false)
        cbRoundTripOption = bottomSheetView.findViewById(ResourceIds.cb_round_trip_active)
        progressBar = bottomSheetView.findViewById<View>(ResourceIds.progressbar) as AProgressbar
        spinnerOption = bottomSheetView.findViewById(ResourceIds.spinner_route_option)
        containerRoundTrip = bottomSheetView.findViewById(ResourceIds.container_round_trip_option)
        // The round trip options start hidden.
        containerRoundTrip.visibility = View.GONE
        cbRoundTrip = bottomSheetView.findViewById(ResourceIds.cb_round_trip)
        spinnerRoundTripDistance = bottomSheetView.findViewById(ResourceIds.spinner_round_trip_distance)

        // ------------------------- get the overlay -------------------------

        val resources = mapActivity.resources

        // A grey square of mapPinSize, hidden at first and handed to the overlay through
        // attachSpotView.
        spotView = ImageView(mapActivity)
        spotView.setBackgroundColor(Color.parseColor("#cccccc"))
        spotView.visibility = View.GONE

        val padding = resources.getDimensionPixelSize(DimenResIds.mapPinPadding)
        spotView.setPadding(padding, padding, padding, padding)

        val size = resources.getDimensionPixelSize(DimenResIds.mapPinSize)
        val rlp = RelativeLayout.LayoutParams(size, size)
        rlp.addRule(RelativeLayout.ALIGN_LEFT)
        // Top margin is the toolbar height plus the pin padding, so with a 56 px toolbar and 8 px
        // padding it sits 64 px from the top.
        rlp.topMargin = mapActivity.resources.getDimensionPixelSize(DimenResIds.toolbarHeight) + padding
        rlp.leftMargin = padding
        mapActivity.rootView.addView(spotView, rlp)

        mapActivity.getOverlayManager()?.let {
            // While waypoint labels are shown their touches are blocked so taps reach the edit
            // overlay; waypointsShown tells onDestroyActionMode to unblock them.
            if (it.isOverlayActive(OVERLAY_WAYPOINTS)) {
                val wlo = it.getOverlay(OVERLAY_WAYPOINTS) as WaypointLabelOverlay
                wlo.setTouchBlocked(true)
                waypointsShown = true
            }

            // Routes overlay callbacks to this object and lets the overlay control the spot view.
            editRouteOverlay = (it.getOverlay(OVERLAY_EDIT_ROUTE) as EditP2PRouteOverlay).apply {
                callback = this@RouteEditActionCallback
                attachSpotView(spotView)
            }
        }

        if (routeId != -1L) {
            val db = RouteDatabase.getInstance(mapActivity)
            routeData = db.getRoute(routeId)

            db.getRoutePoints(routeId)?.let {
                if (it.isNotEmpty()) {
                    // Fits the map to the bounding box of the stored points, then applies one zoom
                    // level below the fitting level.
                    val bbox = BoundingBox.fromPoints(*it.toTypedArray())
                    val mapView = mapActivity.getMapView()
                    val map = mapView as ScreenTileMapView2
                    val mapZoom = map.getZoomLevelForBox(bbox)
                    map.setMapCenter(bbox.center())
                    map.applyZoomLevel(mapZoom - 1)

                    // An empty or null point list leaves the overlay empty and the map unmoved.
                    editRouteOverlay.setRoute(it, routeId)
                }
            }
        }

        updateDistanceText()

        mapActivity.hideToolbar()
        mapActivity.hideZoomControlsIfVisible()

        // Reports routing feature usage each time the mode is created, then marks the session
        // active.
        MapAppSpecificsProvider.getSpecifics(context).getFeatureUsage(mapActivity.application).reportUsage(context, FLAG_ROUTING)
        active = true

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Closing the mode saves with a dialog whenever the overlay can save, unless a single
        // route calculation or cancelActionMode set skipSave.
        if (editRouteOverlay.canSave() && !skipSave) {
            saveRoute(true)
        }

        if (waypointsShown) {
            mapActivity.getOverlayManager()?.let {
                val wlo = it.getOverlay(OVERLAY_WAYPOINTS) as WaypointLabelOverlay
                wlo.setTouchBlocked(false)
            }
        }

        try {
            // Removes the edit overlay and frees map memory; the finally block clears active even
            // when any of these calls throws.
            mapActivity.getOverlayManager()?.removeOverlay(OVERLAY_EDIT_ROUTE)
            val mapView = mapActivity.mapView
            mapView.release()
            mapView.freeMemory()
        } finally {
            active = false
        }

        bottomSheetBehavior?.let {
            (mapActivity.findViewById<LinearLayout>(ResourceIds.container_bottom_menu))?.removeView(bottomSheetView)
        }

        mapActivity.showToolbar()
        mapActivity.hideMapDatafields()
    }

    /**
     * Runs after each invalidate; missing items are skipped through findItem's null result.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(Menu.FIRST)?.let { it.isEnabled = editRouteOverlay.canSave() }
        menu.findItem(ID_REDO_POINT)?.let { it.isEnabled = editRouteOverlay.canRedo() }
        menu.findItem(ID_UNDO_POINT)?.let { it.isEnabled = editRouteOverlay.canUndo() }
        menu.findItem(ID_DELETE)?.let { it.isEnabled = editRouteOverlay.hasSelection() }

        return true
    }

    fun onTapAt(x: Float, y: Float): Boolean {
        // a point selected by the tap enables the mode's delete (onPrepareActionMode)
        return if (active)
            // When inactive the tap is not consumed, so the caller can handle it elsewhere.
            editRouteOverlay.selectAt(x, y, mapActivity.getMapView()).also { if (it) actionMode?.invalidate() }
        else
            false
    }

    /**
     * Called on single tap.
     *
     * @return If the event has been consumed or not.
     */
    fun onSingleTap(e: MotionEvent): Boolean {
        if (!active)
            return false

        val handled = editRouteOverlay.onSingleTap(e, mapActivity.getMapView())

        return if (handled) {
            // An existing route with more than one point recalculates the round trip; a new route,
            // or an existing one with at most one point, refreshes distance and menu.
            if (editingExisting && editRouteOverlay.pointCount > 1) {
                reportRoundTrip()
            } else
                refreshActionMode()
            true
        } else
            false
    }

    fun onTouchMoved(e: MotionEvent): Boolean {
        if (!active)
            return false

        val handled = editRouteOverlay.dragSelectedPoint(e, mapActivity.getMapView())

        if (handled) {
            // Drags are consumed on every move, but the refresh runs only on ACTION_UP, so it
            // happens once per drag rather than on each move event.
            if (e.action == MotionEvent.ACTION_UP) {
                if (editingExisting) {
                    reportRoundTrip()
                } else
                    refreshActionMode()
            }
            return true
        }
        return false
    }

    private fun refreshActionMode() {
        updateDistanceText()
        actionMode?.invalidate()
    }


    /**
     * With fewer than two points it returns silently, so no dialog or snackbar appears.
     */
    private fun saveRoute(showDialog: Boolean) {
        if (editRouteOverlay.pointCount < 2) {
            return
        }

        // Uses the stored route info when a route was loaded; otherwise it creates info with
        // routeId, which may be -1, and a unique name built from the route string.
        val routeInfo = routeData
            ?: RouteInfo(routeId, RouteDatabase.getInstance(context).uniqueRouteName(context.getString(CommonStringRes.route)))

        val route =
            if (editingExisting) {
                // Takes the last result in the holder and stamps it with routeInfo; a null or
                // empty holder leaves route null, which shows the no-route snackbar.
                routeHolder?.let {
                    if (it.hasValue()) {
                        it.value.last().apply {
                            this.routeInfo = routeInfo
                        }
                    } else
                        null
                }
            } else
                RouteResult(routeInfo, editRouteOverlay.getPoints())

        if (route != null) {
            mapActivity.mapController?.showRouteEditDialog(showDialog, route)
        } else
            Snackbar.make(mapActivity.rootView, CommonStringRes.no_route, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Shows the total distance of the holder's last result when editing an existing route with a
     * holder, and otherwise the overlay's current length.
     */
    private fun updateDistanceText() {
        val holder = routeHolder

        if (editingExisting && holder != null) {
            val route = holder.value.last()
            tvDist.text = mapActivity.getString(
                StringRes.r_colon_s,
                UnitFormatter.formatDistanceDefault(route.routeInfo.totalDistance, distanceFormat)
                    .formatWithValue(context)
            )
        } else {
            tvDist.text = mapActivity.getString(
                StringRes.r_colon_s, UnitFormatter.formatDistanceDefault(
                    editRouteOverlay.length, distanceFormat
                ).formatWithValue(context)
            )
        }
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which saves when the overlay can save and
     * skipSave is false.
     */
    fun closeActionMode() {
        actionMode?.finish()
    }

    /**
     * Sets skipSave before finishing, so onDestroyActionMode skips the automatic save.
     */
    fun cancelActionMode() {
        skipSave = true
        actionMode?.finish()
    }

    /**
     * Stores the returned mode, which the refresh, close and cancel calls rely on.
     */
    fun startActionMode() {
        actionMode = mapActivity.startSupportActionMode(this@RouteEditActionCallback)
    }

    fun addWaypointFromPoint(wp: NamedLocation) {
        // Stores the label as an extra on the location's own point object before inserting it.
        addWaypoint(wp.point.apply {
            putExtra("label", wp.label)
        }, true)
    }

    fun addWaypoint(gp: GeoPoint, centerMap: Boolean) {
        // Inserts the point and refreshes distance and menu; the map is centred on the point only
        // when centerMap is true.
        editRouteOverlay.insertPoint(mapActivity.mapView, gp)
        refreshActionMode()

        mapActivity.mapView.apply {
            if (centerMap) {
                setMapCenter(gp)
            }
            release()
        }
    }

    private fun reportRoundTrip() {
        // The selected spinner item's text is parsed as a Double metre distance, so a non-numeric
        // entry throws NumberFormatException.
        applyRoundTrip(cbRoundTrip.isChecked, spinnerRoundTripDistance.selectedItem.toString().toDouble())
    }

    private fun applyRoundTrip(active: Boolean, distance_m: Double) {
    }

}
