/*
 * Routes map gestures, back presses and lifecycle callbacks of one MapActivity to whichever
 * editing mode, overlay or bottom sheet should react. Touches are tried in a fixed order: an
 * active route controller, then the measure mode, the trim box, and finally the track, route, POI
 * and waypoint overlays, whose hits open detail sheets. All detail sheets share one fragment tag,
 * so showBottomSheet keeps at most one sheet and either reuses or replaces it. dismissBottomSheet
 * clears the selection state that touch handling relies on. Mode fields are set by the start
 * methods and nulled again on back press, and saveState and restoreState carry at most one mode
 * across recreation.
 */
package com.miberen.mapapp

import app.map.actionmode.OptionItems
import app.map.actionmode.RouteEditActionCallback as RouteController
import app.map.actionmode.SearchActionCallback
import app.map.actionmode.TrimBBoxActionMode
import app.map.actionmode.WaypointActionMode
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.bulkdownload.WaypointStore
import app.dialog2.RouteEditFragment
import app.dialog2.ExpandableListViewDialogFragment as SelectionDialog
import app.overlay.WaypointOverlay
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.RouteResult
import app.route.NavigableRouteOverlay
import app.route.NavigationFragment
import app.route.RouteProviderFinder
import route.RouteFragment
import app.navigation.NavigableRoute
import app.navigation.NavigationState
import geo.search.SearchResult
import app.waypoint.BaseSheetFragment
import app.waypoint.MarkerInfoFragment
import app.waypoint.RouteDetailsFragment
import app.waypoint.SearchResultFragment
import app.waypoint.TrackDetailsFragment
import app.waypoint.WaypointInfoFragment
import app.waypoint.WaypointInfoFragment2
import app.geo.BitMaskUtils
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.toGeoPoint

/**
 * Handles map interactions, action modes and bottom sheets for a [MapActivity].
 */
class MapInteractionHandler(private val activity: MapActivity) : ItemListener {

    private val appContext = activity.applicationContext
    private val mapView = activity.mapView
    private val vibrator = DeviceUtils.getVibrator(appContext)

    /**
     * Read once from preferences at construction, defaulting to false, and kept in sync afterwards
     * by onSharedPreferenceChanged.
     */
    private var longClickEnabled: Boolean = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("mrkr.lng_clck", false)

    /**
     * Set by handleMapTap. The initial -1 makes the first 2000 ms check in canHandleTap pass.
     */
    private var lastTapTime: Long = -1
    /**
     * Cached by updateNavigationOverlay so that updateNavigationInfo can skip the tag lookup.
     */
    private var navFragment: NavigationFragment? = null

    // Overlay / Bottom Sheet State
    private var lastTapPoint: GeoPoint? = null
    /**
     * Used by onMapTouch to avoid reopening the sheet of the waypoint already shown.
     * dismissBottomSheet resets it, so the same waypoint can be opened again after a dismissal.
     */
    private var selectedFeature: NamedLocation? = null
    /**
     * Shared by the route and measure branches of onMapTouch. It is set on ACTION_DOWN over a
     * waypoint and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var draggedFeature: NamedLocation? = null

    // Action Modes and Callbacks
    private var addWpCallback: WaypointActionMode? = null
    var addWpActionMode: ActionMode? = null
    var trimBboxActionMode: ActionMode? = null

    /**
     * Holds whatever startSupportActionMode returned, which may be null. hasSearchActionMode and
     * onBackPressed only test this field for null.
     */
    var searchActionMode: ActionMode? = null
    /**
     * Replaced by startRoute and startRouteTracking, and nulled by onBackPressed. isRouteActive
     * reads its active flag rather than its nullness.
     */
    var routeController: RouteController? = null
        private set
    var measureMode: OptionItems? = null
        private set

    private fun showNavigationRoute(route: NavigableRoute) {
        activity.zoomToRoute(route.getBoundingBox())
    }

