/*
 * Hosts one tile map view with zoom controls, labels and a layer toggle button, and offers helpers
 * that put markers, bounding boxes, geo features, routes, tracks and waypoints on it. Changes such
 * as zooming to a box or showing a track are wrapped as MapAction objects, and addAction applies
 * them at once when the map is ready or otherwise queues them in pendingActions.
 * defaultCallback.onViewReady replays that queue in order and then sets initialized. The map is
 * initialized either in onCreateView from a stored initConfig or later through applyInitConfig or
 * initFromActivity. Route and track data is read on an IO coroutine and becomes an action back on
 * the main thread only if the activity is still usable.
 */
package com.miberen.mapapp

import androidx.lifecycle.ViewModelProvider
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.SMZoomControls
import app.bulkdownload.LayerDatabase
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore as WaypointManager
import geo2.BoundingBox
import geo2.FastDrawTrack
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.Track2
import geo2.TrackPoint
import app.drawing.objects.GeoDataCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.BoundingBoxOverlay
import app.overlay.CrosshairOverlay2
import app.overlay.GeoObjectOverlay as GDFeaturesOverlay
import app.overlay.Location2
import app.overlay.TrackOverlay
import app.overlay.WaypointLabelOverlay
import app.overlay.WaypointOverlay2
import projection.TileProjection
import res.ColorRes
import res.DimenRes
import app.geo.DeviceUtils
import app.geo.DialogHelper
import java.io.File
import java.util.ArrayList

/**
 * Common map preview tasks.
 */
