/*
 * Shows one stored route: name, description, distance, start and end coordinates, estimated times
 * for three editable speeds, a map preview, an elevation profile and a simulated walk along the
 * track. onCreateView wires the views and, given exactly one id in the routeIds argument, starts
 * loadRoute. loadRoute runs database jobs on the IO dispatcher and fills the UI on the main
 * thread. Those jobs read and write the internal fields route, routePoints, userPoints and
 * walkData, so walked points, when present, take precedence over route points for the map, profile
 * and walk. The walk is driven by a main-looper Handler that advances a distance along an
 * ElevationTrackInterpolator and keeps the seek bar, map marker and profile cursor in step.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.fragment.app.Fragment

import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.Marker
import com.miberen.mapapp.ui.MultiplyButton
import app.bulkdownload.RouteDatabase
import app.dialog2.AlertDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.CoordinateFormatsDialog
import app.dialog2.EditTextDialogFragment
import geo2.ElevationProfile
import geo2.GeoPoint
import geo2.RouteInfo
import input.InputStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.WaypointOverlay2
import res.StringRes
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.ElevationTrackInterpolator
import app.geo.MapViewState
import app.geo.MathUtils
import app.geo.NetworkUtils
import app.geo.GeoMath
import app.geo.UnitFormatter
import app.geo.ViewAnimations

/**
 * Acts as click listener for the registered rows, as result listener for the single-text and
 * multi-text dialogs, and as tap listener for the map preview.
 */