    /**
     * Show a bottom sheet. If a sheet of the same class is already showing, it is returned;
     * any other sheet is replaced.
     */
    private fun showBottomSheet(sheet: BaseSheetFragment<*>): BaseSheetFragment<*>? {
        // Returns the existing sheet only when it has the same class as the requested one. In that
        // case the caller refreshes it, because the new fragment and its arguments are never
        // attached. Otherwise null is returned and the newly added fragment reads its own
        // arguments.
        try {
            val fragMgr = activity.supportFragmentManager
            val ft = fragMgr.beginTransaction()
            val f = fragMgr.findFragmentByTag("bottom_sheet_frag")

            return when {
                f == null -> {
                    // Runs before a new sheet is committed, both when none is shown and when one
                    // is replaced.
                    activity.dispatchPendingCallback()
                    ft.add(ViewIds.frag_bottom_container, sheet, "bottom_sheet_frag").commit()
                    null
                }

                // No transaction is committed here, so the begun transaction is left unused.
                f.javaClass == sheet.javaClass -> {
                    f as BaseSheetFragment<*>
                }

                else -> {
                    activity.dispatchPendingCallback()
                    (f as? BaseSheetFragment<*>)?.onSheetClosing()
                    // Removal and addition go into one transaction so that the container never
                    // holds two sheets under the shared tag.
                    ft.remove(f).add(ViewIds.frag_bottom_container, sheet, "bottom_sheet_frag").commit()
                    null
                }
            }
        } catch (e: Exception) {
            // Any failure in the fragment transaction is logged and reported as null, which
            // callers treat the same as a newly added sheet.
            Logger.logException(e)
        }

        return null
    }

    /**
     * Show a dismissable bottom sheet for a GeoPoint when tapped on the map.
     */
    private fun showGeoPointSheet(geoPoint: GeoPoint) {
        val frag = MarkerInfoFragment()
        val args = Bundle()
        args.putParcelable("gp", geoPoint)
        frag.arguments = args

        // On reuse, the existing MarkerInfoFragment is given the new point directly, since the
        // Bundle set above only reaches fresh fragments.
        val f = showBottomSheet(frag)
        if (f is MarkerInfoFragment) {
            f.showFeatureInfo(appContext, geoPoint)
        }
    }

    /**
     * Show the bottom sheet to show details for a track.
     */
    private fun showTrackSheet(trackId: Long) {
        val frag = TrackDetailsFragment()
        val args = Bundle()
        args.putLong("trackId", trackId)
        frag.arguments = args

        val f = showBottomSheet(frag)
        if (f is TrackDetailsFragment) {
            f.loadTrack(appContext, trackId)
        }
    }

    /**
     * Whether user-input on the map should be handled, or not.
     * The participants are a time-value when the last tap occurred and whether the bottom-sheet was dismissed,
     * if it was open.
     */
    private fun canHandleTap(): Boolean = System.currentTimeMillis() - lastTapTime > 2000 && dismissBottomSheet()

    /**
     * The order decides which single thing one back press closes: sheet, add-waypoint mode, trim
     * mode, route controller, search action mode, route calculation, then navigation. The first
     * match consumes the event.
     */
    fun onBackPressed(): Boolean {
        // An open sheet is closed first, so one press never also ends a mode that lies underneath
        // it.
        if (dismissBottomSheet()) {
            return true
        }

        if (isAddWpActive()) {
            addWpActionMode?.finish()
            // The field is cleared so that isAddWpActive reports false on the next press, letting
            // that press move on to the next check.
            addWpActionMode = null
            return true
        }

        if (isTrimBboxActive()) {
            trimBboxActionMode?.finish()
            trimBboxActionMode = null
            return true
        }

        if (isRouteActive()) {
            routeController?.closeActionMode()
            routeController = null
            return true
        }

        if (searchActionMode != null) {
            searchActionMode?.finish()
            searchActionMode = null
            return true
        }

        // When route calculation panels are open, this press only closes them. A later press
        // removes the whole fragment (see dismissRouteCalc).
        if (dismissRouteCalc()) {
            return true
        }

        // Navigation is ended both by removing its fragment and by telling the tracking service.
        // The press is consumed even when the fragment is already gone.
        if (isNavigationAllowed()) {
            val navFrag = activity.supportFragmentManager.findFragmentByTag("frag_nav_on_map")
            if (navFrag != null) {
                activity.supportFragmentManager.beginTransaction()
                    .remove(navFrag)
                    .commit()
            }

            activity.trackingService?.stopNavigation()
            return true
        }

        // The measure mode is dismissed but the press is not consumed, so the activity still
        // handles back as usual.
        if (isMeasureModeActive()) {
            measureMode?.finishActionMode()
        }
        return false
    }

