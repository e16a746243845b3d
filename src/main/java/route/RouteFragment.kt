/*
 * Lets the user pick a route type, see the computed route and its alternatives, and then start
 * following it. Start and end points come from the fragment arguments and go to the shared
 * activity-scoped RouteDetailsViewModel, which does the route calculation; the fragment reacts
 * only through the LiveData observers registered in onCreateView. When route types arrive,
 * renderRouteTypes builds the buttons and calls loadRoute, which starts the first calculation. The
 * results then drive the map overlay, the zoom and the bottom-sheet statistics. The bottom-sheet
 * view is attached to the activity's container rather than to this fragment's view, so
 * onDestroyView has to detach it again.
 */
package route

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import app.geo.Logger
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.setStringOrHide
import app.navigation.NavigableRoute
import app.bulkdownload.RouteDatabase
import geo2.BoundingBox
import geo2.ElevationProfile
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.NamedLocation
import geo2.RouteResult
import res.AnimRes
import res.StringRes
import routenames.RouteNameRes
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.SearchResultsFragment2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingStarter
import app.route.RouteOverlay as RouteAlternativesOverlay
import com.miberen.mapapp.route.AbstractRouteDetailsFragment
import com.miberen.mapapp.route.RouteTypeDistributionFragment
import com.miberen.mapapp.route.SurfaceTypeFragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import routing.RouteResultHolder
import routing.RouteType
import widgets.ButtonGroup

class RouteFragment : Fragment() {

    /**
     * Nullable because the fragment arguments may omit it; loadRoute, onRouteTypeSelected and
     * swapRouteEndpoints do nothing unless both endpoints are set.
     */
    private var startPoint: GeoPoint? = null
    private var endPoint: GeoPoint? = null
    private lateinit var tvRouteStart: TextView
    private lateinit var tvRouteEnd: TextView

    private lateinit var tvError: TextView
    private lateinit var btRouteInverse: ImageButton
    private lateinit var btRouteTypeViewCoordinator: ButtonGroup
    private lateinit var btRouteAlternativesCoordinator: ButtonGroup

    /**
     * The button currently marked selected, so that it can be deselected when another route type
     * is clicked; set in renderRouteTypes and onRouteTypeSelected.
     */
    private var selectedRouteTypeButton: Button? = null
    /**
     * The alternative button currently shown in bold; its selection and typeface are reset when
     * another alternative is clicked.
     */
    private var selectedAlternativeButton: Button? = null

    private lateinit var bottomSheetView: View
    /**
     * Assigned only when the activity layout contains R.id.bottom_sheet; the instructions listener
     * and toggleBottomSheet read it, so they depend on that container existing.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var btStart: Button
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvElevViewXYScale: TextView
    private lateinit var tvElevMin: TextView
    private lateinit var tvElevMax: TextView
    private lateinit var tvElevGain: TextView
    private lateinit var tvElevLoss: TextView
    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout
    private lateinit var cProv: LocationFormatter
    private lateinit var mapActivity: TileMapActivity
    /**
     * Set only by startGuidedNavigation, before the fragment is removed; onDestroyView reads it to
     * decide whether to restore the toolbar and remove overlay 29.
     */
    private var navigationActive = false

    /**
     * Cached from the activity in loadRoute, so it stays null until both endpoints are known and
     * the zoom and centering calls in showRoute do nothing before then.
     */
    private var mapView: ScreenTileMapView2? = null

    private lateinit var rootView: View
    private val formatter = Measurement()
    private val viewModel: RouteDetailsViewModel by activityViewModels()
    private var routeAlternativesOverlay: RouteAlternativesOverlay? = null
    /**
     * Bounds of the last route shown, copied in showRoute; used so the map zooms again only when a
     * new route does not fit inside the previous one.
     */
    private var lastRouteBounds: BoundingBox? = null

    fun consumesTouch(x: Float, y: Float) = false

    /**
     * Closes at most one panel per call: if the instructions fragment was present and removed, the
     * short-circuit leaves the location search panel alone; the result is true when something was
     * removed.
     */
    fun dismissPanels() = closeInstructions() || removeFragmentByTag("frag_spec_loc_by_name")