class TileMapPreviewFragment : Fragment(),
    MapUpdateListener, MapViewManager {

    /**
     * Single taps reach this through defaultCallback.onSingleTapConfirmed, whose result is this
     * method's result, or false when no listener is set.
     */
    interface TapListener {
        fun onSingleTapConfirmed(event: MotionEvent): Boolean
    }

    /**
     * Called once the map view has a measured size; viewWidth and viewHeight are already set when
     * it runs.
     */
    interface LayoutListener {
        fun onLayoutReady()
    }

    /**
     * Zoom button presses notify a hosting activity that implements this, while zoom changes
     * reported by the map's callback notify a parent fragment that implements it.
     */
    interface ZoomListener {
        fun onZoomChanged(zoom: Int)
    }

    /**
     * Invalidated after hideControls and showOverlayViews change which views are visible.
     */
    private lateinit var rootView: RelativeLayout

    /**
     * Set in onCreateView, so any method that touches it earlier, such as applyInitConfig or
     * pauseMap, throws an UninitializedPropertyAccessException.
     */
    private lateinit var mapView: ScreenTileMapView2

    /**
     * Null until onCreateView, so calls made from onCreate can only record the wanted visibility.
     */
    private var manageButton: ImageButton? = null

    var tapListener: TapListener? = null

    private lateinit var zoomCtrls: SMZoomControls

    lateinit var tvInitLabel: TextView
    private lateinit var tvMapLabel: TextView

    private lateinit var tvCenterCoords: TextView
    /**
     * When true, every map touch event rewrites tvCenterCoords with the formatted map centre.
     */
    var centerCoordsEnabled: Boolean = false

    /**
     * Built from preferences in onCreate and read only when centre coordinates are shown.
     */
    private lateinit var coordStringProvider: CoordProvider

    private lateinit var overlayManager: OverlayManager

    /**
     * Stored by applyInitConfig; onCreateView re-initializes a recreated map view from it,
     * onViewReady re-centres on it and onFling reads touchBlocked from it.
     */
    private var initConfig: MapInitConfig? = null

    /**
     * Notified of onViewReady only when the hosting activity does not itself implement
     * TileMapViewCallback.
     */
    var callback: TileMapViewCallback? = null
        private set
    private var mapLabel: String? = null

    /**
     * False until onViewReady has drained pendingActions; addAction uses it to choose between
     * applying and queueing.
     */
    var initialized = false
        private set

    /**
     * Measured width of the map view, 0 until the first layout has been seen.
     */
    var viewWidth: Int = 0
        private set

    var viewHeight: Int = 0
        private set

    /**
     * When the map view is already laid out in onViewCreated the listener is called right then, so
     * it must be set before that to get the call.
     */
    var layoutListener: LayoutListener? = null

    /**
     * Created by the first addMarkerAt call and reused for every later marker.
     */
    private var markerOverlay: WaypointOverlay2? = null
    /**
     * Created by the first showWaypoint call; onItemsAdded refreshes waypoints only once it
     * exists.
     */
    private var waypointOverlay: WaypointLabelOverlay? = null

    /**
     * One overlay shared by showMaskBbox and zoomToBboxAnimated: the first queued box action
     * creates it with its draw mode and fill colour, and later ones only move its box.
     */
    private var maskOverlay: BoundingBoxOverlay? = null

    private lateinit var waypointManager: WaypointManager

    private var mapToggleVisible = true

    /**
     * One instance filled in on each touch event by resolveMapCenter and then formatted.
     */
    private val centerPoint = GeoPoint()

    /**
     * First-in, first-out queue of actions added before the map reported it was ready.
     */
    private var pendingActions = ArrayList<MapAction>()

    /**
     * Views hidden by hideControls that showOverlayViews makes visible again; only the zoom
     * controls are ever added, and entries are never removed.
     */
    private val tempViews = ArrayList<View>()

    /**
     * Called on a touch down while overlay 27 is active, with the hit feature or with null when
     * nothing was hit.
     */
    var featureCallback: ((Location2?) -> Unit)? = null

    /**
     * Every queued helper goes through here, so the same action runs either now or in onViewReady,
     * never both.
     */
    private fun addAction(action: MapAction) {
        if (initialized) {
            action.applyTo(mapView)
        } else {
            pendingActions.add(action)
        }
    }

    /**
     * The overlay is added to the map the first time only; each call then adds one more waypoint
     * and returns it.
     */
    private fun addMarkerAt(ctx: Context, lat: Double, lon: Double): WaypointOverlay2.Waypoint {
        val to = markerOverlay ?: WaypointOverlay2(ctx).also {
            markerOverlay = it
            mapView.addOverlayAt(it, null)
        }
        return to.addWaypoint(lat, lon)
    }

    fun addMarkerForPoint(ctx: Context, gp: GeoPoint): WaypointOverlay2.Waypoint {
        return addMarkerAt(ctx, gp.latitude, gp.longitude)
    }

    /**
     * Only clears cached tiles; the view and its overlays stay as they are.
     */
    fun pauseMap() {
        mapView.clearTileCache()
    }

    /**
     * Create a basic map init config.
     *
     * @return The [MapInitConfig] object or null if the stored map layer could not be loaded.
     */
    fun createInitConfig(ctx: Context, lat: Double = 0.0, lon: Double = 0.0, zoom: Int = 0): MapInitConfig? {
        val appCtx = ctx.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
        // Falls back to 0 when no layer id has been stored yet.
        val defaultLayerID = prefs.getLong("map.layer.id", 0)
        val dbLayerInfo = LayerDatabase.getInstance(appCtx).loadLayerWithFallback(appCtx, defaultLayerID, true)
        // The positional false values are offline, touchBlocked and tapZoomEnabled, so a created
        // config is online, accepts touches and has tap zoom off.
        return dbLayerInfo?.let { MapInitConfig(it, lat, lon, zoom, false, false, false) }
    }

    /**
     * Returns null when overlay 27 is not active, whereas showGdFeatures fetches the same overlay
     * without this check.
     */
    fun getGDFeaturesOverlay(): GDFeaturesOverlay? {
        return if (overlayManager.isOverlayActive(27)) {
            overlayManager.getOverlay(27) as GDFeaturesOverlay
        } else {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view does not exist yet, so the label and the toggle flag are only stored here and
        // applied in onCreateView; a missing "label" key leaves any label set earlier, and the
        // toggle defaults to shown.
        arguments?.also {
            if (it.containsKey("label")) {
                setMapLabel(it.getString("label"))
            }
            setMapToggleVisible(it.getBoolean("show_map_toggle_button", true))
        }

        val ctx = requireContext()
        waypointManager = WaypointManager.getInstance(ctx)
        // Registered for waypoint additions until onDestroy removes it again.
        waypointManager.addListener(this)

        coordStringProvider = CoordFormatFactory.fromPreferences(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.tileMapPreview, container, false)

        rootView = view.findViewById(ResourceIds.root)
        mapView = view.findViewById(ResourceIds.mapview)

        mapView.setShowZoomAnimation(false)
        mapView.roundedCornersRadius = resources.getDimension(DimenRes.cornerRadius)

        zoomCtrls = view.findViewById(ResourceIds.zoomControls)
        tvInitLabel = view.findViewById(ResourceIds.tvInitLabel)
        tvMapLabel = view.findViewById(ResourceIds.tvMapLabel)
        tvCenterCoords = view.findViewById(ResourceIds.tvCenterCoords)
        manageButton = view.findViewById(ResourceIds.manageButton)

        // The stored flag is applied now that the button exists; when visible this installs the
        // click handler that opens the layer dialog.
        setManageButtonVisible(mapToggleVisible)

        mapLabel?.also {
            tvMapLabel.text = it
            tvMapLabel.visibility = View.VISIBLE
        }

        // This uses the data root directory and defaultCallback, not the file or callback held in
        // the config.
        initConfig?.also {
            val act = requireActivity()
            mapView.init(act, AppHelper.getDataRootDir(act), it.mapLayer, defaultCallback, it.lat, it.lon, it.zoom)
            if (!it.zoomControlsVisible) {
                zoomCtrls.visibility = View.GONE
            }
        }

        val ctx = requireContext()
        // Built after the map view is set up; the view model is scoped to this fragment.
        overlayManager = OverlayManager(ctx, mapView, ViewModelProvider(this).get(SpotViewModel::class.java))

        zoomCtrls.setOnZoomClickListener(object : SMZoomControls.OnZoomClickListener {
            override fun onZoomLevelClicked() {
            }

            override fun onZoomIn() {
                // zoomIn returns false when the zoom could not change, and then neither the
                // controls nor the listeners are updated.
                val zoomSupported = mapView.zoomIn(null)
                if (zoomSupported) {
                    updateZoomControls(mapView.zoomLevel)
                    notifyZoomChanged(mapView.zoomLevel)
                }
            }

            override fun onZoomOut() {
                val zoomSupported = mapView.zoomOut(null)
                if (zoomSupported) {
                    updateZoomControls(mapView.zoomLevel)
                    notifyZoomChanged(mapView.zoomLevel)
                }
            }

            override fun onZoomLevelLongClicked(): Boolean {
                return false
            }
        })

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the listener registration in onCreate.
        waypointManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is disposed before its tile cache is cleared.
        mapView.dispose()
        mapView.clearTileCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the view already has a completed layout, its size is read at once; otherwise a
        // one-shot listener removes itself on the first layout change and reports the size then.
        if (ViewCompat.isLaidOut(mapView) && !mapView.isLayoutRequested) {
            viewWidth = mapView.measuredWidth
            viewHeight = mapView.measuredHeight
            layoutListener?.onLayoutReady()
        } else {
            mapView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    viewWidth = mapView.measuredWidth
                    viewHeight = mapView.measuredHeight
                    layoutListener?.onLayoutReady()
                }
            })
        }
    }

    /**
     * Hide all available overlay views.
     */
    fun hideControls() {
        // The manage button is hidden but not recorded in tempViews, so showOverlayViews leaves it
        // hidden.
        manageButton?.also {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
            }
        }
        if (zoomCtrls.visibility == View.VISIBLE) {
            tempViews.add(zoomCtrls)
        }

        for (v in tempViews) {
            v.visibility = View.GONE
        }
        rootView.postInvalidate()
    }

    private fun notifyZoomChanged(zoom: Int) {
        // Only the hosting activity is told here; a parent fragment hears of zoom changes through
        // defaultCallback.onZoomChanged.
        val act = activity
        if (act is ZoomListener) {
            act.onZoomChanged(zoom)
        }
    }

    /**
     * Passing true only installs the click handler and does not make the button visible; passing
     * false hides it.
     */
    private fun setManageButtonVisible(visible: Boolean) {
        if (visible) {
            manageButton?.setOnClickListener {
                // The dialog is told to hide its manage and clear buttons and reports back to this
                // fragment with request code 123.
                val dlg = MapLayerToggleDialog().apply {
                    arguments = Bundle().apply {
                        putBoolean("show.manage_and_clear.bt", false)
                    }
                    setTargetFragment(this@TileMapPreviewFragment, 123)
                }
                DialogHelper.showDialog(parentFragmentManager, dlg)
            }
        } else {
            manageButton?.visibility = View.GONE
        }
    }

    /**
     * Init the map view (only once) and apply the passed [MapInitConfig].
     */
    fun applyInitConfig(ctx: Context, initConfig: MapInitConfig) {
        // Only the first call initializes the map view; every call then re-applies offline mode,
        // tap zoom, centre, zoom level, animation and button settings. A null file means the data
        // root directory and a null callback means defaultCallback, which is the only place
        // pendingActions is drained.
        if (!initViewDone) {
            val layerFile = initConfig.file ?: AppHelper.getDataRootDir(ctx)
            mapView.init(
                requireActivity(),
                layerFile,
                initConfig.mapLayer,
                initConfig.callback ?: defaultCallback,
                initConfig.lat,
                initConfig.lon,
                initConfig.zoom
            )
            mapView.setDoDraw(initConfig.doDraw)
            initViewDone = true
        }
        mapView.setOffline(initConfig.offline)
        mapView.tapZoomEnabled = initConfig.tapZoomEnabled
        mapView.centerOn(initConfig.lat, initConfig.lon)
        mapView.applyZoomLevel(initConfig.zoom)
        mapView.setShowZoomAnimation(initConfig.showZoomAnimation)
        setManageButtonVisible(initConfig.manageButtonVisible)
        if (!initConfig.zoomControlsVisible) {
            zoomCtrls.visibility = View.GONE
        }
        // Stored last so that onViewReady, onFling and a recreated view read this config.
        this.initConfig = initConfig
    }

    /**
     * Tracks only whether mapView.init has run, separately from initialized, which tracks whether
     * the map reported ready.
     */
    private var initViewDone = false
    
    /**
     * Create a [MapInitConfig] object from the passed activity and use that for [TileMapPreviewFragment].
     *
     * @param activity The calling activity.
     * @return 'true' if creation was successful - 'false' if not.
     */
    fun initFromActivity(activity: Activity): Boolean {
        val appCtx = activity.applicationContext

        // With the default arguments the map starts at latitude 0, longitude 0 and zoom 0; false
        // means no layer could be loaded.
        val initConfig = createInitConfig(activity) ?: return false
        applyInitConfig(appCtx, initConfig)
        return true
    }

    /**
     * Redraw the map.
     */
    fun redrawMap() {
        // The box, track and crosshair actions end with the same release call to redraw.
        mapView.release()
    }

    fun setMapLabel(label: String?) {
        // A null label hides the label view instead of showing empty text.
        this.mapLabel = label
        // the view may not exist yet, onCreateView applies the stored label then
        if (::tvMapLabel.isInitialized) {
            tvMapLabel.text = label ?: ""
            tvMapLabel.visibility = if (label == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Only changes the visibility of an existing button and records the flag; it does not install
     * the click handler, which setManageButtonVisible does.
     */
    fun setMapToggleVisible(visible: Boolean) {
        if (visible == mapToggleVisible) {
            return
        }
        if (visible) {
            if (manageButton?.visibility == View.GONE) {
                manageButton?.visibility = View.VISIBLE
            }
        } else {
            manageButton?.visibility = View.GONE
        }
        mapToggleVisible = visible
    }

    /**
     * Queued, so the zoom waits until the map is ready; unlike queueBboxAction it adds no box
     * overlay.
     */
    fun zoomToBbox(bbox: BoundingBox) {
        addAction(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                // One level below the zoom level that fits the box is applied. For example, a box
                // that fits at level 5 gives level 4.
                mapView.applyZoomLevel(mapView.getZoomLevelForBox(bbox) - 1)
                mapView.setMapCenter(bbox.center())
                mapView.release()
            }
        })
    }

    /**
     * Queues a zoom and recentre on the box and adds or moves the shared box overlay with a
     * transparent fill in its default mode.
     */
    fun zoomToBboxAnimated(bbox: BoundingBox) {
        queueBboxAction(bbox, false, Color.TRANSPARENT, true, true)
    }

    /**
     * zoom and recenter choose whether the view moves; maskMode and maskClr only matter when this
     * action is the one that creates maskOverlay.
     */
    private fun queueBboxAction(bbox: BoundingBox, maskMode: Boolean, maskClr: Int, zoom: Boolean, recenter: Boolean) {
        addAction(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                if (zoom) {
                    mapView.applyZoomLevel(mapView.getZoomLevelForBox(bbox) - 1)
                }
                if (recenter) {
                    mapView.setMapCenter(bbox.center())
                }
                // With no context nothing is added and maskOverlay stays null, so the next box
                // action tries again.
                if (maskOverlay == null) {
                    context?.also {
                        val bboxOverlay = BoundingBoxOverlay(it, bbox)
                        if (maskMode) {
                            bboxOverlay.setMode(BoundingBoxOverlay.DrawMode.MASK)
                            bboxOverlay.setFillColor(maskClr)
                        }
                        mapView.addOverlayAt(bboxOverlay, null)
                        maskOverlay = bboxOverlay
                    }
                } else {
                    maskOverlay?.setBbox(bbox)
                }
                mapView.release()
            }
        })
    }

    /**
     * Shows the box in mask mode without moving or zooming the map.
     */
    fun showMaskBbox(bbox: BoundingBox) {
        queueBboxAction(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    fun showGdFeatures(gdFeatureCollection: GeoDataCollection, zoomToBbox: Boolean = true) {
        // The model is reset at once but the new collection is set only when the action runs; the
        // zoom action is queued after it, so both run in call order.
        val gdo = overlayManager.getOverlay(27) as GDFeaturesOverlay
        gdo.resetModel()
        addAction(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                gdo.model = gdFeatureCollection
            }
        })

        if (zoomToBbox) {
            zoomToBbox(gdFeatureCollection.getBoundingBox())
        }
    }

    /**
     * Each call adds a new crosshair overlay, so earlier crosshairs stay on the map; without an
     * activity the action does nothing.
     */
    fun centerAndZoom(lat: Double, lon: Double, zoom: Int = 12) {
        addAction(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                val act = activity ?: return
                val crosshairOverlay = CrosshairOverlay2(act).apply {
                    setLocation(lat, lon)
                }
                mapView.applyZoomLevel(zoom)
                mapView.centerOn(lat, lon)
                mapView.addOverlayAt(crosshairOverlay, null)
                mapView.release()
            }
        })
    }

    fun showRoute(bbox: BoundingBox, routePoints: ArrayList<GeoPoint>) {
        // requireActivity throws when the fragment is not attached.
        addAction(RouteTrackAction(requireActivity(), bbox, routePoints))
    }

    /**
     * Route points are read only when zoomToBbox is true; without them, or when the route has no
     * points, RouteAction draws the route by id and leaves the view where it is.
     */
    fun showRouteById(routeId: Long, zoomToBbox: Boolean) {
        val appCtx = activity?.applicationContext ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val pair = withContext(Dispatchers.IO) {
                var track: ArrayList<GeoPoint>? = null
                var bbox: BoundingBox? = null

                if (zoomToBbox) {
                    RouteDatabase.getInstance(appCtx).getRoutePoints(routeId)?.also { geoPoints ->
                        track = geoPoints
                        bbox = BoundingBox.fromPointList(geoPoints)
                    }
                }
                Pair(track, bbox)
            }

            val act = activity
            // The activity may have gone while the database was read, so the result is dropped
            // then.
            if (act == null || !DeviceUtils.isActivityUsable(act)) {
                return@launch
            }

            // Only when both the points and their box exist is the route drawn as a track and
            // zoomed to.
            val trackAction: MapAction = pair.first?.let { track ->
                pair.second?.let { bbox ->
                    return@let RouteTrackAction(act, bbox, track)
                }
            } ?: RouteAction(act, routeId)

            addAction(trackAction)
        }
    }

    /**
     * Fast-draw data is loaded only when zoomToBbox is true and trackId is not -1: a missing entry
     * is created and loaded again, and its box then replaces the track's own. maxPoints is passed
     * to the loader unchanged.
     */
    fun showTrack(track: Track2, zoomToBbox: Boolean, trackId: Long = -1L,
                  maxPoints: Int = -1, isReadyCallback: () -> Unit = {}) {

        val appCtx = activity?.applicationContext ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                var bbox: BoundingBox? = null
                var t2: FastDrawTrack? = null

                if (zoomToBbox) {
                    bbox = track.getBbox()
                    if (trackId != -1L) {
                        val db = TrackDatabase.getInstance(appCtx)
                        t2 = db.loadFastDrawTrack(trackId, maxPoints)
                        if (t2 == null && db.createFastDrawData(trackId)) {
                            t2 = db.loadFastDrawTrack(trackId, maxPoints)
                        }
                        if (t2 != null) {
                            bbox = t2.getBbox()
                        }
                    }
                }

                Pair(bbox, t2)
            }

            val act = activity
            if (act == null || !DeviceUtils.isActivityUsable(act)) {
                return@launch
            }

            val trackCtx = act.applicationContext
            val mapAction = object : MapAction {
                override fun applyTo(mapView: ScreenTileMapView2) {
                    // Drawing stays off while the zoom, centre and overlay change and is turned on
                    // once all are done.
                    mapView.setDoDraw(false)

                    val bbox = result.first
                    if (bbox != null) {
                        mapView.applyZoomLevel(mapView.getZoomLevelForBox(bbox) - 1)
                        mapView.setMapCenter(bbox.center())
                    }

                    // Tracks already on overlay 3 are cleared first, so it shows only this track.
                    val trackOverlay = overlayManager.getOverlay(3) as TrackOverlay
                    trackOverlay.clearTracks()
                    trackOverlay.addTrack(track, ContextCompat.getColor(trackCtx, ColorRes.track), result.second)

                    mapView.setDoDraw(true)
                }
            }

            addAction(mapAction)
            // release runs right after queueing, and isReadyCallback is called then too, even if
            // the action is still waiting for the map to be ready.
            mapView.release()
            isReadyCallback.invoke()
        }
    }

    fun showWaypoint(waypoint: NamedLocation) {
        val ctx = context ?: return

        // The overlay is added to the map at once, which needs mapView, while its content is
        // replaced only by the queued action.
        if (waypointOverlay == null) {
            val res = ctx.resources
            waypointOverlay = WaypointLabelOverlay(ctx, res.getDimension(DimenRes.labelTextSize)).also {
                mapView.addOverlayAt(it, null)
            }
        }
        addAction(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                waypointOverlay?.also {
                    // Clearing first keeps a single waypoint on the overlay.
                    it.clear()
                    it.addWaypoint(waypoint)
                }
            }
        })
    }

    /**
     * The id is ignored here and in the other MapViewManager getters, since the fragment has one
     * map view.
     */
    override fun getMapView(mapViewId: Int): ScreenTileMapView2 {
        return mapView
    }

    override fun getBaseLayerId(mapViewId: Int): Long {
        // Returns -1 when no tiled layer is set.
        return mapView.tiledMapLayer?.layerId ?: -1L
    }

    override fun getOverlayManager(mapViewId: Int): OverlayManager {
        return overlayManager
    }

    /**
     * Show all available overlay views (if any).
     */
    fun showOverlayViews() {
        for (v in tempViews) {
            v.visibility = View.VISIBLE
        }
        rootView.postInvalidate()
    }

    /**
     * Draws a stored route through a new RouteOverlay using the route colour and width from
     * preferences; it does not zoom or move the map.
     */
    private class RouteAction(
        private val act: Activity,
        private val routeId: Long,
    ) : MapAction {

        override fun applyTo(mapView: ScreenTileMapView2) {
            val appCtx = act.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
            val prefsHelper = PrefsHelper.getInstance(appCtx)
            val clr = prefsHelper.getIntPreference(prefs, "pref_route_style_color")
            val width = PrefsHelper.getRouteLineWidth(appCtx, prefs)

            val routeOverlay = RouteOverlay(act, clr, width)
            routeOverlay.loadRouteTracks(longArrayOf(routeId))
            mapView.addOverlayAt(routeOverlay, null)
            mapView.invalidate()
        }
    }

    /**
     * Zooms to the box, then draws the points as one segment of a new Track2 on a new TrackOverlay
     * with start and end icons, using the track colour and width from preferences.
     */
    private class RouteTrackAction(
        private val act: Activity,
        private val bbox: BoundingBox,
        private val routePoints: ArrayList<GeoPoint>
    ) : MapAction {

        override fun applyTo(mapView: ScreenTileMapView2) {
            mapView.applyZoomLevel(mapView.getZoomLevelForBox(bbox) - 1)
            mapView.setMapCenter(bbox.center())

            val appCtx = act.applicationContext

            val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
            val clr = prefs.getInt("pref_track_style_color", ContextCompat.getColor(appCtx,
                ColorIds.trackDefault))
            val width = PrefsHelper.getTrackLineWidth(appCtx, prefs)

            val trackOverlay = TrackOverlay(act, IconFactory.WaypointType.TrackStart,
                IconFactory.WaypointType.TrackEnd, clr, width)

            val track = Track2()
            val trackSegment = Track2.TrackSegment()

            for (point in routePoints) {
                trackSegment.addPoint(TrackPoint(point.latitude, point.longitude))
            }

            track.addSegment(trackSegment)
            trackOverlay.addTrack(track, clr)
            mapView.addOverlayAt(trackOverlay, null)
            mapView.invalidate()
        }
    }

    /**
     * With no layer both limits are 0; at zoom 5 that disables zoom in (5 < 0 is false) and
     * enables zoom out (5 > 0).
     */
    private fun updateZoomControls(zoom: Int) {
        val layer = mapView.tiledMapLayer
        zoomCtrls.run {
            setIsZoomInEnabled(zoom < (layer?.maxZoomLevel ?: 0))
            setIsZoomOutEnabled(zoom > (layer?.minZoomLevel ?: 0))
            setZoomLevel(zoom)
        }
    }

    /**
     * Tiled overlays are not supported here, so this always reports false.
     */
    override fun setTiledOverlay(layerInfo: LayerDatabase.LayerInfo, mapViewID: Int): Boolean {
        return false
    }

    override fun setBaseLayer(layerInfo: LayerDatabase.LayerInfo, mapViewID: Int): Boolean {
        // Returns true even when there is no context or the layer cannot be loaded, and in both
        // cases nothing changes.
        val ctx = context ?: return true

        val dbHelper = LayerDatabase.getInstance(ctx)
        dbHelper.loadLayer(ctx, layerInfo.id)?.also { layer ->
            mapView.setTiledMapLayer(layer)
            // 250 ms after the layer is set, the view is paused and invalidated.
            mapView.postDelayed({
                mapView.pause()
                mapView.invalidate()
            }, 250L)
        }
        return true
    }

    override fun onItemsAdded(type: MapUpdateListener.ItemType, ids: LongArray) {
        when (type) {
            MapUpdateListener.ItemType.WAYPOINT -> {
                // Only a single added waypoint is refreshed; batches are ignored.
                if (waypointOverlay != null && ids.size == 1) {
                    waypointManager.findWaypoint(ids.first())?.also { wp ->
                        waypointOverlay?.updateWaypoint(wp)
                        mapView.release()
                    }
                }
            }

            else -> {
                //ignore
            }
        }
    }

    override fun onItemsRemoved(type: MapUpdateListener.ItemType, ids: LongArray) {
    }

    override fun removeView(mapViewId: Int) {
    }

    override fun selectView(mapViewId: Int) {
    }

    /**
     * Map callback used when neither the config nor mapView.init supplies another one.
     */
    private val defaultCallback = object: TileMapViewCallback {

        // Waypoint focused by the last handled touch down; touching it again clears the focus.
        private var focusedWaypoint: NamedLocation? = null
        // Id of the feature touched last, -1 before any feature was hit.
        private var selectedGeoId = -1L

        override fun onScale(zoomFactor: Float) {
            //not needed here
        }

        // The stored config's centre and zoom are re-applied before the queued actions run.
        override fun onViewReady() {
            initConfig?.also {
                mapView.centerOn(it.lat, it.lon)
                mapView.applyZoomLevel(it.zoom)
            }

            // Actions queued before the map was ready run here, in the order they were added. Each
            // one is removed before it runs, so none of them runs twice, and actions added while
            // replaying are run as well. initialized is set once the queue is empty, so actions
            // added by the listeners below are applied directly.
            while (pendingActions.isNotEmpty()) {
                pendingActions.removeAt(0).applyTo(mapView)
            }
            initialized = true

            // An activity implementing TileMapViewCallback takes precedence, and then the callback
            // field is not called.
            when (val act = activity) {
                is TileMapViewCallback -> {
                    act.onViewReady()
                }

                else -> {
                    callback?.onViewReady()
                }
            }

        }

        override fun onZoomChanged(zoom: Int) {
            updateZoomControls(zoom)

            when (val parent = parentFragment) {
                is ZoomListener -> {
                    parent.onZoomChanged(zoom)
                }
            }
        }

        override fun onTouchAt(dX: Float, dY: Float): Boolean {
            return false
        }

        override fun onRotate(bearing: Float) {
        }

        override fun onMapTouchEvent(event: MotionEvent) {
            // Runs on every touch event, so the label follows the centre while the map is dragged.
            if (centerCoordsEnabled) {
                mapView.resolveMapCenter(centerPoint)
                tvCenterCoords.text = coordStringProvider.formatObject(centerPoint, " ")
            }
        }

        // Checked in order: a touch handled by waypoint overlay 2 returns true, then an active
        // overlay 27 decides the result. Otherwise the result is the opposite of touchBlocked, and
        // true when no config is stored.
        override fun onFling(event: MotionEvent): Boolean {
            val action = event.action and MotionEvent.ACTION_MASK

            // waypoint overlay
            if (overlayManager.isOverlayActive(2)) {
                val wpOverlay = overlayManager.getOverlay(2) as WaypointLabelOverlay
                if (wpOverlay.handleTouch(event)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        wpOverlay.getFocusWaypoint()?.also {
                            // Touching the focused waypoint again clears its focus; touching
                            // another one moves the focus there.
                            if (it == focusedWaypoint) {
                                wpOverlay.clearFocus()
                                focusedWaypoint = null
                            } else {
                                focusedWaypoint = it
                            }
                            mapView.invalidate()
                        }
                    }
                    return true
                }
            }

            // GD features overlay
            if (overlayManager.isOverlayActive(27)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    val gd = overlayManager.getOverlay(27) as GDFeaturesOverlay
                    val feat = gd.hitTest(event.x, event.y)
                    if (feat != null) {
                        // Touching the selected feature again clears the selection instead of
                        // selecting it anew.
                        if (feat.id == selectedGeoId) {
                            gd.clearSelection()
                        } else {
                            gd.selectById(feat.id)
                        }
                        selectedGeoId = feat.id
                        mapView.invalidate()
                        featureCallback?.invoke(feat)
                        return true
                    }
                    // A touch down that hits no feature clears the selection and reports null; the
                    // overlay then returns false in every case.
                    gd.clearSelection()
                    mapView.invalidate()
                    featureCallback?.invoke(null)
                }
                return false
            }

            return !(initConfig?.touchBlocked ?: false)
        }

        override fun onTileUpdate(newProjection: TileProjection) {
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // Without a tap listener the tap is not consumed.
            return tapListener?.onSingleTapConfirmed(event) ?: false
        }
    }

    /**
     * A deferred change to the map, applied through addAction either at once or when the map
     * becomes ready.
     */
    interface MapAction {
        fun applyTo(mapView: ScreenTileMapView2)
    }

    /**
     * lat, lon and zoom are used both for mapView.init and for re-centring in onViewReady;
     * offline, touchBlocked and tapZoomEnabled default to false.
     */
    class MapInitConfig(val mapLayer: TiledMapLayer, var lat: Double, var lon: Double, var zoom: Int, val offline: Boolean = false, var touchBlocked: Boolean = false, var tapZoomEnabled: Boolean = false) {
        /**
         * A null file makes applyInitConfig use the data root directory.
         */
        var file: File? = null
        var doDraw: Boolean = true
        var showZoomAnimation = false
        var manageButtonVisible: Boolean = true
        var zoomControlsVisible: Boolean = true
        /**
         * Replaces defaultCallback in mapView.init when set.
         */
        var callback: TileMapViewCallback? = null
    }

    companion object
}