class RouteDetailFragment : Fragment(), View.OnClickListener, EditTextDialogFragment.TextInputListener,
    EnterMultiTextDialogFragment.EnterMultiTextListener, TileMapPreviewFragment.TapListener {

    /**
     * Taken from the routeIds argument; it stays 0 when the argument does not hold exactly one id,
     * and it is still used by the save and tap handlers.
     */
    private var routeId: Long = 0
    /**
     * Null until RouteFetchJob finishes; handlers that need it do nothing while it is null.
     */
    internal var route: RouteInfo? = null
    /**
     * Written by RoutePointsJob on the IO dispatcher and read by the elevation and walk jobs,
     * which is why these fields are internal.
     */
    internal var routePoints: ArrayList<GeoPoint>? = null
    /**
     * Contour points, set by RoutePointsJob only when the route's avoidTolls flag is true; when
     * non-null they are used instead of routePoints.
     */
    internal var userPoints: ArrayList<GeoPoint>? = null

    private lateinit var root: View
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStartCoord: TextView
    private lateinit var tvEndCoord: TextView
    private lateinit var tvET0Label: TextView
    private lateinit var tvET0: TextView
    private lateinit var tvET1Label: TextView
    private lateinit var tvET1: TextView
    private lateinit var tvET2Label: TextView
    private lateinit var tvET2: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevGainLoss: TextView
    private lateinit var elevContainer: View
    private lateinit var tvXYScale: TextView

    private lateinit var viewflipperElevProfile: ViewFlipper
    private lateinit var elevView: ElevationProfileView
    /**
     * Last profile shown; onPrepareOptionsMenu reads its source to decide whether the
     * load-elevation item stays visible.
     */
    private var elevationData: ElevationProfile? = null

    private lateinit var mapContainer: View
    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    private lateinit var btCollapseExpandWalk: ImageButton

    private lateinit var btPlayWalk: ImageButton
    private lateinit var seekbarWalk: SeekBar
    private lateinit var tvWalkDist: TextView
    private lateinit var walkContainer: View
    private lateinit var btSpeedMultiply: MultiplyButton
    /**
     * walkExpanded tracks whether the walk panel is shown; routeLoaded becomes true once
     * prepareWalk has built the simulation, so later taps only toggle the panel.
     */
    private var walkExpanded = false
    private var routeLoaded = false

    /**
     * Built by prepareWalk; while it is null, seek bar drags skip interpolation and handler ticks
     * return without rescheduling.
     */
    private var walkSimulation: ElevationTrackInterpolator? = null
    /**
     * Shared position state: the interpolator writes position, altitude and time into it, and the
     * marker label and profile cursor read from it.
     */
    internal val walkData = MapViewState()
    /**
     * Current walk distance, in the same units as the seek bar progress and the interpolator
     * length.
     */
    private var walkProgress = 0.0
    /**
     * Set by seek bar drags and by collapsing the panel; the handler checks it after each tick and
     * stops the walk when it is set.
     */
    private var walkPaused = false
    private var walkOverlay: WaypointOverlay2.Waypoint? = null
    private var profileCursor: Marker? = null

    /**
     * playing flips on every play button press; walkHandler is created on the first start and
     * reused afterwards.
     */
    private var playing = false
    private var walkHandler: Handler? = null

    /**
     * Speeds in the unit onTextEntered stores (input divided by 3.6). They start as the fallback
     * constants rounded to zero decimals by MathUtils and may be replaced from preferences or the
     * edit dialog.
     */
    private var walkSpeed0: Float = MathUtils.INSTANCE.roundToDecimals(WALK_SPEED_FALLBACK_MS, 0).toFloat()
    private var walkSpeed1: Float = MathUtils.INSTANCE.roundToDecimals(RUN_SPEED_FALLBACK_MS, 0).toFloat()
    private var walkSpeed2: Float = MathUtils.INSTANCE.roundToDecimals(BIKE_SPEED_FALLBACK_MS, 0).toFloat()
    /**
     * Assigned in onCreate only when an activity is present; savePreferenceFloat dereferences it
     * with !!.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Maps each clickable row (the parent of a registered TextView) to its ACTION_ constant, for
     * lookup in onClick.
     */
    private val viewActions = HashMap<View, Int>()

    internal lateinit var routeMan: RouteDatabase
    private lateinit var coordProv: LocationFormatter
    private lateinit var dateUtils: DateFormatter

    /**
     * Recreated in every onResume and unbound in onPause; openRouteView needs its service.
     */
    private var locationTracker: TrackingServiceBinder? = null

    /**
     * Reused by updateEtLabel for every speed row instead of being allocated per call.
     */
    private val profileCalc = TimeSpanCalculator()
    private val profileStats = LocationFix()

    /**
     * Creates the formatters and the database handle before any view exists, because onCreateView
     * may already start loadRoute, which uses routeMan.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        val ctx = requireContext()

        dateUtils = DateFormatter(ctx)
        coordProv = CoordFormatFactory.fromPreferences(ctx)
        routeMan = RouteDatabase.getInstance(ctx)

        activity?.getPreferences(Context.MODE_PRIVATE)?.let { p ->
            if (p.getBoolean("inited", false)) {
                p.edit().apply {
                    putFloat("speed0", walkSpeed0)
                    putFloat("speed1", walkSpeed1)
                    putFloat("speed2", walkSpeed2)
                    putBoolean("inited", true)
                    apply()
                }
            } else {
                walkSpeed0 = p.getFloat("speed0", walkSpeed0)
                walkSpeed1 = p.getFloat("speed1", walkSpeed1)
                walkSpeed2 = p.getFloat("speed2", walkSpeed2)
            }
            // Kept so savePreferenceFloat can persist edited speeds.
            prefs = p
        }
    }

    /**
     * Registers the parent of the given view as click target for the given action.
     */
    private fun registerClickTarget(view: TextView, action: Int) {
        val parent = view.parent as View
        parent.setTag(view)
        parent.setOnClickListener(this)
        viewActions[parent] = action
    }

    /**
     * Looks up every view, registers the editable rows, configures the map preview and walk
     * controls, then loads the route. The views must be assigned before loadRoute, because its
     * coroutine writes to them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ft = inflater.inflate(LayoutIds.fragmentRouteDetail, container, false)

        root = ft.findViewById(ViewIds.root)
        tvName = ft.findViewById(ViewIds.tvName)
        registerClickTarget(tvName, ACTION_RENAME_ROUTE)
        tvDesc = ft.findViewById(ViewIds.tvDesc)
        registerClickTarget(tvDesc, ACTION_EDIT_ROUTE_DESC)
        tvDist = ft.findViewById(ViewIds.tvDist)
        tvPoints = ft.findViewById(ViewIds.tvPoints)
        tvStartCoord = ft.findViewById(ViewIds.tvStartCoord)
        tvEndCoord = ft.findViewById(ViewIds.tvEndCoord)
        tvET0Label = ft.findViewById(ViewIds.tvET0Label)
        // Label rows are offset by one: tvET0Label uses ACTION_EDIT_ET1, which onTextEntered
        // stores into walkSpeed0, and likewise for the other two rows.
        registerClickTarget(tvET0Label, ACTION_EDIT_ET1)
        tvET0 = ft.findViewById(ViewIds.tvET0)
        tvET1Label = ft.findViewById(ViewIds.tvET1Label)
        registerClickTarget(tvET1Label, ACTION_EDIT_ET2)
        tvET1 = ft.findViewById(ViewIds.tvET1)
        tvET2Label = ft.findViewById(ViewIds.tvET2Label)
        registerClickTarget(tvET2Label, ACTION_EDIT_ET3)
        tvET2 = ft.findViewById(ViewIds.tvET2)
        tvElevGainLoss = ft.findViewById(ViewIds.tvElevGainLoss)

        tvAltMinMax = ft.findViewById(ViewIds.tvAltMinMax)
        tvAltDataSource = ft.findViewById(ViewIds.tvAltDataSource)

        viewflipperElevProfile = ft.findViewById(ViewIds.viewflipperElevProfile)
        elevView = ft.findViewById(ViewIds.elevView)
        elevContainer = ft.findViewById(ViewIds.elevContainer)
        tvXYScale = ft.findViewById(ViewIds.tvXYScale)

        mapContainer = ft.findViewById(ViewIds.mapContainer)
        // The cast throws if the child fragment with this id is not a TileMapPreviewFragment.
        mapPreviewFrag =
            childFragmentManager.findFragmentById(ViewIds.mapPreviewFrag) as TileMapPreviewFragment
        // Applied only when createInitConfig returns a config; otherwise nothing is applied here.
        mapPreviewFrag.createInitConfig(requireContext())?.let { cfg ->
            cfg.doDraw = true
            // cfg.setScaleBarEnabled(true): the preview map has no scale bar (MapInitConfig has no such setting)
            cfg.zoomControlsVisible = true
            mapPreviewFrag.applyInitConfig(requireContext(), cfg)
        }
        // Taps on the preview reach onSingleTapConfirmed, which opens the full map for this route.
        mapPreviewFrag.tapListener = this

        val btLoadElevation = ft.findViewById<Button>(ViewIds.btLoadElevation)
        btLoadElevation.setOnClickListener {
            loadElevation()
        }

        tvWalkDist = ft.findViewById(ViewIds.tvWalkDist)
        btCollapseExpandWalk = ft.findViewById(ViewIds.btCollapseExpandWalk)
        // Stays GONE until showElevationProfile makes it visible, so the walk control only appears
        // once a profile is shown.
        btCollapseExpandWalk.visibility = HIDDEN_VISIBILITY
        btCollapseExpandWalk.setOnClickListener {
            prepareWalk()
        }
        btPlayWalk = ft.findViewById(ViewIds.btPlayWalk)
        // Matches the not-playing state that updatePlayButton computes.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener {
            togglePlay()
        }
        btSpeedMultiply = ft.findViewById(ViewIds.btSpeedMultiply)
        // Starting factor for the walk step; handleMessage reads the current factor on every tick.
        btSpeedMultiply.multiplyFactor = 4
        walkContainer = ft.findViewById(ViewIds.walkContainer)
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else HIDDEN_VISIBILITY
        seekbarWalk = ft.findViewById(ViewIds.seekbarWalk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags act here: setSeekbarProgress calls from the walk handler arrive
                // with fromUser false and are skipped, so the handler and this listener do not
                // trigger each other.
                if (fromUser) {
                    val ctx = context ?: return
                    // A drag pauses the walk; a running handler sees walkPaused after its next
                    // tick and stops.
                    walkPaused = true
                    updatePlayButton()
                    val p = progress.toLong()
                    walkSimulation?.interpolateAtDistance(p.toDouble(), walkData)
                    val distText = UnitFormatter.formatDistanceDefault(p.toDouble(), null).formatWithValue(ctx)
                    tvWalkDist.text = distText
                    walkOverlay?.let { overlay ->
                        overlay.location.set(walkData.position)
                        showDistanceText(walkData, distText)
                        // Recenters the map only when the label is visible or isOnScreen is false.
                        if (overlay.isLabelVisible || overlay.isOnScreen == false) {
                            mapPreviewFrag.getMapView(0).setMapCenter(overlay.location)
                        }
                    }
                    mapPreviewFrag.redrawMap()
                    updateProfileCursor(p.toFloat(), walkData)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // nothing to do
            }
        })

        // A missing key or any count of ids other than one leaves route null.
        arguments?.let {
            if (it.containsKey("routeIds")) {
                val routeIds = it.getLongArray("routeIds")
                if (routeIds != null && routeIds.size == 1) {
                    routeId = routeIds[0]
                    loadRoute(routeId)
                }
            }
        }
        return ft
    }

    override fun onResume() {
        super.onResume()
        // A fresh binder on each resume pairs with the unbind in onPause.
        locationTracker = TrackingServiceBinder(requireContext())
    }

    override fun onPause() {
        super.onPause()
        locationTracker?.unbind()
    }

    /**
     * Fetches the route and its points on the IO dispatcher and fills the UI on the main thread in
     * this order: header texts and speed rows, then points, map preview, start and end
     * coordinates, and finally the elevation profile. RoutePointsJob sets routePoints and
     * userPoints as side effects. The coroutine returns early when route, context or routePoints
     * is null.
     */
    private fun loadRoute(routeId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            route = withContext(Dispatchers.IO) {
                RouteFetchJob(this@RouteDetailFragment, routeId).run()
            }
            // The local val shadows the field, so the lines below work with a non-null snapshot.
            val route = this@RouteDetailFragment.route ?: return@launch
            val ctx = context ?: return@launch
            val routeLabel = route.label
            activity?.title = StringHelper.join(getString(StringRes.route), " \"", routeLabel, "\"")
            tvName.text = routeLabel
            setTextOrHide(tvDesc, route.summary)
            val distStr = UnitFormatter.formatDistanceDefault(route.totalDistance, null)
            tvDist.text = distStr.formatWithValue(ctx)

            // The speed rows need route.totalDistance, so they can only be computed after route is
            // set.
            updateEtLabels()

            val bbox = withContext(Dispatchers.IO) {
                RoutePointsJob(this@RouteDetailFragment, routeId, route).run()
            }

            // For example, timeSeconds 3600 with 250 walked points gives "3600 / 250"; without
            // walked points only the first number is shown.
            val pointInfoStr = StringBuilder().apply {
                append(route.timeSeconds.toString())
                userPoints?.let { pts ->
                    append(" / ")
                    append(pts.size.toString())
                }
            }.toString()
            tvPoints.text = pointInfoStr

            val points = this@RouteDetailFragment.routePoints ?: return@launch
            // Walked points, when present, are drawn instead of route points, inside the bounding
            // box computed from routePoints.
            mapPreviewFrag.showRoute(bbox, if (userPoints != null) userPoints!! else points)
            ViewAnimations.circularShow(mapContainer)

            // An empty point list hides the coordinate rows instead of leaving them blank.
            points.firstOrNull()?.let {
                tvStartCoord.text = coordProv.formatObject(it, " ")
                tvStartCoord.setOnClickListener { view ->
                    showPointDialog(it)
                }
            } ?: hideParentView(tvStartCoord)

            points.lastOrNull()?.let {
                tvEndCoord.text = coordProv.formatObject(it, " ")
                tvEndCoord.setOnClickListener { view ->
                    showPointDialog(it)
                }
            } ?: hideParentView(tvEndCoord)
            (userPoints ?: points).let { pts ->
                if (pts.isEmpty()) {
                    // Child 2 is the no-data state, used for an empty list or a profile without
                    // elevation data; child 1 is the chart, and child 0 is the loading state that
                    // loadElevation sets.
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    // Builds the profile from the same points the map preview shows.
                    val eleData = withContext(Dispatchers.IO) {
                        ElevationDataJob(pts, route).run()
                    }
                    if (eleData.hasElevationData()) {
                        showElevationProfile(eleData)
                    } else {
                        viewflipperElevProfile.displayedChild = 2
                    }
                }
            }
        }
        // Runs right after the launch, before the coroutine resumes, so the menu is rebuilt with
        // whatever route holds at that moment; loadElevation rebuilds the menu again after a
        // successful load.
        activity?.invalidateOptionsMenu()
    }

    private fun setTextOrHide(tv: TextView, text: String?) {
        // Blank or null text hides the whole row, not just the TextView.
        if (text.isNullOrBlank()) hideParentView(tv) else tv.text = text
    }

    /**
     * Hides the row containing the view; the cast requires the TextView's parent to be a View.
     */
    private fun hideParentView(view: TextView) {
        (view.parent as View).visibility = HIDDEN_VISIBILITY
    }

    /**
     * Passes the point to the dialog in its arguments under the key "gpoint".
     */
    private fun showPointDialog(point: GeoPoint) {
        val df = CoordinateFormatsDialog()
        val args = Bundle()
        args.putParcelable("gpoint", point)
        df.arguments = args
        DialogHelper.showDialog(this, df)
    }

    /**
     * Opens whatever handles a geo: URI at the route's first point, for example "geo:48.1,11.5";
     * does nothing when there is no first point.
     */
    private fun openMapsNavigation(routeId: Long) {
        val point = routeMan.getFirstPoint(routeId)
        if (point != null) {
            val navCmd = "geo:${point.latitude},${point.longitude}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navCmd)))
        }
    }

    /**
     * Shows the loading child, runs ElevationLoadJob on the IO dispatcher, then either shows the
     * profile or toasts the job's error. Setting source to 2 on the result makes
     * onPrepareOptionsMenu hide the load item afterwards. A null result without an error (no
     * points or no context) leaves the loading child displayed.
     */
    private fun loadElevation() {
        if (route == null) return
        CoroutineScope(Dispatchers.Main).launch {
            viewflipperElevProfile.displayedChild = 0
            val elevJob = ElevationLoadJob(this@RouteDetailFragment)
            val elevationData = withContext(Dispatchers.IO) {
                elevJob.run()
            }
            if (elevationData != null) {
                elevationData.source = 2
                showElevationProfile(elevationData)
                activity?.invalidateOptionsMenu()
            } else if (elevJob.error != null) {
                val ex = elevJob.error
                // Prefers the localized message and falls back to the plain one.
                val msg = ex?.localizedMessage ?: ex?.message
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Writes one float and commits it with apply; the !! throws if prefs was never assigned.
     */
    private fun savePreferenceFloat(key: String, value: Float) {
        prefs!!.edit().apply {
            putFloat(key, value)
            apply()
        }
    }

    /**
     * Trace: the first press sets playing to true and starts ticking. A second press sets playing
     * to false with walkPaused false, so the else branch pauses and cancels the pending tick. A
     * press after a seek bar drag (walkPaused true) takes the start branch even though playing
     * just became false, and resumes from the dragged position.
     */
    private fun togglePlay() {
        playing = !playing
        if (playing || walkPaused) {
            root.keepScreenOn = true
            // Resumes from the seek bar's current position, so a drag while paused moves the
            // starting point.
            walkProgress = seekbarWalk.progress.toDouble()
            if (walkHandler == null) {
                // Created once on the main looper; later starts reuse it, and message 0 is the
                // only tick message it handles.
                walkHandler = object : Handler(Looper.getMainLooper()) {
                    private fun stopWalk() {
                        // Drops any queued tick before clearing playing, so no further tick runs.
                        removeMessages(0)
                        playing = false
                        updatePlayButton()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        // A tick after the fragment detaches returns without rescheduling, which
                        // ends the loop.
                        val ctx = context ?: return

                        // Step per tick; for example, factor 4 gives 4 * 0.24 = 0.96 distance
                        // units every 20 ms, about 48 units per second.
                        val positionSteps = btSpeedMultiply.multiplyFactor * 0.24

                        val sim = walkSimulation ?: return
                        sim.interpolateAtDistance(walkProgress, walkData)
                        val distText = UnitFormatter.formatDistanceDefault(walkProgress, null).formatWithValue(ctx)
                        tvWalkDist.text = distText
                        sim.interpolateAtDistance(walkProgress, walkData)
                        walkOverlay?.let {
                            it.location.set(walkData.position)
                            showDistanceText(walkData, distText)
                            // Keeps the seek bar in step with the simulated position.
                            setSeekbarProgress(walkProgress)
                            mapPreviewFrag.getMapView(0).let { mv ->
                                mv.setMapCenter(it.location)
                                mv.refreshIfNeeded()
                            }
                        }
                        updateProfileCursor(walkProgress.toFloat(), walkData)

                        // Advances after drawing, so the first tick draws the starting position.
                        walkProgress += positionSteps

                        // Reschedules every 20 ms until the end is passed or walkPaused is set.
                        // Past the end, the distance is clamped to sim.length truncated to a whole
                        // number, e.g. 1234.7 becomes 1234.0, which matches the seek bar max.
                        if (!walkPaused) {
                            if (walkProgress > sim.length) {
                                walkProgress = sim.length.toLong().toDouble()
                                setSeekbarProgress(walkProgress)
                                stopWalk()
                            } else walkHandler?.sendEmptyMessageDelayed(0, 20L)
                        } else {
                            stopWalk()
                        }
                    }

                }
            }
            // Cleared before the first tick so that the handler keeps rescheduling.
            walkPaused = false
            walkHandler?.sendEmptyMessage(0)
        } else {
            walkPaused = true
            // Cancels the pending tick; the next start rereads the position from the seek bar.
            walkHandler?.removeMessages(0)
        }
        updatePlayButton()
    }

    /**
     * Truncates to the integer progress, e.g. 12.96 becomes 12.
     */
    private fun setSeekbarProgress(dist: Double) {
        seekbarWalk.progress = dist.toInt()
    }

    /**
     * Collapsing sets walkPaused, so a running walk stops after its next tick. Expanding zooms the
     * preview to the tiled layer's max zoom (12 without a layer) and centers it on the marker.
     * Marker visibility and profile cursor visibility follow the panel state.
     */
    private fun toggleWalkExpanded() {
        walkExpanded = !walkExpanded
        updatePlayButton()
        btCollapseExpandWalk.isSelected = walkExpanded
        if (walkExpanded == false) {
            walkPaused = true
            ViewAnimations.fadeOut(activity, walkContainer)
        } else {
            ViewAnimations.fadeIn(activity, walkContainer)
            val mv = mapPreviewFrag.getMapView(0)
            mv.zoomTo(mv.getTiledMapLayer()?.maxZoomLevel ?: 12)
            walkOverlay?.let {
                mv.setMapCenter(it.location)
            }
        }
        walkOverlay?.isInView = walkExpanded
        mapPreviewFrag.redrawMap()
        profileCursor?.setVisible(walkExpanded)
    }

    /**
     * The first call builds the simulation on the IO dispatcher, adds the marker, sets the seek
     * bar range, scrolls the map into view and then expands the panel. Once routeLoaded is true,
     * or while the panel is expanded, a call only toggles the panel. If no simulation can be
     * built, nothing is shown and the next call tries again.
     */
    private fun prepareWalk() {
        route?.let {
            if (walkExpanded || routeLoaded) {
                toggleWalkExpanded()
                return@let
            }
            CoroutineScope(Dispatchers.Main).launch {
                walkSimulation = withContext(Dispatchers.IO) {
                    WalkSimulationJob(this@RouteDetailFragment).run()
                }
                val walkSim = walkSimulation ?: return@launch
                context?.let { ctx ->
                    if (it.tracked) {
                        walkSim.listener = ElevationTrackInterpolator.SimpleElevationInterpolator()
                        if (profileCursor == null) {
                            profileCursor = Marker(
                                ctx, 0f,
                                walkData.altitude.toFloat()
                            )
                        } else {
                            profileCursor!!.setVisible(true)
                        }
                    }

                    mapPreviewFrag.addMarkerForPoint(ctx, walkData.position).let {
                        it.isLabelEnabled = true
                        walkOverlay = it
                        showDistanceText(walkData, dateUtils.formatDateTime(walkData.time))
                    }

                    mapPreviewFrag.addMarkerForPoint(ctx, walkData.position).let {
                        it.isLabelEnabled = true
                        walkOverlay = it
                        showDistanceText(walkData, dateUtils.formatDateTime(walkData.time))
                    }

                    tvWalkDist.text = UnitFormatter.formatDistanceDefault(0.0, null).formatWithValue(ctx)

                    // Progress covers 0 to the length truncated to an integer, e.g. a length of
                    // 87.9 gives a max of 87.
                    seekbarWalk.max = walkSim.length.toInt()

                    // Set only inside this context block, so without a context the next tap
                    // rebuilds the simulation.
                    routeLoaded = true

                    /* Scroll the map preview into view */
                    val root = root
                    // The scroll amount is the map container's y minus the root's y, e.g. 700 -
                    // 100 = 600 pixels; zero or a negative value means the map is already at or
                    // above the top, and no scroll happens.
                    if (root is ScrollView) {
                        val p1 = IntArray(2)
                        root.getLocationOnScreen(p1)
                        val tvLoc = p1[1]

                        mapContainer.getLocationInWindow(p1)
                        val walkContainerLoc = p1[1] - tvLoc
                        if (walkContainerLoc > 0) {
                            root.smoothScrollBy(0, walkContainerLoc)
                        }
                    }
                }

                // Expands the panel after the setup; this also runs when context was null and no
                // marker was added.
                toggleWalkExpanded()
            }
        }
    }

    /**
     * Moves the profile cursor to the walked distance and altitude, with the altitude labeled in
     * meters; does nothing without a cursor or a context.
     */
    private fun updateProfileCursor(pos: Float, mvs: MapViewState) {
        val ctx = context ?: return

        profileCursor?.let {
            it.update(
                pos, mvs.altitude
                    .toFloat(), UnitFormatter.formatMeters(mvs.altitude, null).formatWithValue(ctx)
            )
            elevView.invalidate()
        }
    }

    /**
     * Stores the profile, fills the min/max and ascent/descent texts, and hands the data to the
     * chart. It then switches the flipper to the chart (child 1), reveals the walk button and
     * refreshes the speed rows.
     */
    private fun showElevationProfile(curProfile: ElevationProfile) {
        elevationData = curProfile.apply {
            tvAltMinMax.text = StringHelper.join(
                UnitFormatter.formatMeters(minElevation, null), " / ",
                UnitFormatter.formatMeters(maxElevation, null)
            )
            tvElevGainLoss.text =
                StringHelper.join(
                    UnitFormatter.formatMeters(
                        ascent,
                        null
                    ), " / ",
                    UnitFormatter.formatMeters(descent, null)
                )
        }

        // The x/y scale text is set only after the chart reports loaded data that contains
        // elevations.
        elevView.setDataSet(curProfile, object : ElevationProfile.ProfileLoadCallback {
            override fun onFailed() {
                // ignore
            }

            override fun onLoaded(elevationDataSet: ElevationProfile) {
                if (elevationDataSet.hasElevationData()) {
                    tvXYScale.text = elevView.getXyScaleString()
                }
            }
        })

        tvAltDataSource.text = getString(StringResIds.altitudeDataSource) + ": " + curProfile.getSourceName(
            requireContext()
        )
        tvAltDataSource.visibility = View.VISIBLE
        viewflipperElevProfile.displayedChild = 1
        ViewAnimations.circularShow(elevContainer)

        btCollapseExpandWalk.visibility = View.VISIBLE
        updateEtLabels()
    }

    /**
     * Returns null when there is no marker yet and Unit otherwise; callers ignore the result. A
     * second line with the elevation is added only when the state has an altitude.
     */
    private fun showDistanceText(mvs: MapViewState, distText: String): Unit? {
        val overlay = walkOverlay ?: return null

        StringBuilder(distText).let { sb ->
            if (mvs.hasAltitude()) {
                sb.append("\n").append(getString(StringRes.elevation))
                    .append(": ")
                    .append(UnitFormatter.formatMeters(mvs.altitude, null))
            }
            overlay.setLabel(sb.toString())
        }
        return Unit
    }

    /**
     * Selected while not playing, or while paused by a drag or a collapse.
     */
    private fun updatePlayButton() {
        btPlayWalk.isSelected = !playing || walkPaused
    }

    /**
     * The load item is visible only with a loaded route, a network connection, and no profile that
     * loadElevation has already marked with source 2.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(MENUITEM_LOAD_ELEVATION)?.let {
            var showOption = route != null
            showOption = showOption
                    && NetworkUtils.isOnline(requireContext())
                    && (elevationData == null || elevationData!!.source != 2)
            it.isVisible = showOption
        }
    }

    /**
     * The first three items go to the action bar when there is room; load elevation and delete
     * stay in the overflow.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, MENUITEM_VIEW_ROUTE, 0, StringResIds.viewRoute)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENUITEM_EXPORT, 0, StringResIds.exportRoute)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENUITEM_SHARE, 0, StringResIds.shareRoute)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENUITEM_LOAD_ELEVATION, 0, StringResIds.loadElevation)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENUITEM_DELETE_ROUTE, 0, StringRes.delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * Every handled id returns true; actions that need route do nothing while it is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENUITEM_VIEW_ROUTE -> {
                route?.let { openRouteView(it.id) }
                true
            }
            MENUITEM_EXPORT -> {
                route?.let { r ->
                    RouteDialogs.showExportDialog(requireActivity(), r.id)
                }
                true
            }
            MENUITEM_SHARE -> {
                route?.let { RouteDialogs.showExportDialogForItem(requireActivity(), it.id) }
                true
            }
            MENUITEM_LOAD_ELEVATION -> {
                loadElevation()
                true
            }
            MENUITEM_CALCULATE_DISTANCE -> {
                routePoints.let {
                    val d = UnitFormatter.formatDistanceDefault(GeoMath.calc.pathLength(it), null)
                    Toast.makeText(context, d.formatWithValue(requireContext()), Toast.LENGTH_LONG).show()
                    true
                }
            }
            MENUITEM_TOGGLE_DESCRIPTION -> {
                val descContainer = tvDesc.parent as View
                if (descContainer.visibility == View.VISIBLE) {
                    ViewAnimations.fadeOut(context, descContainer)
                } else {
                    ViewAnimations.fadeIn(context, descContainer)
                }
                true
            }
            MENUITEM_NAVIGATE -> {
                openMapsNavigation(route?.id ?: -1L)
                true
            }
            // Only shows a confirmation dialog, whose arguments carry MENUITEM_DELETE_ROUTE as the
            // action code.
            MENUITEM_DELETE_ROUTE -> {
                DialogHelper.showDialog(
                    this@RouteDetailFragment, AlertDialogFragment().apply {
                        arguments = Bundle().apply {
                            putString("title", this@RouteDetailFragment.getString(StringRes.delete))
                            putString(
                                "msg",
                                this@RouteDetailFragment.getString(StringResIds.deleteRouteConfirm)
                            )
                            putString(
                                "bt.pos.txt",
                                this@RouteDetailFragment.getString(StringRes.delete)
                            )
                            putInt("action", MENUITEM_DELETE_ROUTE)
                        }
                    }
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Requires the tracking service bound in onResume and returns quietly without it. When
     * TrackingStarter.startRouting succeeds, it opens the map activity for this route and finishes
     * the current activity.
     */
    private fun openRouteView(routeId: Long) {
        val binder = locationTracker ?: return
        val trackingService = binder.service ?: return
        if (TrackingStarter.startRouting(requireActivity(), trackingService, routeId)) {
            val routeIntent = Intent(
                context, MapAppSpecificsProvider.get(context).getMapActivityClass()
            )
            routeIntent.action = Intent.ACTION_VIEW
            routeIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Same extras as onSingleTapConfirmed sends.
            routeIntent.putExtra("com.miberen.view.what", "com.miberen.view.route")
            routeIntent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(routeIntent)
            activity?.finish()
        }
    }

    /**
     * Validates a speed typed into an ET dialog and stores it for the row named by actionCode. For
     * blank, unparseable or non-positive input it sets an error on the field and returns false;
     * otherwise it returns true, including for an unknown actionCode.
     */
    override fun onTextEntered(actionCode: Int, editText: EditText, value: String): Boolean {
        if (value.isBlank()) {
            editText.error = getString(StringResIds.valueRequired)
        } else {
            try {
                val kmh = editText.text.toString().toFloat()
                if (kmh <= 0) {
                    editText.error = getString(InputStrings.valueNotPositive)
                    return false
                }
                // Divides by 3.6, e.g. 18 becomes 5.0; the stored speeds use this unit.
                val ms = kmh * 10f / 36f
                when (actionCode) {
                    ACTION_EDIT_ET1 -> {
                        // Only a changed speed is redrawn and persisted.
                        if (ms != walkSpeed0) {
                            walkSpeed0 = ms
                            updateEtLabel(tvET0Label, tvET0)
                            savePreferenceFloat("speed0", ms)
                        }
                    }
                    ACTION_EDIT_ET2 -> {
                        if (ms != walkSpeed1) {
                            walkSpeed1 = ms
                            updateEtLabel(tvET1Label, tvET1)
                            savePreferenceFloat("speed1", ms)
                        }
                    }
                    ACTION_EDIT_ET3 -> {
                        if (ms != walkSpeed2) {
                            walkSpeed2 = ms
                            updateEtLabel(tvET2Label, tvET2)
                            savePreferenceFloat("speed2", ms)
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                // toFloat throws this for text that is not a number, such as "abc".
                editText.error = e.localizedMessage
                return false
            }
            return true
        }
        return false
    }

    /**
     * Recomputes the time for one speed row over the route's total distance. Returns null without
     * a context or while route is not loaded yet.
     */
    private fun updateEtLabel(ctrl: TextView, target: TextView): Unit? {
        val ctx = context ?: return null
        val r = route ?: return null

        // The speed is chosen by which label view was passed; any other view falls back to 1.
        val speed = when (ctrl) {
            tvET0Label -> walkSpeed0
            tvET1Label -> walkSpeed1
            tvET2Label -> walkSpeed2
            else -> 1f
        }

        // The route's total distance at this speed is passed with profileStats as the target, and
        // the result's elapsedRealtime is shown as the duration.
        val ms = profileCalc.fillTimeSpan(r.totalDistance.toFloat(), speed, 0f, profileStats)
        ctrl.text = StringHelper.join("ET ", UnitFormatter.formatSpeed(speed.toDouble(), null).formatWithValue(ctx))
        target.text = UnitFormatter.formatDuration(ms.elapsedRealtime, null).formatWithValue(ctx)
        return Unit
    }

    /**
     * Called after the route loads and after each profile is shown, since every row needs route.
     */
    private fun updateEtLabels() {
        updateEtLabel(tvET0Label, tvET0)
        updateEtLabel(tvET1Label, tvET1)
        updateEtLabel(tvET2Label, tvET2)
    }

    /**
     * values[0] becomes the name and values[1] the description, as SaveRouteJob writes them; the
     * UI updates only when the reloaded route is non-null.
     */
    override fun onMultiTextEntered(actionCode: Int, values: Array<String>, extra: Bundle) {
        when (actionCode) {
            ACTION_RENAME_ROUTE, ACTION_EDIT_ROUTE_DESC -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val r = withContext(Dispatchers.IO) {
                        SaveRouteJob(this@RouteDetailFragment, routeId, values).run()
                    }
                    if (r != null) {
                        route = r
                        tvName.text = r.label
                        val descContainer = tvDesc.parent as View
                        // A blank description fades the row out; otherwise the text is set and the
                        // row fades in.
                        if (r.summary.isNullOrBlank()) {
                            ViewAnimations.fadeOut(context, descContainer)
                        } else {
                            tvDesc.text = r.summary
                            ViewAnimations.fadeIn(context, descContainer)
                        }
                        Toast.makeText(activity, StringResIds.routeUpdated, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Opens the map activity for this route without starting routing and without finishing this
     * activity, unlike openRouteView.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val cls = MapAppSpecificsProvider.get(context).getMapActivityClass()
        val routeIntent = Intent(activity, cls)
        routeIntent.action = Intent.ACTION_VIEW
        routeIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        routeIntent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        routeIntent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(routeIntent)
        return true
    }

    /**
     * Looks up the action by the clicked row; views that were not registered map to -1 and match
     * no branch.
     */
    override fun onClick(v: View) {
        when (val action = viewActions[v] ?: -1) {
            ACTION_RENAME_ROUTE, ACTION_EDIT_ROUTE_DESC -> {
                // route must be loaded. The rows are clickable before the load finishes, and
                // the tap does nothing while route is still null.
                route?.let { RouteDialogs.showRouteDialog(this, it, action, if (action == ACTION_EDIT_ROUTE_DESC) 1 else 0) }
            }
            ACTION_EDIT_ET1, ACTION_EDIT_ET2, ACTION_EDIT_ET3 -> {
                // Prefills the dialog with this row's current speed as formatted for display.
                val speed = when (action) {
                    ACTION_EDIT_ET1 -> walkSpeed0
                    ACTION_EDIT_ET2 -> walkSpeed1
                    else -> walkSpeed2
                }
                val hd = EditTextDialogFragment()
                val extra = Bundle().apply {
                    putString(
                        "name.hint",
                        getString(StringResIds.speedHint)
                    )
                    putString(
                        "name.sug",
                        UnitFormatter.formatSpeed(speed.toDouble(), null).value
                    )
                }
                hd.arguments = extra
                // The action becomes the request code, matching the ACTION_EDIT_ET constants that
                // onTextEntered switches on.
                hd.setTargetFragment(this, action)
                DialogHelper.showDialog(this, hd)
            }
        }
    }

    companion object {
        private const val MENUITEM_VIEW_ROUTE = 1
        private const val MENUITEM_EXPORT = 2
        private const val MENUITEM_SHARE = 3
        private const val MENUITEM_LOAD_ELEVATION = 4
        private const val MENUITEM_CALCULATE_DISTANCE = 5
        private const val MENUITEM_TOGGLE_DESCRIPTION = 6
        private const val MENUITEM_NAVIGATE = 7
        private const val MENUITEM_DELETE_ROUTE = 9

        /**
         * Action codes stored in viewActions and passed to the dialogs.
         */
        private const val ACTION_RENAME_ROUTE = 0
        private const val ACTION_EDIT_ROUTE_DESC = 1
        private const val ACTION_EDIT_ET1 = 2
        private const val ACTION_EDIT_ET2 = 3
        private const val ACTION_EDIT_ET3 = 4

        private const val WALK_SPEED_FALLBACK_MS = 1.3888888359069824
        private const val RUN_SPEED_FALLBACK_MS = 4.166666507720947
        private const val BIKE_SPEED_FALLBACK_MS = 8.333333015441895

        /**
         * GONE removes hidden rows from the layout instead of leaving blank space.
         */
        private const val HIDDEN_VISIBILITY = View.GONE
    }
}