    /**
     * Dispatch the tap to the corresponding [ActionMode], if one is active
     */
    fun onTap(x: Float, y: Float): Boolean {
        // The route controller and then the measure cursor get the first chance. Each one vibrates
        // only when it reports a hit.
        if (isRouteActive() && routeController?.onTapAt(x, y) == true) {
            DeviceUtils.vibrateCompat(vibrator)
            return true
        }

        if (isMeasureModeActive() && measureMode?.hitTestCursor(x, y) == true) {
            DeviceUtils.vibrateCompat(vibrator)
            return true
        }

        if (!isRouteInputEnabled()) {
            // A plain map tap opens the geo-point sheet only when long-click markers are enabled
            // and no route, add-waypoint or measure mode is running.
            if (longClickEnabled && !isRouteActive() && !isAddWpActive() && !isMeasureModeActive()) {
                handleMapTap(x, y)
                return true
            }
            return false
        }

        val frag = findRouteFragment()
        if (frag != null && frag.consumesTouch(x, y)) {
            DeviceUtils.vibrateCompat(vibrator)
            return true
        }

        return false
    }

    private fun isRouteInputEnabled(): Boolean = false

    private fun findRouteFragment(): RouteFragment? {
        return activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") as RouteFragment?
    }

    private fun isMeasureModeActive(): Boolean = measureMode?.isActive() == true

    fun restoreState(savedInstanceState: Bundle) {
        // The when picks the first matching flag, so at most one mode is restarted. Trim box wins
        // over add-waypoint, which wins over route.
        when {
            savedInstanceState.containsKey("am.trimbbox.active") && savedInstanceState.getBoolean("am.trimbbox.active") -> startTrimBbox()
            savedInstanceState.containsKey("am.addwp.active") && savedInstanceState.getBoolean("am.addwp.active") -> startAddWaypoints()
            // The route id is only written by saveState when a route was active, so it is read
            // only in that case.
            savedInstanceState.containsKey("am.route.active") && savedInstanceState.getBoolean("am.route.active") -> startRoute(
                savedInstanceState.getLong("am.route.route_id")
            )
        }
    }

    fun saveState(outState: Bundle) {
        outState.putBoolean("am.addwp.active", addWpActionMode != null)
        outState.putBoolean("am.trimbbox.active", trimBboxActionMode != null)
        outState.putBoolean("am.route.active", isRouteActive())
        if (isRouteActive()) {
            // isRouteActive being true implies routeController is non-null, so the !! cannot fail
            // here.
            outState.putLong("am.route.route_id", routeController!!.routeId)
        }
    }

    fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "mrkr.lng_clck" -> {
                longClickEnabled = sharedPreferences.getBoolean(key, false)
            }