    /**
     * Removes the instructions fragment and collapses its section; returns whether that fragment
     * was actually present.
     */
    fun closeInstructions(): Boolean {
        val ret = removeFragmentByTag("frag_instr")
        expandableInstructionsTitleView.setExpanded(false)
        return ret
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Endpoints are read here, before any view exists, so that the routeTypes observer can
        // start the calculation as soon as it fires.
        arguments?.let {
            startPoint = it.getParcelable("startPoint")
            endPoint = it.getParcelable("endPoint")
        }
        viewModel.init(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.frag_route_calc, container, false)

        rootView.findViewById<View>(R.id.map_route_close_fab).setOnClickListener {
            (activity as TileMapActivity).mapController?.dismissRouteCalc()
        }

        tvRouteStart = rootView.findViewById(R.id.route_start)
        tvRouteStart.setOnClickListener {
            showLocationSearch(startPoint)
        }
        tvRouteEnd = rootView.findViewById(R.id.route_end)
        tvError = rootView.findViewById(R.id.route_error)

        btRouteInverse = rootView.findViewById(R.id.route_inverse)
        btRouteInverse.setOnClickListener {
            swapRouteEndpoints()
        }

        btRouteTypeViewCoordinator =
            ButtonGroup(rootView.findViewById<ViewGroup>(R.id.map_route_types_list_cont))


        btRouteAlternativesCoordinator =
            ButtonGroup(rootView.findViewById<ViewGroup>(R.id.map_route_alternatives_cont))

        cProv = CoordFormatFactory.fromPreferences(requireContext())
        mapActivity = activity as TileMapActivity

        // Inflated without attaching to container; it is added to the activity's bottom_sheet
        // layout further down and removed again in onDestroyView.
        bottomSheetView = inflater.inflate(R.layout.route_calc_bottom_sheet, container, false)
        tvDistance = bottomSheetView.findViewById(R.id.route_length)
        tvTime = bottomSheetView.findViewById(R.id.route_time)

        btStart = bottomSheetView.findViewById(R.id.start)
        // Stays disabled until the routeReady observer reports a finished route.
        btStart.isEnabled = false
        btStart.setOnClickListener {
            beginNavigation()
        }

        elevView = bottomSheetView.findViewById(R.id.profile)
        elevView.setXyScaleMax(10.0)

        tvElevViewXYScale = bottomSheetView.findViewById(R.id.xy_scale)
        tvElevMin = bottomSheetView.findViewById(R.id.elev_min)
        tvElevMax = bottomSheetView.findViewById(R.id.elev_max)
        tvElevGain = bottomSheetView.findViewById(R.id.elev_climb)
        tvElevLoss = bottomSheetView.findViewById(R.id.elev_descent)

        expandableSurfaceTitleView = bottomSheetView.findViewById(R.id.frag_surface_type)
        expandableSurfaceTitleView.setExpandedStateChangedListener(object :
            ExpandableTitledLinearLayout.ExpandedStateListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                // Each details section adds its fragment when expanded and removes it by the same
                // tag when collapsed; refreshDetailsFragment finds these fragments by those tags
                // to reload them for a new route.
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(AnimRes.details_in, AnimRes.details_out)
                        .add(R.id.frag_surface_type, SurfaceTypeFragment(), "frag_surface")
                        .commit()
                } else {
                    removeFragmentByTag("frag_surface")
                }
            }
        })

        expandableRoadClassesTitleView = bottomSheetView.findViewById(R.id.frag_road_class_distr)
        expandableRoadClassesTitleView.setExpandedStateChangedListener(object :
            ExpandableTitledLinearLayout.ExpandedStateListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(AnimRes.details_in, AnimRes.details_out)
                        .add(
                            R.id.frag_road_class_distr,
                            RouteTypeDistributionFragment(),
                            "frag_road_classes"
                        )
                        .commit()
                } else {
                    removeFragmentByTag("frag_road_classes")
                }
            }

        })

        expandableInstructionsTitleView = bottomSheetView.findViewById(R.id.instructions)
        expandableInstructionsTitleView.setExpandedStateChangedListener(object :
            ExpandableTitledLinearLayout.ExpandedStateListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(AnimRes.instructions_in, AnimRes.instructions_out)
                        .add(R.id.search_results_fragment, InstructionsFragment(), "frag_instr")
                        .commit()
                    // Opening the instructions also collapses the bottom sheet to its peek height.
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    closeInstructions()
                }
            }
        })
        // If the activity has no such container, the bottom sheet is neither shown nor made
        // clickable, and bottomSheetBehavior stays unassigned.
        mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)?.let { bottomSheetContainerView ->

            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainerView).apply {
                state = BottomSheetBehavior.STATE_COLLAPSED
                peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
                isHideable = false
            }

            bottomSheetContainerView.addView(bottomSheetView)

            bottomSheetContainerView.setOnClickListener {
                toggleBottomSheet()
            }
        }

        // Observed with the view's lifecycle owner, so these observers are removed together with
        // this fragment's view.
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            tvError.setStringOrHide(it)
        })
        // Defaults are requested after the error observer is registered, so any error they produce
        // is shown in tvError.
        viewModel.loadDefaults(requireContext())

        val routeTypesLifecycleOwner = viewLifecycleOwner

        // Every emission rebuilds the type buttons and, through loadRoute, starts a new route
        // calculation when both endpoints are set.
        viewModel.routeTypes.observe(routeTypesLifecycleOwner, Observer {
            renderRouteTypes(it)
        })

        viewModel.alternativeCount.observe(routeTypesLifecycleOwner, Observer {
            renderAlternatives(it)
        })

        viewModel.selectedAlternative.observe(routeTypesLifecycleOwner, Observer {
            // Only takes effect once loadRoute has fetched the overlay; before that, selection
            // changes are not drawn.
            routeAlternativesOverlay?.let { routeOverlay ->
                routeOverlay.setSelectedIndex(it)
                mapView?.release()
            }
        })

        viewModel.routeReady.observe(routeTypesLifecycleOwner, Observer {
            // A route that is not ready disables Start (shown at half opacity) and both button
            // groups, so the type and alternative cannot be changed while a calculation is
            // pending.
            btStart.isEnabled = it
            btStart.alpha = if (it) 1.0f else 0.5f
            Logger.logDebug("route ready: $it")
            btRouteTypeViewCoordinator.isEnabled = it
            btRouteAlternativesCoordinator.isEnabled = it
        })

        viewModel.routeHolder.observe(routeTypesLifecycleOwner, Observer {
            showRouteOverlay(it)
        })

        viewModel.routeResult.observe(routeTypesLifecycleOwner, Observer {
            showRoute(it)
        })

        return rootView
    }

    override fun onDestroyView() {
        // The bottom sheet lives in the activity's layout, so it has to be detached here
        // explicitly or it would remain after this fragment is gone.
        mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)?.let { container ->
            container.removeView(bottomSheetView)
        }
        // When navigation has started, the map, toolbar and overlay 29 are left as they are
        // for the navigation screen.
        if (!navigationActive) {
            mapActivity.showToolbar()
            mapActivity.getOverlayManager()?.removeOverlay(29)
            mapView?.release()
        }
        super.onDestroyView()
    }

    /**
     * Builds one button per alternative, labelled from 1: for a count of 3 the labels are "1", "2"
     * and "3" for indices 0 to 2. A count of 0 or 1 hides the row and leaves the old buttons as
     * they are.
     */
    private fun renderAlternatives(alternativeCount: Int) {
        val ctx = this.context ?: return

        btRouteAlternativesCoordinator.container.visibility =
            if (alternativeCount > 1) View.VISIBLE else View.GONE
        if (alternativeCount <=  1) return

        btRouteAlternativesCoordinator.clear()
        for (i in 0 until alternativeCount) {
            val btn = RouteDialogs.createButton(
                ctx, (i + 1).toString(),
                btRouteAlternativesCoordinator.container
            ).apply {
                // Selected only when the view model already has a selection equal to this index; a
                // null selection leaves every button unselected.
                isSelected = viewModel.selectedAlternative.value?.let {
                    i == it
                } ?: false
                if (isSelected) {
                    typeface = Typeface.DEFAULT_BOLD
                    selectedAlternativeButton = this
                }
                setOnClickListener {
                    // True when there is no selection or a different index is selected, so
                    // clicking the alternative that is already selected does nothing.
                    if (viewModel.selectedAlternative.value?.let { i != it } != false) {
                        selectedAlternativeButton?.isSelected = false
                        selectedAlternativeButton?.typeface = Typeface.DEFAULT
                        isSelected = true
                        typeface = Typeface.DEFAULT_BOLD
                        selectedAlternativeButton = this
                        viewModel.selectAlternative(i)
                    }
                }
            }
            btRouteAlternativesCoordinator.add(btn)
        }
    }

    /**
     * Does nothing unless both points are present. Otherwise it labels both fields, caches the map
     * view and the route overlay, hides the toolbar and asks the view model to calculate.
     */
    private fun loadRoute(context: Context, startPoint: GeoPoint?, endPoint: GeoPoint?) {
        if (startPoint != null && endPoint != null) {
            setPointLabel(tvRouteStart, startPoint)
            setPointLabel(tvRouteEnd, endPoint)

            mapView = mapActivity.mapView

            // Overlay 30 is cast to the alternatives overlay; the cast fails if the manager
            // returns a different type.
            routeAlternativesOverlay =
                mapActivity.getOverlayManager()?.getOverlay(30) as RouteAlternativesOverlay
            mapActivity.hideToolbar()

            viewModel.calculateRoute(context, startPoint, endPoint)
        }
    }

    private fun showRouteOverlay(routeResultHolder: RouteResultHolder) {
        routeAlternativesOverlay?.setRoutes(routeResultHolder.routes)
    }

    /**
     * Clears and rebuilds the buttons on every emission, marking the one equal to
     * viewModel.routeType as selected, and then triggers loadRoute.
     */
    private fun renderRouteTypes(routeTypes: List<RouteType>) {
        val ctx = this.context ?: return
        btRouteTypeViewCoordinator.clear()
        for (rt in routeTypes) {
            val rtButtonView =
                RouteDialogs.createRouteTypeButton(ctx, rt, btRouteTypeViewCoordinator.container).apply {

                    isSelected = viewModel.routeType == rt
                    if (isSelected) {
                        selectedRouteTypeButton = this
                    }
                    setOnClickListener {
                        onRouteTypeSelected(rt, this, ctx)
                    }
                }
            btRouteTypeViewCoordinator.add(rtButtonView)
        }

        loadRoute(ctx, startPoint, endPoint)
    }

    private fun onRouteTypeSelected(
        routeType: RouteType,
        routeTypeButton: Button,
        ctx: Context
    ) {

        // Reselecting the current type does nothing; otherwise the button selection moves, the
        // type is stored, and the route is recalculated when both endpoints exist.
        if (viewModel.routeType != routeType) {
            selectedRouteTypeButton?.isSelected = false
            routeTypeButton.isSelected = true
            selectedRouteTypeButton = routeTypeButton

            viewModel.selectRouteType(routeType)

            startPoint?.let { sp ->
                endPoint?.let { ep ->
                    viewModel.calculateRoute(ctx, sp, ep)
                }
            }
        }
    }

    /**
     * Label priority: a NamedLocation's label2, then a GeoPoint's non-blank "name" extra, and
     * otherwise the coordinates formatted by cProv with a space separator. A null point leaves the
     * label untouched.
     */
    private fun setPointLabel(labelView: TextView, pt: GeoPoint2?) {
        if (pt == null) return
        var set = true
        if (pt is NamedLocation) {
            labelView.text = pt.label2
        } else if (pt is GeoPoint) {
            val nameExtra = pt.getExtra("name")
            if (!nameExtra.isNullOrBlank()) {
                labelView.text = nameExtra
            } else {
                set = false
            }
        } else {
            set = false
        }

        // no name available, show formatted coordinates instead
        if (!set) {
            labelView.text = cProv.formatObject(pt, " ")
        }
    }

    /**
     * Converts the result to a NavigableRoute for its bounds, length and time, updates the map,
     * the distance and time texts and the elevation profile, and shows or hides the two details
     * sections depending on which data the result carries.
     */
    private fun showRoute(s: RouteResult) {
        val context = this.context ?: return
        val navigableRoute = NavigableRoute.create(s)
        val bbox = navigableRoute.getBoundingBox()
        val center = bbox.center()

        val lastBounds = lastRouteBounds
        // Zooms to fit on the first route, or when the new bounds reach outside the previous ones;
        // a route that fits inside the last bounds keeps the current zoom but is still
        // re-centered.
        if (lastBounds == null || !lastBounds.contains(bbox)) {
            mapView?.let {
                val zoomLevel = it.getZoomLevelForBox(bbox)
                mapView?.applyZoomLevel(zoomLevel)
            }
        }
        lastRouteBounds = BoundingBox(bbox)

        mapView?.centerOn(center.latitude, center.longitude)
        mapView?.release()

        tvDistance.text =
            UnitFormatter.formatDistanceDefault(navigableRoute.getRouteLength(), formatter)
                .formatWithValue(context)
        tvTime.text =
            UnitFormatter.formatDuration(navigableRoute.getRouteInfo().time, formatter).formatWithValue(context)

        updateElevationProfile(s)

        // Surface details depend on segments and road-class details on steps; a section that stays
        // visible has its open fragment reloaded for the new result.
        if (s.segments == null) {
            expandableSurfaceTitleView.visibility = View.GONE
        } else {
            expandableSurfaceTitleView.visibility = View.VISIBLE
            refreshDetailsFragment("frag_surface")
        }
        if (s.steps == null) {
            expandableRoadClassesTitleView.visibility = View.GONE
        } else {
            expandableRoadClassesTitleView.visibility = View.VISIBLE
            refreshDetailsFragment("frag_road_classes")
        }
    }

    /**
     * Removes overlay 30, then follows the guided-navigation preference (off by default) to choose
     * between guided navigation and route tracking.
     */
    private fun beginNavigation() {
        mapActivity.getOverlayManager()?.removeOverlay(30)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val isGuidedNavigation = prefs.getBoolean("cb_nav_guided_navigation", false)
        if (isGuidedNavigation) {
            startGuidedNavigation()
        } else {
            startRouteTracking()
        }
    }

    /**
     * Builds the NavigableRoute off the main thread and returns to Main to start it. If there is
     * no route result or no tracking service, the fragment stays open; navigationActive is set
     * before removal because onDestroyView reads it when the removal commits.
     */
    private fun startGuidedNavigation() {
        CoroutineScope(Dispatchers.Main).launch {
            val navigableRoute = withContext(Dispatchers.Default) {
                viewModel.routeResult.value?.let { NavigableRoute.create(it) }
            }
            navigableRoute?.let {
                mapActivity.trackingService?.startRoute(it)
                navigationActive = true
                mapActivity.supportFragmentManager.beginTransaction().remove(this@RouteFragment).commit()
            }
        }
    }

    /**
     * Does nothing without a route result. The route is labelled, inserted into the database, and
     * the returned id is passed to TrackingStarter; the routes are shown and the fragment removed
     * only when startRouting returns true. This path leaves navigationActive false, so
     * onDestroyView still restores the toolbar and removes overlay 29.
     */
    private fun startRouteTracking() {
        val rr = viewModel.routeResult.value ?: return
        rr.routeInfo.label = buildRouteTitle()
        val ctx = requireContext()
        val db = RouteDatabase.getOrCompute(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            // The database insert runs on IO; its returned id is used to start routing and
            // show the route.
            val routeId = withContext(Dispatchers.IO) {
                db.insertFullRoute(rr)
            }
            (activity as? TileMapActivity)?.let { tileMapActivity ->
                tileMapActivity.trackingService?.let { tService ->
                    if (TrackingStarter.startRouting(requireActivity(), tService, routeId)) {
                        tileMapActivity.showRoutes(longArrayOf(routeId))
                        mapActivity.supportFragmentManager.beginTransaction().remove(this@RouteFragment)
                            .commit()
                    }
                }
            }
        }
    }

    /**
     * Uses the start and end "name" extras when both are non-null; otherwise it asks the database
     * for a unique name based on the generic route string.
     */
    private fun buildRouteTitle(): String {
        val startName = startPoint?.getExtra("name")
        val endName = endPoint?.getExtra("name")
        return if (startName != null && endName != null) {
            getString(RouteNameRes.route_from_to, startName, endName)
        } else {
            val db = RouteDatabase.getOrCompute(requireContext())
            db.uniqueRouteName(getString(StringRes.route))
        }
    }

    private fun updateElevationProfile(result: RouteResult) {
        // Waypoints are preferred; routeSettlePoints are used only when waypoints is null.
        val points = result.waypoints ?: result.routeSettlePoints
        elevView.setData(points, object : ElevationProfile.ProfileLoadCallback {
            override fun onLoaded(elevationDataSet: ElevationProfile) {
                // The profile loads asynchronously, so the callback checks that the fragment is
                // still attached before formatting with its context.
                val ctx = context ?: return
                tvElevViewXYScale.text = elevView.xyScaleString
                val climbStr = UnitFormatter.formatMeters(elevationDataSet.ascent, formatter).formatWithValue(ctx)
                val descentStr = UnitFormatter.formatMeters(elevationDataSet.descent, formatter).formatWithValue(ctx)
                tvElevMin.text = UnitFormatter.formatMeters(elevationDataSet.minElevation, formatter)
                    .formatWithValue(ctx)
                tvElevMax.text = UnitFormatter.formatMeters(elevationDataSet.maxElevation, formatter)
                    .formatWithValue(ctx)
                tvElevGain.text = climbStr
                tvElevLoss.text = descentStr
            }

            override fun onFailed() {}
        })
    }

    /**
     * Returns true only when a fragment with the tag existed and its removal was committed;
     * callers use this result to know whether a panel was open.
     */
    private fun removeFragmentByTag(tag: String): Boolean {
        val fm = parentFragmentManager
        val fragment = fm.findFragmentByTag(tag)
        return if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit()
            true
        } else false
    }

    private fun showLocationSearch(point: GeoPoint2?) {
        try {
            // Adds the search fragment under the tag that dismissPanels removes; any exception
            // from building or committing the transaction is logged and not rethrown.
            val frag = SearchResultsFragment2()
            parentFragmentManager.beginTransaction()
                .add(R.id.search_results_fragment, frag, "frag_spec_loc_by_name")
                .commit()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun toggleBottomSheet() {
        // Collapsed switches to expanded; any other state, including dragging or settling,
        // switches to collapsed.
        bottomSheetBehavior.state = when {
            bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED ->
                BottomSheetBehavior.STATE_EXPANDED
            else -> BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Only fragments of sections that are currently expanded exist, so collapsed sections are not
     * reloaded; the cast requires each tagged fragment to extend AbstractRouteDetailsFragment.
     */
    private fun refreshDetailsFragment(tag: String) {
        parentFragmentManager.findFragmentByTag(tag)?.let { f ->
            (f as AbstractRouteDetailsFragment).loadData()
        }
    }

    /**
     * Needs both endpoints. The button turns 180 degrees around its centre over 300 ms while the
     * points swap places, the labels are redrawn, and the route is recalculated in the new
     * direction.
     */
    private fun swapRouteEndpoints() {
        val s = startPoint ?: return
        val e = endPoint ?: return

        val rotate = RotateAnimation(
            0f,
            180f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotate.setDuration(300)
        btRouteInverse.startAnimation(rotate)
        // The old start is copied before startPoint is overwritten, and that copy becomes the new
        // end.
        val holdStart = GeoPoint(s)
        startPoint = e
        endPoint = holdStart

        setPointLabel(tvRouteStart, startPoint)
        setPointLabel(tvRouteEnd, endPoint)

        val ctx = requireContext()
        viewModel.calculateRoute(ctx, e, holdStart)
    }

    companion object

}
