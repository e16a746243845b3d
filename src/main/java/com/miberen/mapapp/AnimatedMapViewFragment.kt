/*
 * Shows a tile map inside a fragment, opening at a start position or waypoint given in the
 * arguments and playing a zoom animation from zoomStart to zoomEnd once onViewReady is called.
 * onCreate reads the arguments and registers the fragment with the waypoint store. onCreateView
 * inflates the layout, picks the layer (the argument, else the saved preference), starts the map
 * view and adds the route, track and waypoint overlays. Requests that need a ready map go through
 * runWhenMapReady, which holds at most one pending action until onViewReady. The store listener is
 * removed in onDestroy, and the map view is destroyed in onDestroyView.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.bulkdownload.WaypointStore
import app.geo.GeoMath
import app.geo.Logger
import app.overlay.BoundingBoxOverlay
import app.overlay.WaypointLabelOverlay
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo2.BoundingBox
import geo2.GeoPoint
import geo2.NamedLocation
import projection.TileProjection
import res.DimenRes
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Preview for tile-based maps. Mainly used to provide a convenient way to
 * show maps.
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, MapUpdateListener {

    /**
     * Set in onCreateView, so reading it before the view has been created throws; it is destroyed
     * in onDestroyView.
     */
    lateinit var mapView: ScreenTileMapSurfaceView

    private lateinit var favButton: FloatingActionButton
    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView
    private lateinit var waypointManager: WaypointStore

    /**
     * Start point of the map; a start waypoint argument replaces any startPos argument.
     */
    private var startPos: GeoPoint? = null
    private var startWp: NamedLocation? = null
    /**
     * Zoom range of the opening animation; onViewReady clamps each value into the layer's range
     * before animating.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    private val cache = HashMap<Any, Any>()
    private var idCounter = 1L

    /**
     * -1 means no layer was passed; onCreateView then falls back to the saved map.layer.id
     * preference.
     */
    private var layerId: Long = -1L

    private val visitedBoxes = ArrayList<GeoPoint>()

    private var wpMapIconId: Int = -1

    /**
     * Called for clicks on the fragment's root view; when it is null, such clicks are ignored.
     */
    var rootClickListener: View.OnClickListener? = null

    /**
     * Kept so that a label set before the view exists can be shown by onCreateView.
     */
    private var mapLabel: CharSequence? = null
    /**
     * Becomes true at the end of onViewReady; until then runWhenMapReady defers actions and
     * setMapLabel only stores the label.
     */
    private var mapReady = false
    /**
     * Holds a single deferred action; a second request made before the map is ready replaces the
     * first.
     */
    private var pendingMapAction: MapAction? = null

    private lateinit var routeOverlay: RouteOverlay
    lateinit var routeDebugOverlay: TrackOverlay

    private lateinit var waypointOverlay: WaypointLabelOverlay

    /**
     * Created by the first applyMapBounds call; later calls only move it to the new box, so the
     * mask mode and colour of the first call stay.
     */
    private var bboxOverlay: BoundingBoxOverlay? = null

    /**
     * Runs the action on mapView at once when the map is ready, otherwise parks it for
     * onViewReady.
     */
    private fun runWhenMapReady(action: MapAction) {
        if (mapReady) {
            action.applyTo(mapView)
        } else {
            pendingMapAction = action
        }
    }

    /**
     * The hosting activity must implement this interface to get a callback notification when the
     * FAVs Button is clicked.
     */
    interface FavClickListener {
        fun onFavClick()
    }

    /**
     * Notifies the hosting activity about a click on the fav button.
     */
    private fun handleFavClick(v: View) {
        (activity as? FavClickListener)?.onFavClick()
    }

    private fun handleRootClick(v: View) {
        rootClickListener?.onClick(v)
    }

    /**
     * A null, empty or whitespace-only label hides the whole label container instead of showing an
     * empty box.
     */
    private fun showMapLabel(s: CharSequence?) {
        if (s.isNullOrBlank()) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelViewGroup.visibility = View.VISIBLE
            mapLabelTextView.text = s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keys missing from the arguments leave the field defaults in place.
        arguments?.let { b ->
            if (b.containsKey("layerId")) {
                layerId = b.getLong("layerId")
            }
            if (b.containsKey("zoomStart")) {
                zoomStart = b.getDouble("zoomStart")
            }
            if (b.containsKey("zoomEnd")) {
                zoomEnd = b.getDouble("zoomEnd")
            }
            if (b.containsKey("wpMapIconId")) {
                wpMapIconId = b.getInt("wpMapIconId")
            }
            if (b.containsKey("startPos")) {
                startPos = b.getParcelable("startPos")
            }
            // Read after startPos, so a non-null start waypoint overrides a startPos argument and
            // also becomes startWp for the waypoint overlay.
            if (b.containsKey("startWp")) {
                val wp: NamedLocation? = b.getParcelable("startWp")
                if (wp != null) {
                    startPos = wp.point
                    startWp = wp
                }
            }
        }

        // Registered here and removed in onDestroy, so waypoint removals reach onItemsRemoved over
        // the whole fragment lifetime.
        waypointManager = WaypointStore.getOrCompute(requireContext())
        waypointManager.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(LayoutIds.fragmentAnimatedMapView, container, false)

        mapView = rootView.findViewById(ResourceIds.mapView)
        favButton = rootView.findViewById(ResourceIds.favButton)
        mapLabelViewGroup = rootView.findViewById(ResourceIds.mapLabelContainer)
        mapLabelTextView = rootView.findViewById(ResourceIds.mapLabel)

        // Shows a label that setMapLabel stored before the views existed.
        mapLabel?.apply {
            if (this.isNotBlank()) {
                showMapLabel(this)
            }
        }

        val ctx = requireContext()

        if (layerId == -1L) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            layerId = prefs.getLong("map.layer.id", -1L)
        }

        val dataRootDir = AppHelper.getDataRootDir(ctx)
        val ldb = LayerDatabase.getOrCompute(ctx)
        // loadLayer may return null, and the non-null assertion below then throws, so a loadable
        // layer id must be known by this point.
        val layer = ldb.loadLayer(ctx, layerId)

        // Start point precedence: the point of startWp, then startPos, then 0,0.
        val startAt = startWp?.point ?: startPos ?: GeoPoint(0.0, 0.0)
        mapView.initAt(ctx, dataRootDir, layer!!, this, startAt, 0)

        // The overlays are created here, so zoomToRoute, zoomToSegment, onItemsRemoved and
        // onViewReady must not run before onCreateView.
        routeOverlay = RouteOverlay.create(ctx)
        mapView.addOverlay(routeOverlay)

        routeDebugOverlay = TrackOverlay(ctx)
        mapView.addOverlay(routeDebugOverlay)

        waypointOverlay = WaypointLabelOverlay(ctx, ctx.resources.getDimension(DimenRes.waypointLabelSize))
        mapView.addOverlay(waypointOverlay)

        // Optional arguments: fav_bt_show toggles the fav button, fav_bt_res_id sets its icon, and
        // rcradius sets the map view's corner radius.
        arguments?.let { b ->
            if (b.containsKey("fav_bt_show")) {
                val show = b.getBoolean("fav_bt_show")
                favButton.visibility = if (show) View.VISIBLE else View.GONE
            }

            if (b.containsKey("fav_bt_res_id")) {
                favButton.setImageResource(b.getInt("fav_bt_res_id"))
            }

            if (b.containsKey("rcradius")) {
                mapView.roundedCornersRadius = b.getFloat("rcradius", 0.0f)
            }
        }

        favButton.setOnClickListener { view -> handleFavClick(view) }
        rootView.setOnClickListener { view -> handleRootClick(view) }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addListener call in onCreate.
        waypointManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.destroy()
    }

    /**
     * Zoom to the route with the id 'tid'.
     *
     * @param tid the route id.
     */
    fun zoomToRoute(tid: Long) {
        // Does nothing when loadRouteTracks returns null. For example, if findZoom gives 10, zoom
        // becomes 11 and is raised to 12, so the animation runs from 11 to 12; if findZoom gives
        // 14, zoom is 15 and the animation runs from 14 to 15. The center slides from the box's
        // north-west corner to its center, and both animations take 1500 ms.
        routeOverlay.loadRouteTracks(longArrayOf(tid))?.let { box ->
            val coll = OverlayList()
            val zoom = (GeoMath.findZoom(box, 320, 320) + 1).coerceAtLeast(12)
            coll.items.add(ZoomAnimation(1500L, (zoom - 1).toDouble(), zoom.toDouble()))
            val west = box.fillNorthWest(GeoPoint())
            val center = box.center()
            coll.items.add(MapCenterAnimation(1500L, west, center))
            mapView.startMapAnimation(coll)
        }
    }

    fun setZoomLevel(zoom: Int, scale: Float, anim: Boolean = false) {
        // Returns without change when there is no layer or the zoom lies outside the layer's min
        // and max levels; the base scale is set before the level is applied.
        val layer = mapView.tiledMapLayer ?: return
        if (zoom < layer.minZoomLevel || zoom > layer.maxZoomLevel) {
            return
        }
        mapView.setBaseScale(scale)
        mapView.applyZoomLevel(zoom)
    }

    fun zoomToSegment(segment: ArrayList<GeoPoint>) {
        // The zoom animation is added only when the fitted level, which is at least 11, differs
        // from the current one; the center always animates from the current map center to the
        // segment's center.
        val bbox = BoundingBox.fromPointList(segment)
        val center = bbox.center()
        val coll = OverlayList()
        val zoom = GeoMath.findZoom(bbox, 320, 320).coerceAtLeast(11)
        if (zoom != mapView.zoomLevel) {
            coll.items.add(ZoomAnimation(1500L, mapView.zoomLevel.toDouble(), zoom.toDouble()))
        }

        val start = GeoPoint()
        mapView.resolveMapCenter(start)
        coll.items.add(MapCenterAnimation(1500L, start, center))

        mapView.startMapAnimation(coll)

        // The segment is also drawn on the debug track overlay.
        routeDebugOverlay.setSegmentPoints(segment)
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    override fun onItemsAdded(type: MapUpdateListener.ItemType, ids: LongArray) {

    }

    override fun onItemsRemoved(type: MapUpdateListener.ItemType, ids: LongArray) {
        // Only waypoint removals are handled, and only the first id; if the store still finds that
        // waypoint, its overlay entry is refreshed.
        if (type == MapUpdateListener.ItemType.WAYPOINT && ids.isNotEmpty()) {
            waypointManager.findWaypoint(ids.first())?.let { wp ->
                waypointOverlay.updateWaypoint(wp)
            }
        }
    }

    override fun onTouchAt(x: Float, y: Float): Boolean = false

    fun onScaleChanged(factor: Float) {

    }

    override fun onViewReady() {
        // A deferred action runs first, even when no start position was given.
        pendingMapAction?.applyTo(mapView)

        // Without a start position there is no opening animation; the map just becomes ready.
        if (startPos == null) {
            mapReady = true
            return
        }

        startWp?.let {
            waypointOverlay.addWaypoint(it)
            visitedBoxes.add(it.point)
        }

        val coll = OverlayList()
        val layer = mapView.tiledMapLayer

        // With no layer, the zoom values are used as given.
        if (layer != null) {
            val minZoom = layer.minZoomLevel
            val maxZoom = layer.maxZoomLevel
            // keep the fractional part, clamp the integer zoom level into the layer's range
            if (zoomStart < minZoom || zoomStart > maxZoom) {
                // Example: zoomStart 20.5 on a layer with levels 0 to 18 gives diff 20 and
                // restDiff 0.5, clamped to 18 + 0.5 = 18.5; zoomStart -1.25 with a minimum of 2
                // gives floor -2 and rest 0.75, so the result is 2.75.
                val diff = floor(zoomStart).toInt()
                val restDiff = zoomStart - diff
                zoomStart = max(minZoom, min(maxZoom, diff)) + restDiff
                Logger.logInfo("zoomStart: $zoomStart")
            }
            if (zoomEnd < minZoom || zoomEnd > maxZoom) {
                val diff = floor(zoomEnd).toInt()
                val restDiff = zoomEnd - diff
                zoomEnd = max(minZoom, min(maxZoom, diff)) + restDiff
                Logger.logInfo("zoomEnd: $zoomEnd")
            }
        }

        coll.items.add(ZoomAnimation(1500L, zoomStart, zoomEnd))
        mapView.startMapAnimation(coll)

        // Set last, so runWhenMapReady keeps deferring until the opening animation has been
        // started.
        mapReady = true
    }

    fun onMapScrolled(mapScrollX: Int) {

    }

    override fun onScale(factor: Float) {

    }

    override fun onTileUpdate(newProjection: TileProjection) {

    }

    fun onLongPress(event: MotionEvent) {

    }

    fun onDoubleTap(e: MotionEvent): Boolean = false

    override fun onZoomChanged(newZoom: Int) {}

    override fun onRotate(rotateBy: Float) {}

    override fun onMapTouchEvent(msEvent: MotionEvent) {}

    override fun onFling(e: MotionEvent): Boolean = false

    /**
     * When the map is not ready yet, the label is only stored; onCreateView shows a stored label
     * when it builds the views.
     */
    fun setMapLabel(label: CharSequence?) {
        mapLabel = label
        if (mapReady) {
            showMapLabel(mapLabel)
        }
    }

    /**
     * The work is wrapped in a MapAction, so it runs now or when onViewReady is called. zoomOut
     * applies one level below the level that fits the box, and the activity must be attached when
     * the action runs.
     */
    private fun applyMapBounds(
        bbox: BoundingBox,
        showMask: Boolean,
        maskColor: Int,
        zoomOut: Boolean,
        centerOnBbox: Boolean,
    ) {
        runWhenMapReady(object : MapAction {
            override fun applyTo(mapView: TiledMapView) {
                if (zoomOut) {
                    val zoom: Int = mapView.getZoomLevelForBox(bbox) - 1
                    mapView.applyZoomLevel(zoom)
                }

                if (centerOnBbox) {
                    mapView.setMapCenter(bbox.center())
                }

                if (this@AnimatedMapViewFragment.bboxOverlay == null) {
                    val bboxOverlay = BoundingBoxOverlay(activity!!, bbox)
                    if (showMask) {
                        bboxOverlay.setMode(BoundingBoxOverlay.DrawMode.MASK)
                        bboxOverlay.setFillColor(maskColor)
                    }
                    mapView.addOverlay(bboxOverlay)
                    this@AnimatedMapViewFragment.bboxOverlay = bboxOverlay
                } else {
                    this@AnimatedMapViewFragment.bboxOverlay?.setBbox(bbox)
                }
                mapView.release()
            }
        })
    }

    fun showBboxMask(bbox: BoundingBox) {
        // Draws a mask with a translucent black fill and keeps the current zoom and center.
        applyMapBounds(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    /** An action on the map view, run once the map is ready. */
    interface MapAction {
        fun applyTo(mapView: TiledMapView)
    }

    companion object
}