            "pref_def_coord_format",
            "pref_def_coord_ref" -> {
                // Coordinate-format changes refresh the add-waypoint presenter only while that
                // mode is running. Otherwise the change is ignored.
                if (isAddWpActive()) {
                    addWpCallback?.updatePresenterType()
                }
            }
        }
    }

    /**
     * Map long-press handler.
     */
    fun onMapLongPress(e: MotionEvent): Boolean {
        // Route and measure modes see the long press before any overlay, mirroring the order in
        // onMapTouch.
        if (isRouteActive() && routeController?.onSingleTap(e) == true) {
            return true
        }

        if (isMeasureModeActive() && measureMode?.handleTouchDown(e) == true) {
            return true
        }

        // A long press on the visible own-location marker opens the location sheet. The press is
        // consumed even if the overlay has no location yet.
        activity.getOverlayManager()
            ?.getLocationOverlay()?.let { ol ->
                if (ol.isVisible() && ol.hitTest(e)) {
                    ol.getLocation()?.let {
                        showLocationSheet(it)
                    }
                    return true
                }
            }

        // canHandleTap requires more than 2000 ms since the last map tap, and only then calls
        // dismissBottomSheet. For example, a tap at 10000 ms and a long press at 11500 ms gives
        // 1500, so the sheet stays open and false is returned. At 12500 ms the sheet is closed and
        // true is returned.
        if (canHandleTap()) {
            return true
        }

        return false
    }

    /**
     * Map touch event handler.
     */
    fun onMapTouch(e: MotionEvent): Boolean {
        // Masking strips the pointer-index bits, so secondary-pointer events compare equal to
        // their base action.
        val action = e.action and MotionEvent.ACTION_MASK

        // While a route is being edited, every touch is answered here and never reaches the
        // measure mode or the overlays below.
        if (isRouteActive()) {
            return if (action == MotionEvent.ACTION_DOWN) {
                // On ACTION_DOWN, the own-location marker takes precedence over a waypoint. Both
                // are added to the route with false as the second argument.
                val ol = findLocationAt(e)

                when {
                    ol != null -> {
                        routeController?.addWaypoint(ol.toGeoPoint(), false)
                        true
                    }

                    else -> {
                        val f = findFeatureAt(e)
                        when {
                            f != null -> {
                                routeController?.addWaypoint(f.point, false)
                                // Remembering the waypoint makes the following events of this
                                // gesture, up to ACTION_UP or ACTION_CANCEL, be consumed here.
                                draggedFeature = f
                                true
                            }

                            else -> routeController?.onTouchMoved(e) == true
                        }
                    }
                }
            } else if (draggedFeature != null) {
                when (action) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        draggedFeature = null
                        true
                    }

                    else -> {
                        // In this branch the masked action is never ACTION_DOWN, so this condition
                        // always holds. Every non-ending event of a feature gesture is therefore
                        // consumed without reaching the controller.
                        if (e.action != MotionEvent.ACTION_DOWN) {
                            return true
                        }
                        routeController?.onTouchMoved(e) == true
                    }
                }
            } else {
                // Without a held feature, every non-down event is passed to the route controller,
                // and its result decides consumption.
                routeController?.onTouchMoved(e) == true
            }
        }

        // The measure mode only sees touches when no route is active, because the route branch
        // above always returns.
        if (isMeasureModeActive()) {
            // Same precedence as the route branch: own location first, then a waypoint, and
            // otherwise the event goes to handleTouchUp.
            return if (action == MotionEvent.ACTION_DOWN) {
                val ol = findLocationAt(e)
                when {
                    ol != null -> {
                        measureMode?.addPoint(ol.toGeoPoint(), false)
                        true
                    }

                    else -> {
                        val f = findFeatureAt(e)
                        when {
                            f != null -> {
                                measureMode?.addPoint(f.point, false)
                                draggedFeature = f
                                true
                            }

                            else -> measureMode?.handleTouchUp(e) == true
                        }
                    }
                }

            } else if (draggedFeature != null) {
                when (action) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        draggedFeature = null
                        true
                    }

                    else -> {
                        if (e.action != MotionEvent.ACTION_DOWN) {
                            return true
                        }
                        measureMode?.handleTouchUp(e) == true
                    }
                }
            } else {
                measureMode?.handleTouchUp(e) == true
            }
        }

        // The trim box overlay may claim the gesture before any selectable overlay sees it.
        if (isTrimBboxActive()) {
            val ol = activity.getOverlayManager()?.getBboxOverlay()
            if (ol?.onTouchEvent(e, mapView) == true) {
                return true
            }
        }

        val om = activity.getOverlayManager()
        if (om != null) {
            // track overlay
            if (om.isOverlayActive(3)) {
                // Overlay ids 3, 10 and 29 are only used as given by the overlay manager. The
                // checks run in the order track, route, POI, waypoint, and the first overlay that
                // handles the event wins.
                val ol = om.getTrackOverlay()
                if (ol != null && ol.onTouch(e)) {
                    // Sheets open only on ACTION_DOWN, so later move or up events of the same
                    // gesture are consumed without reopening the sheet.
                    if (action == MotionEvent.ACTION_DOWN) {
                        val selectedTrackId = ol.selectedTrackId
                        // -1 is treated as no track selected.
                        if (selectedTrackId != -1L) {
                            showTrackSheet(selectedTrackId)
                        }
                    }
                    return true
                }
            }

            // route overlay
            if (om.isOverlayActive(10)) {
                val ol = om.getRouteOverlay()
                if (ol != null && ol.handleTouch(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val id = ol.getSelectedTrackId()
                        if (id != -1L) {
                            showRouteDetails(id)
                        }
                    }
                    return true
                }
            }

            // A hidden POI overlay is skipped entirely and does not consume the event.
            val poiOverlay = om.getPoiOverlay()
            if (poiOverlay != null && poiOverlay.isVisible()) {
                if (poiOverlay.handleTap(e)) {
                    // The sheet is shown only if the overlay reports a selected POI after handling
                    // the tap.
                    val poi = poiOverlay.selected
                    if (poi != null && action == MotionEvent.ACTION_DOWN) {
                        showSearchResult(poi)
                    }
                    return true
                }
            }

            val wpOverlay = om.getWaypointOverlay()
            if (wpOverlay != null && wpOverlay.isVisible()) {
                if (wpOverlay.handleTouch(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val nl = wpOverlay.getFocusWaypoint()
                        if (nl != null) {
                            // Tapping the waypoint whose sheet is already open keeps that sheet,
                            // but the selection is still stored and the map is redrawn.
                            if (nl != selectedFeature) {
                                showFeatureSheet(nl.id)
                            }
                            selectedFeature = nl
                            mapView.invalidate()
                        }
                    }

                    return true
                }
            }
        }

        return false
    }

    /**
     * Dismiss the feature or geo-point sheet from the map.
     *
     * @return <code>true</code> if it was open and is now closed.
     */
    fun dismissBottomSheet(): Boolean {
        // Only fragments of type BaseSheetFragment count. Anything else under the tag is left
        // alone and false is returned.
        val f = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")
        if (f != null && f is BaseSheetFragment<*>) {
            // The tap and selection state is cleared together with the sheet, so onMapTouch treats
            // the next waypoint tap as new.
            lastTapPoint = null
            selectedFeature = null
            f.closeSheet()
            mapView.release()
            return true
        }

        return false
    }

    /**
     * Show a sheet with the given [Location].
     */
    fun showLocationSheet(currentLocation: Location) {
        // The location is passed as payload for a fresh sheet. A reused sheet is updated through
        // updateLocation instead.
        val frag = WaypointInfoFragment2()
        frag.setPayload(currentLocation)

        val f = showBottomSheet(frag)
        if (f is WaypointInfoFragment2) {
            f.updateLocation(appContext, currentLocation)
        }
    }

    /**
     * Broadcast the given route and show the dialog to store it.
     */
    fun showRouteEditDialog(isNew: Boolean, route: RouteResult) {
        // The route is broadcast before the dialog is built, so receivers get it whether or not
        // the user saves.
        WaypointBroadcaster.broadcastRoute(route)

        val ri = route.routeInfo
        val frag = RouteEditFragment()
        val args = Bundle()
        args.putBoolean("store_with_on_finish_listener", true)
        // An id of -1 chooses the save title, and any other id chooses the edit title.
        args.putString(
            "title",
            appContext.getString(if (ri.id == -1L) StringRes.save_route else StringRes.edit_route)
        )
        args.putString("name.sug", ri.label)

        // A new route gets a discard button as its negative action, and cnclbl is set to false.
        if (isNew) {
            args.putString("bt.neg.txt", appContext.getString(StringRes.discard))
            args.putBoolean("cnclbl", false)
        }

        // The action code differs between new (2312) and existing (2311) routes. The route info id
        // travels in the nested xtra Bundle.
        args.putInt(
            "action",
            if (isNew) 2312 else 2311
        )
        val xtra = Bundle()
        xtra.putLong("routeInfoId", ri.id)
        args.putBundle("xtra", xtra)
        frag.arguments = args
        DialogHelper.showDialogIfAlive(activity, frag)
    }

    fun showRouteDetails(routeId: Long) {
        val frag = RouteDetailsFragment()
        val args = Bundle()
        args.putLong("routeId", routeId)
        frag.arguments = args

        val f = showBottomSheet(frag)
        if (f is RouteDetailsFragment) {
            f.loadRoute(appContext, routeId)
        }
    }

    fun showSearchResult(searchResult: SearchResult) {
        // The map is centered before the sheet is shown, so both a fresh and a reused sheet appear
        // over the result.
        mapView.centerOn(
            searchResult.latitude,
            searchResult.longitude
        )

        val frag = SearchResultFragment()
        val args = Bundle()
        args.putParcelable("searchResult", searchResult)
        frag.arguments = args

        val f = showBottomSheet(frag)
        if (f is SearchResultFragment) {
            f.showSearchResult(appContext, searchResult)
        }
    }

    /**
     * Show the sheet with details to the given feature.
     */
    fun showFeatureSheet(featureId: Long) {
        val frag = WaypointInfoFragment()
        val args = Bundle()
        args.putLong("featureId", featureId)
        frag.arguments = args

        val f = showBottomSheet(frag)
        if (f is WaypointInfoFragment) {
            f.loadWaypoint(appContext, featureId)
        }
    }

    /**
     * Start a new route calculation session with the given start- and endpoints.
     */
    fun startRouteCalc(startPoint: GeoPoint, endPoint: GeoPoint): Boolean {
        // When canStartRouting returns false, nothing below runs and false is returned.
        if (!canStartRouting()) return false
        val ts = activity.trackingService
        val state = ts?.state ?: 0
        // With no tracking service the state is taken as 0. The locate-me stop only happens when
        // flag 4096 is set.
        if (BitMaskUtils.hasFlag(state, 4096)) {
            ts?.stopLocateMe()
        }

        // Track recording is stopped unconditionally before the route fragment is added.
        ts?.stopTrackRecord()
        dismissBottomSheet()
        val frag = RouteFragment()
        val args = Bundle()
        args.putParcelable("startPoint", startPoint)
        args.putParcelable("endPoint", endPoint)
        frag.arguments = args

        // The tag registered here is the one looked up by findRouteFragment and dismissRouteCalc.
        activity.supportFragmentManager.beginTransaction().add(
            ViewIds.fl_route_container,
            frag,
            "frag_calc_route_on_map"
        ).commit()

        return true
    }

    fun startRouteTracking() {
        dismissBottomSheet()
        // Unlike startRoute, the controller is built without a route id.
        val routeController = RouteController(activity)
        routeController.startActionMode()
        this.routeController = routeController
    }

    /**
     * Start the measure mode.
     */
    fun startMeasureMode(measurementId: Long = -1L) {
        dismissBottomSheet()
        // The measure editor is created with -1 as its id unless a measurement id is given.
        activity.dispatchPendingCallback()
        val editor = OptionItems(activity, measurementId)
        editor.startActionMode()
        measureMode = editor
    }

    fun startMeasureModeForWaypoints(wpIds: LongArray) {
        dismissBottomSheet()
        val editor = OptionItems(activity, -1L, wpIds)
        editor.startActionMode()
        measureMode = editor
    }

    /**
     * Checks the state of the [TrackingService] before a route calculation.
     *
     * @return always `false`.
     */
    fun canStartRouting(): Boolean {
        // A missing tracking service means routing cannot start.
        val ts = activity.trackingService ?: return false
        val state = ts.state
        // Routing is refused when BitMaskUtils.hasFlag reports 1920 for the current state.
        if (BitMaskUtils.hasFlag(state, 1920)) {
            return false
        }

        RouteProviderFinder.findDefaultProvider(appContext)
        return false
    }

    /**
     * Start the search action mode.
     */
    fun startSearch() {
        dismissBottomSheet()
        // Any open sheet is dismissed before the search action mode is started.
        searchActionMode = activity.startSupportActionMode(SearchActionCallback(activity))
    }

    /**
     * Dismiss the route calculation fragment.
     *
     * @return `true` if it was there and is now dismissed, `false` otherwise.
     */
    fun dismissRouteCalc(): Boolean {
        val f = activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map")
        if (f != null) {
            // The first call only closes panels inside the fragment and keeps it. A call that
            // finds no panels to close removes the fragment. Both cases return true, so two back
            // presses may be needed.
            val dismissed = (f as RouteFragment).dismissPanels()
            if (dismissed) {
                return true
            }

            activity.supportFragmentManager.beginTransaction()
                .remove(f)
                .commit()

            return true
        }

        return false
    }

    /**
     * Start a new [TrimBBoxActionMode].
     */
    fun startTrimBbox(bbox: RectF? = null) {
        dismissBottomSheet()
        trimBboxActionMode = activity.startSupportActionMode(TrimBBoxActionMode(activity, bbox))
        // The map is released after the trim action mode starts, as dismissBottomSheet also does.
        mapView.release()
    }

    fun startRoute(routeId: Long) {
        dismissBottomSheet()
        val routeController = RouteController(activity, routeId)
        routeController.startActionMode()
        this.routeController = routeController
    }

    fun startAddWaypoints() {
        dismissBottomSheet()
        // The callback is kept in a field so that onSharedPreferenceChanged can reach it later.
        addWpCallback = WaypointActionMode(activity)
        addWpActionMode = activity.startSupportActionMode(addWpCallback!!)
    }

    /**
     * Pass a navigation update to the navigation fragment, if there is one.
     */
    fun updateNavigationInfo(ctx: Context, navigationUpdateInfo: NavigationState) {
        // The cached fragment is preferred. The tag lookup covers the case where
        // updateNavigationOverlay has not yet run on this handler.
        val navFrag = navFragment
            ?: activity.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?
        navFrag?.postRouteUpdate(ctx, navigationUpdateInfo)
    }

    /**
     * Calls [NavigationFragment.attachNavigation] if navigation is active.
     */
    fun pauseNavigation(): Boolean {
        if (isNavigationAllowed()) {
            val navFrag =
                activity.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?
            navFrag?.attachNavigation()
            // true is returned whenever the navigation flags are set, even if no fragment was
            // found under the tag.
            return true
        }

        return false
    }

    fun stopNavigation() {
        val om = activity.getOverlayManager()
        // navigable route overlay
        if (om != null && om.isOverlayActive(29)) {
            // Overlay 29 is removed before the fragment, and only if it is active.
            om.removeOverlay(29)
        }

        val navFrag = activity.supportFragmentManager.findFragmentByTag("frag_nav_on_map")
        if (navFrag != null) {
            activity.supportFragmentManager.beginTransaction()
                .remove(navFrag)
                .commit()
        }
    }

    fun updateNavigationOverlay() {
        val om = activity.getOverlayManager()
        if (om != null) {
            // Only a non-null navigation route from the tracking service updates the overlay.
            val route = activity.trackingService?.navRouteValue

            if (route != null) {
                // navigable route overlay
                if (!om.isOverlayActive(29)) {
                    // A newly activated overlay always receives the route and zooms to it.
                    val ol = activity.getOverlayManager()?.getOverlay(29) as NavigableRouteOverlay?
                    ol?.route = route
                    showNavigationRoute(route)
                } else {
                    val ol = activity.getOverlayManager()?.getOverlay(29) as NavigableRouteOverlay
                    // For an already active overlay, the map zooms only when the route differs
                    // from the one it shows.
                    if (ol.route != route) {
                        showNavigationRoute(route)
                    }
                }
            }
        }

        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag("frag_nav_on_map")
        // The fragment is added once and cached. Later calls reuse the existing fragment under the
        // tag and refresh the cache.
        if (f == null) {
            navFragment = NavigationFragment()
            fm.beginTransaction().add(
                ViewIds.fl_route_container,
                navFragment!!,
                "frag_nav_on_map"
            )
                .commit()
        } else {
            navFragment = f as NavigationFragment
        }
    }

    override fun onItemsChanged(type: OverlayListener.ItemType, action: Int, vararg selectedIDs: Long) {
        // Only action codes 24 and 2318 are handled, and type is not inspected. Any other action
        // does nothing.
        when (action) {
            24 -> {
                if (routeController?.active == true) {
                    // Of all selected ids, only the first loaded waypoint is added to the route.
                    // An empty or null result adds nothing.
                    WaypointStore.getInstance(appContext).loadWaypoints(selectedIDs)
                        ?.also { nl ->
                            if (nl.isNotEmpty()) {
                                routeController!!.addWaypointFromPoint(nl.first())
                            }
                        }
                }
            }

            2318 -> {
                // Same as above for the measure mode: the first loaded waypoint's point becomes a
                // new measure point.
                if (measureMode?.isActive() == true) {
                    WaypointStore.getInstance(appContext).loadWaypoints(selectedIDs)
                        ?.also { nl ->
                            if (nl.isNotEmpty()) {
                                measureMode!!.addPoint(nl.first().point)
                            }
                        }
                }
            }
        }
    }

    /**
     * Calls [NavigationFragment.detachNavigation] if navigation is active.
     */
    fun resumeNavigation(): Boolean {
        if (isNavigationAllowed()) {
            val navFrag =
                activity.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?
            navFrag?.detachNavigation()
            return true
        }

        return false
    }

    private fun isNavigationAllowed(): Boolean {
        // A missing tracking service is treated as state 0 before flag 2112 is checked.
        val state = activity.trackingService?.state ?: 0
        return BitMaskUtils.hasFlag(state, 2112)
    }

    fun clearTrimBboxMode() {
        // Does nothing when no trim mode is running. Otherwise it finishes the mode and clears the
        // field, so isTrimBboxActive becomes false.
        trimBboxActionMode?.also {
            it.finish()
            trimBboxActionMode = null
        }
    }

    /**
     * checks if there is an active ActionMode (
     * [.isAddWpActive],
     * [.isRouteActive],
     * [.isTrimBboxActive], etc )
     */
    fun hasActiveMode(): Boolean = isAddWpActive() || isRouteActive() || isMeasureModeActive() || isTrimBboxActive()

    /**
     * @return `true` if the there is an active Route ActionMode
     */
    fun isRouteActive(): Boolean = routeController?.active == true

    val hasSearchActionMode: Boolean
        get() = searchActionMode != null

    private fun isTrimBboxActive(): Boolean = trimBboxActionMode != null

    /**
     * @return `true` if an "Add Waypoint"-mode is currently active, `false` otherwise.
     */
    private fun isAddWpActive(): Boolean = addWpActionMode != null

    /**
     * Uses the same visibility and hit test as the long-press handler, returning the marker's
     * location on a hit.
     */
    private fun findLocationAt(event: MotionEvent): Location? {
        activity.getOverlayManager()?.getLocationOverlay()?.let { ol ->
            if (ol.isVisible() && ol.hitTest(event)) {
                return ol.getLocation()
            }
        }

        return null
    }

    private fun findFeatureAt(event: MotionEvent): NamedLocation? {
        // Returns null when the overlay manager or the waypoint overlay is absent or hidden.
        // Otherwise it returns whatever waypoint lies under the event coordinates.
        activity.getOverlayManager()?.getWaypointOverlay()?.let { ol ->
            if (ol.isVisible()) {
                return ol.findWaypointAt(event.x, event.y)
            }

            return null
        }

        return null
    }

    private fun handleMapTap(x: Float, y: Float) {
        // The time is recorded before any other check, so even a tap that returns early blocks
        // canHandleTap for the next 2000 ms.
        lastTapTime = System.currentTimeMillis()

        val om = activity.getOverlayManager() ?: return

        val gp = GeoPoint()
        mapView.screenToLatLon(x, y, gp)
        // The point is normalized before it is stored in the overlay and passed to the sheet.
        gp.normalize()

        // location marker overlay
        val ol = om.getOverlay(25) as WaypointOverlay
        // Overlay 25 is cast without a null check and is moved to the tapped point before the map
        // is centered on it.
        ol.setWaypoint(gp)

        mapView.centerOn(gp.latitude, gp.longitude)

        showGeoPointSheet(gp)

        lastTapPoint = gp
    }

    /**
     * Apply a unit chosen in a selection dialog to the measure mode.
     */
    fun onUnitSelected(requestCode: Int, selected: SelectionDialog.Item, intent: Intent?) {
        // Request code 4565 sets the length unit and 4566 sets the area unit. Any other code, or
        // no measure mode, returns without touching the editor.
        val editor: OptionItems
        when (requestCode) {
            4565 -> {
                editor = measureMode ?: return
                val unit = (selected as OptionItems.UnitState).unit
                // CUSTOM maps to null, while every other unit gets its own FormatOptions.
                editor.lengthUnit = if (unit != Measurement.MeasureUnit.CUSTOM) UnitFormatter.FormatOptions(unit) else null
            }

            4566 -> {
                editor = measureMode ?: return
                val unit = (selected as OptionItems.UnitState).unit
                editor.areaUnit = if (unit != Measurement.MeasureUnit.CUSTOM) UnitFormatter.FormatOptions(unit) else null
            }

            else -> return
        }
        // The views are refreshed once after either unit assignment.
        editor.updateValueViews()
    }

    companion object {
        const val MAX_ITEMS = 8
    }
}
