/*
 * Creates, tracks and tears down the map overlays shown on a TiledMapView, each identified by an
 * integer type id. createOverlay and getOverlay build an overlay for a type when it is first
 * needed, add it to the map view and cache it in a field, or in the SpotViewModel for types 27 and
 * 31. removeOverlay detaches the overlay, releases it where needed and clears the cache.
 * Tracking-service flags, location fixes, navigation state and store change events arrive through
 * handleServiceUpdate, onLocationUpdate, onNavigationUpdate and the MapUpdateListener callbacks,
 * and are passed to whichever overlays exist. Preference changes restyle existing overlays,
 * saveOverlays and restoreOverlays persist active types through a Bundle, and dispose unregisters
 * the listeners added along the way.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import common.CommonDimens
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.overlay.BoundingBoxOverlay
import app.overlay.CoordinatesOverlay
import app.overlay.CrosshairOverlay
import app.overlay.DistanceOverlay
import app.overlay.LabelImageOverlay
import app.overlay.LocationOverlay
import app.overlay.LocationOverlay2
import app.overlay.MapOverlay2
import app.overlay.NodesOverlay
import app.overlay.ScaleBarOverlay
import app.overlay.SearchResultsOverlay
import app.overlay.SelectionBoxOverlay
import app.overlay.GeoObjectOverlay
import app.overlay.TrackOverlay
import app.overlay.TrackedDevicesOverlay
import app.overlay.WaypointLabelOverlay
import app.overlay.WaypointOverlay
import app.overlay.WaypointOverlay2
import com.miberen.mapapp.IconFactory.WaypointType
import geo2.GeoPoint
import geo2.Orientation
import app.navigation.NavigationState
import res.ColorRes
import res.DimenRes
import res.ResStrings
import app.route.RouteOverlay as RouteDirectionOverlay
import app.route.NavigableRouteOverlay as RouteNavigationOverlay
import app.geo.BitMaskUtils
import app.geo.Logger as ErrorLogger

/**
 * Handles all overlays
 *
 */
class OverlayManager(ctx: Context, private val mapView: TiledMapView, private val spotViewModel: SpotViewModel? = null)
    : MapUpdateListener, SharedPreferences.OnSharedPreferenceChangeListener {

    // crosshair overlay (type 1)
    private var crosshairOverlay: CrosshairOverlay? = null

    // waypoints overlay (type 2)
    private var waypointOverlay: WaypointLabelOverlay? = null

    // Tracks overlay (type 3)
    private var trackOverlay: TrackOverlay? = null

    // Live tracks overlay (type 5)
    private var liveTrackOverlay: LiveTrackOverlayBase? = null

    // Location (type 6)
    private var locationOverlay: LocationOverlay? = null

    // distance to stop overlay (type 7)
    private var gotoOverlay: DistanceOverlay? = null

    // route line overlay (type 9)
    private var routeLineOverlay: RouteEditOverlay? = null

    // route overlay (type 10)
    private var routeOverlay: RouteOverlay? = null

    // the scale overlay (type 11)
    private var scaleOverlay: ScaleBarOverlay? = null

    // the grid overlay (type 12)
    private var gridOverlay: GridOverlay? = null

    // bounding box overlay (type 14)
    private var boundingBoxOverlay: BoundingBoxOverlay? = null

    // selection box overlay (type 15)
    private var bboxOverlay: SelectionBoxOverlay? = null

    // location label overlay (type 24)
    private var labelOverlay: LocationOverlay2? = null

    // the scale label overlay (type 25)
    private var scaleLabelOverlay: WaypointOverlay? = null

    // measure overlay (type 26)
    private var measureOverlay: MeasureOverlay? = null

    // overlay for search results (type 28)
    private var poiOverlay: SearchResultsOverlay? = null

    // route navigation overlay (type 29)
    private var navigationOverlay: RouteNavigationOverlay? = null

    // direction overlay (type 30)
    private var directionOverlay: RouteDirectionOverlay? = null

    // the labeled image overlay, aka 'surface image overlay' (type 101)
    private var surfaceImageOverlay: LabelImageOverlay? = null

    // cities overlay (type 102)
    private var citiesOverlay: CitiesOverlay? = null

    // to show the current center as Coordinates (type 103)
    private var coordinatesOverlay: CoordinatesOverlay? = null

    // type 104
    private var northArrowOverlay: WaypointOverlay2? = null

    // overlay to show tracked devices (type 105)
    private var trackedDevicesOverlay: TrackedDevicesOverlay? = null

    /**
     * Keeps the overlay types.
     */
    companion object OverlayTypeRegistry {

        // internal overlay types: crosshair, scale and route line
        private val excludedTypeIds = listOf(1, 11, 9)

        /**
         * Maps an overlay's exact runtime class to its type id. The when compares Class objects by
         * equality, so a subclass of a listed class gets -1, and both live track classes share 5.
         * Classes with no entry, such as MeasureOverlay and NodesOverlay, also give -1.
         * saveOverlays skips them, isUserOverlay counts them as user overlays, and removeOverlay
         * ignores them.
         */
        private fun lookupTypeId(cls: Class<*>): Int {
            return when (cls) {
                CrosshairOverlay::class.java -> 1
                WaypointLabelOverlay::class.java -> 2
                TrackOverlay::class.java -> 3
                SimpleLiveTrackOverlay::class.java, LiveTrackOverlay::class.java -> 5
                LocationOverlay::class.java -> 6
                DistanceOverlay::class.java -> 7
                RouteEditOverlay::class.java -> 9
                RouteOverlay::class.java -> 10
                RouteNavigationOverlay::class.java -> 29
                RouteDirectionOverlay::class.java -> 30
                ScaleBarOverlay::class.java -> 11
                GridOverlay::class.java -> 12
                LabelImageOverlay::class.java -> 101
                CitiesOverlay::class.java -> 102
                CoordinatesOverlay::class.java -> 103
                LocationOverlay2::class.java -> 24
                WaypointOverlay::class.java -> 25
                SelectionBoxOverlay::class.java -> 15
                BoundingBoxOverlay::class.java -> 14
                GeoObjectOverlay::class.java -> 27
                SearchResultsOverlay::class.java -> 28
                WaypointOverlay2::class.java -> 104
                TrackedDevicesOverlay::class.java -> 105
                else -> -1
            }
        }

        /**
         * Cycles through four color resources by index. Example: index 5 gives 5 % 4 = 1, so red,
         * and index 8 gives 0, so primary. A negative index yields a negative remainder in Kotlin
         * and falls to the else branch, primary.
         */
        fun getTrackColor(ctx: Context, index: Int): Int {
            val resId = when (index % 4) {
                0 -> R.color.primary
                1 -> R.color.red
                2 -> R.color.lime
                3 -> R.color.teal
                else -> R.color.primary
            }
            return ContextCompat.getColor(ctx, resId)
        }

        /**
         * Works like getTrackColor, except that slot 0 takes the user's track color preference,
         * falling back to primary. Example: index 4 gives slot 0 and reads
         * "pref_track_style_color", while index 6 gives slot 2 and resolves to lime. Through
         * restoreOverlays, the first track of each group of four follows the preference.
         */
        fun getTrackColorPref(prefs: SharedPreferences, ctx: Context, index: Int): Int {
            val colorSlot = index % 4
            return if (colorSlot == 0) {
                prefs.getInt("pref_track_style_color", ContextCompat.getColor(ctx, R.color.primary))
            } else {
                getTrackColor(ctx, colorSlot)
            }
        }
    }

    /**
     * Overlays and stores created here receive the application context rather than the ctx passed
     * to the constructor.
     */
    private val context: Context = ctx.applicationContext
    /**
     * Declared above the init block, so it is already assigned when init registers this manager as
     * its change listener.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * Guards registerTrackListener so the TrackDatabase listener is added at most once, until
     * dispose resets the flag.
     */
    private var trackListenerRegistered = false

    /**
     * Called when the track overlay is created, so TRACK removal events only start arriving once
     * there is an overlay to update.
     */
    private fun registerTrackListener() {
        if (!trackListenerRegistered) {
            TrackDatabase.getInstance(context).addListener(this)
            trackListenerRegistered = true
        }
    }

    /**
     * Same guard as trackListenerRegistered, but for the WaypointStore listener added when the
     * waypoint overlay is created.
     */
    private var waypointListenerRegistered = false

    private fun registerWaypointListener() {
        if (!waypointListenerRegistered) {
            WaypointStore.getInstance(context).addListener(this)
            waypointListenerRegistered = true
        }
    }

    /**
     * Registration lasts until dispose. onSharedPreferenceChanged only restyles overlays that
     * already exist.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    //##############
    // overlay handling

    /**
     * Live track style changed. Switch the live track overlay to the new style.
     */
    private fun updateLiveTrackStyle() {
        // Nothing to swap if no live track overlay exists; createOverlay later builds one in the
        // current style.
        val overlay = liveTrackOverlay ?: return
        val simpleStyle = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val res = context.resources
        // Swaps only when the class disagrees with the preference: true with a LiveTrackOverlay,
        // or false with a SimpleLiveTrackOverlay. Example: the preference turns true while a
        // LiveTrackOverlay is shown, so that overlay is detached and a SimpleLiveTrackOverlay from
        // createLiveTrackStyle is added in its place. Nothing from the old instance is carried
        // over here. If the class already matches, the call changes nothing.
        val toDelete: MapOverlay2 = overlay
        if (!simpleStyle && overlay is SimpleLiveTrackOverlay
            || simpleStyle && overlay is LiveTrackOverlay) {
            mapView.removeMapOverlayIfPresent(toDelete)
            liveTrackOverlay = createLiveTrackStyle(res)
            mapView.addOverlay(liveTrackOverlay!!)
        }
    }

    /**
     * Only moves the highlight on an existing, visible route overlay. Unlike handleServiceUpdate,
     * it never creates one.
     */
    fun updateRoutePoint(newRoutePoint: GeoPoint) {
        val overlay = routeOverlay
        if (overlay != null && overlay.isVisible()) {
            overlay.setHighlightPoint(newRoutePoint)
        }
    }

    /**
     * Remove the given overlay type.
     *
     * @param overlayID The MapOverlay type you want to remove.
     */
    fun removeOverlay(overlayID: Int) {
        // Each branch detaches the cached overlay from the map view, calls onRelease for the types
        // that need it and clears the field, so the next createOverlay builds a fresh one. A
        // missing overlay or an unknown id changes nothing, and the `?: return` branches leave at
        // once, skipping the final release call. isRemoved records whether the map view actually
        // held the overlay, so mapView.release() runs once and only after a real removal.
        var isRemoved = false
        when (overlayID) {
            1 -> {
                val cho = crosshairOverlay ?: return
                // The crosshair is hidden before it is detached.
                cho.setVisible(false)
                isRemoved = mapView.removeMapOverlayIfPresent(cho)
                crosshairOverlay = null
            }

            2 -> {
                val wplo = waypointOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(wplo)
                wplo.onRelease()
                this.waypointOverlay = null
            }

            3 -> {
                val to = this.trackOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(to)
                to.onRelease()
                this.trackOverlay = null
            }

            5 -> {
                val loo = liveTrackOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(loo)
                loo.onRelease()
                liveTrackOverlay = null
            }

            6 -> {
                val lo0 = locationOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(lo0)
                lo0.onRelease()
                locationOverlay = null
            }

            7 -> {
                val dto = gotoOverlay
                if (dto != null) {
                    isRemoved = mapView.removeMapOverlayIfPresent(dto)
                    gotoOverlay = null
                }
            }

            14 -> {
                val sbo = boundingBoxOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(sbo)
                boundingBoxOverlay = null
            }

            15 -> {
                bboxOverlay?.also { it ->
                    isRemoved = mapView.removeMapOverlayIfPresent(it)
                    bboxOverlay = null
                }
            }

            // Types 9, 29 and 30 do not record the result of the removal, so they never trigger
            // the mapView.release() call at the end.
            9 -> {
                val routeLineOverlay = this.routeLineOverlay ?: return
                mapView.removeMapOverlayIfPresent(routeLineOverlay)
                routeLineOverlay.onRelease()
                this.routeLineOverlay = null
            }

            10 -> {
                val ro = routeOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(ro)
                routeOverlay = null
            }

            11 -> {
                scaleOverlay?.also { it ->
                    isRemoved = mapView.removeMapOverlayIfPresent(it)
                    scaleOverlay = null
                }
            }

            12 -> {
                val gridOverlay = this.gridOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(gridOverlay)
                this.gridOverlay = null
            }

            24 -> {
                val lo0 = labelOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(lo0)
                labelOverlay = null
            }

            25 -> {
                scaleLabelOverlay?.also { it ->
                    isRemoved = mapView.removeMapOverlayIfPresent(it)
                    scaleLabelOverlay = null
                }
            }

            26 -> {
                val mo = this.measureOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(mo)
                mo.onRelease()
                measureOverlay = null
            }

            27 -> {
                // The spot overlays are held by the view model. The `return` inside this inline
                // also-block leaves removeOverlay itself when none is set. Clearing the view model
                // field lets createOverlay(27) build a new overlay.
                spotViewModel?.also { it ->
                    val overlay = it.geoObjectOverlay ?: return
                    isRemoved = mapView.removeMapOverlayIfPresent(overlay)
                    it.geoObjectOverlay = null
                }
            }

            28 -> {
                poiOverlay?.also { it ->
                    isRemoved = mapView.removeMapOverlayIfPresent(it)
                    poiOverlay = null
                }
            }

            29 -> {
                navigationOverlay?.also { it ->
                    mapView.removeMapOverlayIfPresent(it)
                    it.onRelease()
                    navigationOverlay = null
                }
            }

            30 -> {
                directionOverlay?.also { it ->
                    mapView.removeMapOverlayIfPresent(it)
                    it.onRelease()
                    directionOverlay = null
                }
            }

            31 -> {
                spotViewModel?.also { it ->
                    val overlay = it.nodesOverlay ?: return
                    isRemoved = mapView.removeMapOverlayIfPresent(overlay)
                    it.nodesOverlay = null
                }
            }

            101 -> {
                val lio = surfaceImageOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(lio)
                lio.onRelease()
                surfaceImageOverlay = null
            }

            102 -> {
                citiesOverlay?.also { it ->
                    isRemoved = mapView.removeMapOverlayIfPresent(it)
                    citiesOverlay = null
                }
            }

            103 -> {
                coordinatesOverlay?.also { it ->
                    isRemoved = mapView.removeMapOverlayIfPresent(it)
                    coordinatesOverlay = null
                }
            }

            104 -> {
                val nao = northArrowOverlay ?: return
                isRemoved = mapView.removeMapOverlayIfPresent(nao)
                this.northArrowOverlay = null
            }

            // Unlike the other branches, this one clears the field even when it was already null.
            105 -> {
                val v = trackedDevicesOverlay
                if (v != null) {
                    isRemoved = mapView.removeMapOverlayIfPresent(v)
                }
                this.trackedDevicesOverlay = null
            }
        }
        if (isRemoved) {
            mapView.release()
        }
    }

    /**
     * Restores overlays that have been saved before.
     *
     * @param ctx The context.
     * @param savedInstanceState The instance state passed around.
     */
    fun restoreOverlays(ctx: Context, savedInstanceState: Bundle) {
        // Each saved id is recreated through getOverlay, which also adds the overlay to the map
        // view. The overlay then restores its own state from the bundle under "layer<id>", the key
        // saveOverlays wrote. A bundle without the "overlays" list restores only the spot overlays
        // below. Ids that createOverlay does not know give null and are skipped.
        savedInstanceState.getIntegerArrayList("overlays")?.also { overlayNames ->
            for (id in overlayNames) {
                getOverlay(id)?.also { overlay ->
                    overlay.restoreState(ctx, savedInstanceState, overlayPrefKey(id))
                    if (overlay is TrackOverlay) {
                        overlay.pendingIds?.also { tids -> // the ids restoreState read back
                            val trackDB = TrackDatabase.getInstance(ctx)
                            // Tracks are re-added from the database with colors chosen by list
                            // position, and idx keeps counting across skipped entries. Example:
                            // pendingIds [12, -1, 40] loads track 12 with the slot 0 preference
                            // color, skips -1, and loads track 40 with getTrackColorPref index 2,
                            // lime. Ids the database no longer finds are left out.
                            val cnt = tids.size
                            for (idx in 0 until cnt) {
                                val tid = tids[idx]
                                if (tid != -1L) {
                                    trackDB.getTrack(tid)?.also { track ->
                                        val trackColor = OverlayTypeRegistry.getTrackColorPref(prefs, ctx, idx)
                                        overlay.addTrack(track, trackColor)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The spot overlays live in the view model, so they can outlive this manager.
        // They are added back to the ground layer here because a new map view does not hold them.
        spotViewModel?.also { it ->
            it.geoObjectOverlay?.let {
                // These overlays are added with addOverlayAt directly, because createOverlay(27)
                // and createOverlay(31) only add an overlay when the view model field is still
                // null.
                mapView.addOverlayAt(it, MapView.OverlayLayer.GROUND)
            }
            it.nodesOverlay?.let {
                mapView.addOverlayAt(it, MapView.OverlayLayer.GROUND)
            }
        }
    }

    /**
     * Saves the given overlays.
     *
     * @param outState The instance state.
     */
    fun saveOverlays(outState: Bundle) {
        // Gathers both overlay lists of the map view, map overlays first. Ids are written in this
        // order, and restoreOverlays recreates them in the same order.
        val allOverlaysList = ArrayList<MapOverlay2>()
        allOverlaysList.addAll(mapView.mapOverlays)
        allOverlaysList.addAll(mapView.viewOverlays)

        val activeOverlayNames = ArrayList<Int>()
        for (mo in allOverlaysList) {
            val type: Class<out MapOverlay2> = mo.javaClass

            // Only the crosshair and scale overlays are skipped here; the route line overlay, type
            // 9, is saved like the others. The surface image overlay is released, but its id is
            // not added, so it is not restored.
            if (type == CrosshairOverlay::class.java
                || type == ScaleBarOverlay::class.java) {
                // skip 'system overlays'
                continue
            } else if (type == LabelImageOverlay::class.java) {
                (mo as LabelImageOverlay).onRelease()
            } else {
                // Overlays of unmapped classes give -1 and are neither saved nor listed.
                val overlayID = lookupTypeId(mo.javaClass)
                if (overlayID != -1) {
                    mo.saveState(outState, overlayPrefKey(overlayID))
                    activeOverlayNames.add(overlayID)
                }
            }
        }
        // Replaces any earlier list under "overlays", the key restoreOverlays reads.
        outState.putIntegerArrayList("overlays", activeOverlayNames)
    }

    /**
     * (De-)Activate the given overlay.
     *
     * @param overlay The overlay to activate or deactivate
     * @param enable If 'true', the overlay will be enabled, when 'false' it will be disabled.
     * @return Returns 'true' if the overlay has been removed (instead of just disabling it/making the invisible).
     */
    fun setOverlayEnabled(overlay: MapOverlay2?, enable: Boolean): Boolean {
        // Returns true only when disabling the surface image overlay, type 101, which is removed
        // rather than hidden. Every other call sets visibility, calls mapView.release() and
        // returns false. A null overlay does nothing.
        if (overlay == null) return false

        if (!enable) {
            val overlayID = lookupTypeId(overlay.javaClass)
            // the surface image overlay is removed instead of hidden
            if (overlayID == 101) {
                removeOverlay(overlayID)
                return true
            }
        }

        overlay.setVisible(enable)
        mapView.release()

        return false
    }

    /**
     * Gives each type its own bundle key so overlay states stay separate. For example, the grid,
     * type 12, uses "layer12".
     */
    private fun overlayPrefKey(overlayId: Int): String {
        return "layer$overlayId"
    }

    //##############
    // service

    fun handleServiceUpdate(binder: TrackingService.TrackingBinder?, updateType: Int, locState: Int) {
        // Handles three independent flag groups, for the live track, the distance-to-stop overlay
        // and the route overlay, then two further checks. In each group, getOverlay creates the
        // overlay if it is missing, so a set flag can add an overlay to the map. The else-if
        // branch removes or clears an overlay only when the named flags are absent and the overlay
        // is active. The live track call uses as?, so a SimpleLiveTrackOverlay ignores pause and
        // reload.
        if (BitMaskUtils.hasFlag(updateType, 128)) {
            (getOverlay(5) as? LiveTrackOverlay)?.onTrackPaused()
            // Called for its side effect: getOverlay(6) creates and adds the location overlay if
            // it does not exist yet. The later getOverlay(6) calls serve the same purpose.
            getOverlay(6)

        } else if (BitMaskUtils.hasFlag(updateType, 256)) {
            (getOverlay(5) as? LiveTrackOverlay)?.reloadTrackData()

        } else if (!BitMaskUtils.hasFlag(updateType, 2) && isOverlayActive(5)) {
            // Reached only when neither 128 nor 256 is set. The live track overlay is then removed
            // unless flag 2 is set.
            removeOverlay(5)
        }

        if (BitMaskUtils.hasFlag(updateType, 512)) {
            // With a null binder nothing happens for this flag, and the distance overlay is not
            // created.
            if (binder != null) {
                try {
                    // Binder reads may throw RemoteException. The exception is logged, and the
                    // route and location handling below still runs. The non-null cast below holds
                    // because createOverlay returns the cached or new gotoOverlay for type 7.
                    val location = binder.gotoTargetLocation
                    val stopName = binder.stopName
                    // The target is set only when the binder provides both a location and a stop
                    // name.
                    if (location != null && stopName != null) {
                        (getOverlay(7) as DistanceOverlay).setTarget(location, stopName)
                    }
                    getOverlay(6)
                } catch (e: RemoteException) {
                    ErrorLogger.logException(e)
                }

            }
        } else if (!BitMaskUtils.hasFlag(updateType, 16) && isOverlayActive(7)) {
            removeOverlay(7)
        }

        if (BitMaskUtils.hasFlag(updateType, 1024)) {
            if (binder != null) {
                try {
                    // A null target point skips the getOverlay(10) call, so no route overlay is
                    // created or changed.
                    binder.targetPoint?.also { stop ->
                        (getOverlay(10) as RouteOverlay?)?.setHighlightPoint(stop)
                    }
                } catch (e: RemoteException) {
                    ErrorLogger.logException(e)
                }

            }

        } else if (!BitMaskUtils.hasFlag(updateType, 32) && isOverlayActive(10)) {
            val ro = getOverlay(10) as RouteOverlay
            // Clears the route highlight when neither 1024 nor 32 is set and a route overlay
            // exists.
            routeOverlay?.setHighlightPoint(null)
        }

        if (BitMaskUtils.hasFlag(updateType, 4096)) {
            getOverlay(6)
        }

        // An update type of zero, with no flags at all, clears the orientation shown by an
        // existing location overlay.
        if (updateType == 0) {
            locationOverlay?.setOrientation(null)
        }
    }

    //##############
    // listener

    override fun onItemsRemoved(type: MapUpdateListener.ItemType, ids: LongArray) {
        // Waypoint removals with an empty id array are ignored. Track ids go to the track overlay
        // only if it exists. Other item types are ignored.
        when (type) {
            MapUpdateListener.ItemType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    removeWaypoints(ids.toList())
                }
            }

            MapUpdateListener.ItemType.TRACK -> {
                trackOverlay?.removeTracks(ids)
            }

            else -> {
            }
        }
    }

    /**
     * Reloads each changed waypoint from WaypointStore into the overlay, then calls
     * mapView.release() once for the whole batch. The release runs even when no waypoint overlay
     * exists.
     */
    override fun onItemsChanged(type: MapUpdateListener.ItemType, ids: LongArray) {
        when (type) {
            MapUpdateListener.ItemType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    for (id in ids) {
                        updateWaypoint(context, id)
                    }
                    mapView.release()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Removes all overlays which are not needed for the given tracking state.
     *
     * @param flags The update flags.
     */
    @Synchronized
    fun refreshOverlays(flags: Int) {
        // Builds the set of type ids to keep for the given flags and removes every other overlay
        // found on the map view. Each mask combines two bits that handleServiceUpdate tests
        // separately: 528 is 512 + 16, 130 is 128 + 2 and 1056 is 1024 + 32. Whether one bit is
        // enough depends on BitMaskUtils.hasFlag. The location overlay, type 6, is kept whenever
        // any of the three checks holds. The method is synchronized on this manager like
        // createOverlay, so the two never run at the same time.
        val activeOverlays: MutableSet<Int> = HashSet()
        if (BitMaskUtils.hasFlag(flags, 528)) {
            activeOverlays.add(7)
            activeOverlays.add(6)
        }

        if (BitMaskUtils.hasFlag(flags, 130)) {
            activeOverlays.add(5)
            activeOverlays.add(6)
        }

        if (BitMaskUtils.hasFlag(flags, 1056)) {
            activeOverlays.add(10)
            activeOverlays.add(6)
        }

        // The internal types 1, 11 and 9 are never removed here. Example: if only the 528 check
        // holds, the kept set is {7, 6, 1, 11, 9}, so a grid overlay, type 12, is removed.
        activeOverlays.addAll(excludedTypeIds)

        // remove all others
        val allOverlaysList = ArrayList<MapOverlay2>()
        // Iterates a copy, so removeOverlay can detach overlays from the map view while the loop
        // runs.
        allOverlaysList.addAll(mapView.mapOverlays)
        allOverlaysList.addAll(mapView.viewOverlays)
        var removed = false
        for (mo in allOverlaysList) {
            val type: Class<out MapOverlay2> = mo.javaClass
            val overlayID = lookupTypeId(type)
            // Overlays of unmapped classes give -1, which is never kept. removeOverlay(-1) matches
            // no branch, but removed is still set. A GeoObjectOverlay maps to 27, so it is also
            // cleared from the view model.
            if (!activeOverlays.contains(overlayID)) {
                removeOverlay(overlayID)
                removed = true
            }
        }

        if (removed) {
            mapView.release()
        }
    }

    /**
     * Get a title for the given overlay entry.
     *
     * @param ctx The context.
     * @param mo The map overlay to name.
     * @return Returns a name for the given overlay.
     */
    fun getOverlayTitle(ctx: Context, mo: MapOverlay2?): String {
        // The overlay's own description wins. Otherwise the title is chosen by type id, and a null
        // overlay or an unlisted type gets the orthodrome string.
        if (mo == null) return StringHelper.getStringWithSuffix(ctx, ResStrings.orthodrome)

        val result = mo.getDescription(ctx)
        if (result != null) return result

        val oid = lookupTypeId(mo.javaClass)
        return when (oid) {
            3 -> {
                val to = mo as TrackOverlay
                val segmentCount = to.segmentCount
                val trackCount = to.getTrackCount()
                // A single track with a single segment gets the short track label. Example: 3
                // segments in 2 tracks gives the tracks label followed by both plurals in
                // parentheses, with each count passed as quantity and as format argument. 3
                // segments in one track omits the track part.
                if (segmentCount > 1 || trackCount > 1) {
                    val res = ctx.resources
                    val sb = StringBuilder(ctx.getString(R.string.tracks))
                    sb.append(" (")
                        .append(res.getQuantityString(R.plurals.segments, segmentCount, segmentCount))
                    if (trackCount > 1) {
                        sb.append(", ")
                            .append(res.getQuantityString(R.plurals.tracks, trackCount, trackCount))
                    }
                    sb.append(")")
                    sb.toString()
                } else ctx.getString(ResStrings.trk)
            }
            24, 25 -> ctx.getString(R.string.lbl)
            2 -> {
                val wo = mo as WaypointLabelOverlay
                ctx.getString(R.string.waypoints) + " (" + wo.waypointCount + ")"
            }
            7 -> ctx.getString(R.string.ua_mapview_overlay_distance_to_stop_label)
            6 -> ctx.getString(ResStrings.location)
            9, 10 -> ctx.getString(R.string.route)
            12 -> ctx.getString(R.string.grid)
            101 -> "Surface Image"
            103 -> "Center Coords"
            15 -> "BBox"
            5 -> ctx.getString(R.string.ua_live_track)
            else -> StringHelper.getStringWithSuffix(ctx, ResStrings.orthodrome)
        }
    }

    /**
     * Returns the cached overlay without creating it. It stays null until createOverlay(6),
     * handleServiceUpdate or onLocationUpdate has run.
     */
    fun getLocationOverlay(): LocationOverlay? {
        return locationOverlay
    }

    fun getLabelOverlay(): LocationOverlay2? {
        return labelOverlay
    }

    /**
     * Returns the cached overlay, or creates it and adds it to the map. Passing null as the vararg
     * yields a one-element array holding null, so the scale overlay falls back to its resource
     * text size.
     */
    fun getOverlay(overlayID: Int): MapOverlay2? {
        return createOverlay(overlayID, null)
    }

    /**
     * Returns the overlay of the given type, creating and adding it to the map if needed.
     * For the scale overlay (type 11) a single Float parameter gives the text height.
     */
    @Synchronized
    fun createOverlay(overlayID: Int, vararg params: Any?): MapOverlay2? {
        // Returns the overlay for a type, creating, adding and caching it on first use. Later
        // calls return the cached instance without adding it again, except for type 9. The first
        // when returns for types 9 to 12 and the second handles the rest; an unknown id falls
        // through to null. Each type uses its own add call and layer. Crosshair, scale and
        // coordinates use addMapOverlay, grid and spot overlays use GROUND, and the location,
        // label and scale label overlays use TOPMOST.
        val res = context.resources

        when (overlayID) {
            9 -> {
                if (routeLineOverlay != null) {
                    // A cached route line overlay is added back only when no RouteEditOverlay
                    // remains among the map overlays. A view that dropped it gets it back, and one
                    // that still holds it gets no duplicate.
                    var hasRoutes = false
                    for (o in mapView.mapOverlays) {
                        if (o is RouteEditOverlay) {
                            hasRoutes = true
                            break
                        }
                    }

                    // add the overlay again if it is no longer part of the map
                    if (!hasRoutes) mapView.addOverlay(routeLineOverlay!!)
                } else {
                    // Color and width come from the route style preferences, the same ones used
                    // for the route overlay below.
                    val strokeColor = TrackStylePrefs.getInstance(context).getIntPreference(prefs, "pref_route_style_color")
                    val strokeWidth = TrackStylePrefs.getRouteLineWidth(context, prefs)
                    routeLineOverlay = RouteEditOverlay(context, strokeColor, strokeWidth, null, true)

                    mapView.addOverlay(routeLineOverlay!!)
                }
                return routeLineOverlay
            }

            10 -> {
                if (routeOverlay == null) {
                    val strokeColor = TrackStylePrefs.getInstance(context).getIntPreference(prefs, "pref_route_style_color")
                    val strokeWidth = TrackStylePrefs.getRouteLineWidth(context, prefs)
                    routeOverlay = RouteOverlay(context, strokeColor, strokeWidth)

                    routeOverlay?.also {
                        it.setStartIconsVisible(prefs.getBoolean("pref_route_style_show_start_icon", true))
                        it.setEndIconsVisible(prefs.getBoolean("pref_route_style_show_end_icon", true))

                        mapView.addOverlay(it)
                    }
                }
                return routeOverlay
            }

            11 -> {
                if (scaleOverlay == null) {
                    val xOffsetPx = res.getDimensionPixelOffset(R.dimen.us_2)
                    // Worked case: createOverlay(11, 14f) uses 14f as the text height, while
                    // getOverlay(11) passes a single null and falls back to
                    // R.dimen.scale_text_size. Any other argument shape also falls back. Only the
                    // first creation reads params; later calls return the existing overlay.
                    val textHeight = if (params.size == 1 && params[0] is Float) {
                        params[0] as Float
                    } else {
                        res.getDimension(R.dimen.scale_text_size)
                    }
                    val textMuHeight = res.getDimension(R.dimen.durchmesser_number_view)
                    scaleOverlay = ScaleBarOverlay(
                        context, xOffsetPx, res.getDimension(R.dimen.scale_text_size), textHeight, textMuHeight, 1)
                    mapView.addMapOverlay(scaleOverlay!!)
                }
                return scaleOverlay
            }

            12 -> {
                if (gridOverlay == null) {
                    // The grid type comes from "list_gridoverlay_type" and defaults to "latlon".
                    // Label size, color and line width are applied before the overlay is added.
                    val type = TrackStylePrefs.getGridType(
                        prefs.getString("list_gridoverlay_type", "latlon"))
                    gridOverlay = GridOverlay(context, type)

                    gridOverlay?.also {
                        it.setLabelSize(TrackStylePrefs.getGridLabelSize(context, prefs))
                        it.setLabelColor(TrackStylePrefs.getGridLineColor(context, prefs))
                        it.setLineWidth(TrackStylePrefs.getGridLineWidth(context, prefs))
                        mapView.addOverlayAt(it, MapView.OverlayLayer.GROUND)
                    }
                }
                return gridOverlay
            }
        }

        when (overlayID) {
            1 -> {
                if (crosshairOverlay == null) {
                    crosshairOverlay = CrosshairOverlay(
                        context,
                        res.getDimension(R.dimen.overlay_stroke_width),
                        ContextCompat.getColor(context, ColorRes.crosshair),
                        res.getDimension(DimenRes.crosshair_size),
                        Color.parseColor("#88ffffff"))
                    mapView.addMapOverlay(crosshairOverlay!!)
                    mapView.release()
                }
                return crosshairOverlay
            }

            2 -> {
                if (waypointOverlay == null) {
                    // The text size defaults to the "normal" size when "wp.textsize" is unset. In
                    // the label config, coordinates default to on, and bearing and distance
                    // default to off.
                    waypointOverlay = WaypointLabelOverlay(context, getTextSizePx("wp.textsize", "normal"))

                    waypointOverlay?.also {
                        val labelConfig = WaypointLabelOverlay.LabelConfig()
                        labelConfig.coords = prefs.getBoolean("wp.coords", true)
                        labelConfig.bearing = prefs.getBoolean("wp.bear", false)
                        labelConfig.distance = prefs.getBoolean("wp.dist", false)
                        it.setLabelConfig(labelConfig)
                        it.setLabelsVisible(prefs.getBoolean("wp.show_name", true))
                        it.setIconScale(TrackStylePrefs.getWaypointSize(prefs))
                        it.setStyle(WaypointLabelOverlay.DrawStyle.Focused)
                        mapView.addOverlay(it)
                    }
                    // Registered after the overlay exists, so waypoint change events have an
                    // overlay to update.
                    registerWaypointListener()
                }
                return waypointOverlay
            }

            24 -> {
                if (labelOverlay == null) {
                    // The marker text size serves as the offset of the location label overlay.
                    val offset = getTextSizePx("mrkr.textsize")
                    labelOverlay = LocationOverlay2(
                        context,
                        ContextCompat.getColor(context, ColorRes.magenta),
                        res.getDimension(R.dimen.label_line_width),
                        offset,
                        context.getString(R.string.dist_north_1),
                        context.getString(R.string.dist_east_1),
                        context.getString(R.string.alt))
                    mapView.addOverlayAt(labelOverlay!!, MapView.OverlayLayer.TOPMOST)
                }
                return labelOverlay
            }

            15 -> {
                if (bboxOverlay == null) {
                    bboxOverlay = SelectionBoxOverlay(
                        res.getDimensionPixelSize(R.dimen.bbox_handle_size),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        res.getDimension(R.dimen.overlay_stroke_width))
                    mapView.addOverlay(bboxOverlay!!)
                }
                return bboxOverlay
            }

            25 -> {
                if (scaleLabelOverlay == null) {
                    scaleLabelOverlay = WaypointOverlay(context)

                    scaleLabelOverlay?.also {
                        it.setScale(TrackStylePrefs.getWaypointSize(prefs))
                        mapView.addOverlayAt(it, MapView.OverlayLayer.TOPMOST)
                    }
                }
                return scaleLabelOverlay
            }

            6 -> {
                if (locationOverlay == null) {
                    locationOverlay = LocationOverlay(context)

                    locationOverlay?.also {
                        it.setMarkerSize(TrackStylePrefs.getLocOverlayLineWidth(context, prefs))
                        it.setColor(prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(context, R.color.location)))
                        mapView.addOverlayAt(it, MapView.OverlayLayer.TOPMOST)
                    }
                }
                return locationOverlay
            }

            5 -> {
                if (liveTrackOverlay == null) {
                    val overlay = createLiveTrackStyle(res)
                    mapView.addOverlay(overlay)
                    liveTrackOverlay = overlay
                } else {
                    // An existing live track overlay is replaced if its class no longer matches
                    // the style preference.
                    updateLiveTrackStyle()
                }
                return liveTrackOverlay
            }

            101 -> {
                if (surfaceImageOverlay == null) {
                    // If the constructor throws, the exception is logged, the field stays null and
                    // null is returned. The next call tries again.
                    try {
                        surfaceImageOverlay = LabelImageOverlay(context)
                        mapView.addOverlay(surfaceImageOverlay!!)
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
                return surfaceImageOverlay
            }

            3 -> {
                if (trackOverlay == null) {
                    // Falls back to R.color.track when no track color preference is stored. The
                    // start and end icon switches default to on.
                    val trackColor = prefs.getInt("pref_track_style_color", ContextCompat.getColor(context, R.color.track))
                    val strokeWidth = TrackStylePrefs.getTrackLineWidth(context, prefs)
                    val overlay = TrackOverlay(context, WaypointType.TrackStart, WaypointType.TrackEnd, trackColor, strokeWidth)
                    overlay.setStartIconEnabled(prefs.getBoolean("pref_track_style_show_start_icon", true))
                    overlay.setEndIconEnabled(prefs.getBoolean("pref_track_style_show_end_icon", true))
                    mapView.addOverlay(overlay)
                    // registerTrackListener adds the listener only once, however often a track
                    // overlay is recreated.
                    registerTrackListener()
                    trackOverlay = overlay
                }
                return trackOverlay
            }

            7 -> {
                if (gotoOverlay == null) {
                    gotoOverlay = DistanceOverlay(
                        context,
                        WaypointType.TrackEnd,
                        ContextCompat.getColor(context, R.color.primary),
                        res.getDimension(CommonDimens.us_def_line_width),
                        true)
                    mapView.addOverlay(gotoOverlay!!)
                }
                return gotoOverlay
            }

            14 -> {
                if (boundingBoxOverlay == null) {
                    boundingBoxOverlay = BoundingBoxOverlay(context).also {
                        mapView.addOverlay(it)
                    }
                }
                return boundingBoxOverlay
            }

            26 -> {
                if (measureOverlay == null) {
                    measureOverlay = MeasureOverlay(context, null).also {
                        mapView.addOverlay(it)
                    }
                }
                return measureOverlay
            }

            31 -> {
                // Without a SpotViewModel, nothing is created and null is returned. Otherwise a
                // new overlay goes on the GROUND layer and is stored in nodesOverlay.
                spotViewModel?.let {
                    if (it.nodesOverlay == null) {
                        val tsTraceWp = getTextSizePx("wp.textsize", "normal")

                        NodesOverlay(context, tsTraceWp).also { overlay ->
                            mapView.addOverlayAt(overlay, MapView.OverlayLayer.GROUND)

                            it.nodesOverlay = overlay
                        }
                    }
                    return it.nodesOverlay
                }
                return null
            }

            27 -> {
                spotViewModel?.let {
                    if (it.geoObjectOverlay == null) {
                        val spotOverlay = GeoObjectOverlay(context)
                        mapView.addOverlayAt(spotOverlay, MapView.OverlayLayer.GROUND)
                        it.geoObjectOverlay = spotOverlay
                    }

                    return it.geoObjectOverlay
                }
                return null
            }

            28 -> {
                if (poiOverlay == null) {
                    poiOverlay = SearchResultsOverlay(context)
                    mapView.addOverlay(poiOverlay!!)
                }
                return poiOverlay
            }

            29 -> {
                if (navigationOverlay == null) {
                    navigationOverlay = RouteNavigationOverlay(context)
                    mapView.addOverlay(navigationOverlay!!)
                }
                return navigationOverlay
            }

            30 -> {
                if (directionOverlay == null) {
                    directionOverlay = RouteDirectionOverlay(context)
                    mapView.addOverlay(directionOverlay!!)
                }
                return directionOverlay
            }

            104 -> {
                if (northArrowOverlay == null) {
                    northArrowOverlay = WaypointOverlay2(context)
                    mapView.addOverlay(northArrowOverlay!!)
                }
                return northArrowOverlay
            }

            105 -> {
                if (trackedDevicesOverlay == null) {
                    trackedDevicesOverlay = TrackedDevicesOverlay(context)
                    mapView.addOverlay(trackedDevicesOverlay!!)
                }
                return trackedDevicesOverlay
            }

            102 -> {
                if (citiesOverlay == null) {
                    citiesOverlay = CitiesOverlay(context)
                    mapView.addOverlay(citiesOverlay!!)
                }
                return citiesOverlay
            }

            103 -> {
                if (coordinatesOverlay == null) {
                    coordinatesOverlay = CoordinatesOverlay(context)
                    mapView.addMapOverlay(coordinatesOverlay!!)
                }
                return coordinatesOverlay
            }
        }
        return null
    }

    /**
     * Picks the live track class from "pref_live_track_style_type_bc". True gives a
     * SimpleLiveTrackOverlay sized by screen density. False gives a LiveTrackOverlay with the
     * configured line width and the start icon switch. Both use the live track color preference,
     * defaulting to R.color.live_track. updateLiveTrackStyle compares against this same preference
     * to decide whether to swap.
     */
    private fun createLiveTrackStyle(res: Resources): LiveTrackOverlayBase {
        val useBcStyle = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val color = prefs.getInt("pref_live_track_style_color", ContextCompat.getColor(context, R.color.live_track))
        return if (useBcStyle) {
            SimpleLiveTrackOverlay(context, color, res.displayMetrics.density, WaypointType.TrackStart)
        } else {
            val strokeWidth = TrackStylePrefs.getLiveTrackLineWidth(context, prefs)
            LiveTrackOverlay(context, color, strokeWidth, WaypointType.TrackStart).also {
                it.setShowStartIcon(prefs.getBoolean("pref_live_track_style_show_start_icon", true))
            }
        }
    }

    /**
     * @return Returns the route-overlay.
     */
    fun getRouteOverlay(): RouteOverlay? {
        return routeOverlay
    }

    fun getPoiOverlay(): SearchResultsOverlay? {
        return poiOverlay
    }

    fun getTrackOverlay(): TrackOverlay? {
        return trackOverlay
    }

    fun getBboxOverlay(): SelectionBoxOverlay? {
        return bboxOverlay
    }

    /**
     * @return Returns a list containing all user-active overlays, which does NOT include 'internal overlays' like
     * crosshair, scale or route line overlay.
     */
    fun getUserOverlays(): ArrayList<MapOverlay2> {
        // Collects map overlays first, then view overlays. Overlays of unmapped classes give -1
        // and are counted as user overlays.
        val result = ArrayList<MapOverlay2>()
        for (o in mapView.mapOverlays) {
            if (isUserOverlay(o)) {
                result.add(o)
            }
        }
        for (o in mapView.viewOverlays) {
            if (isUserOverlay(o)) {
                result.add(o)
            }
        }
        return result
    }

    /**
     * Check if the given MapOverlay2 is a 'user-overlay', which is NOT an 'internal overlay',
     * like crosshair-overlay, scale- or route-line-overlay.
     *
     * @param overlay The map overlay to check.
     * @return Returns 'true' if the given overlay is a user overlay.
     */
    private fun isUserOverlay(overlay: MapOverlay2): Boolean {
        // Only types 1, 11 and 9 are excluded.
        val oid = lookupTypeId(overlay.javaClass)
        return !excludedTypeIds.contains(oid)
    }

    /**
     * Get a list containing all active overlay types.
     *
     * @return A list containing all active overlay types.
     */
    val activeOverlayIds: List<Int>
        get() {
            // Only the grid type is reported, and only while its overlay exists and is visible.
            // Otherwise the list is empty.
            val activeOverlays: MutableList<Int> = ArrayList()
            if (gridOverlay != null && gridOverlay!!.isVisible()) activeOverlays.add(12)
            return activeOverlays
        }

    fun getWaypointOverlay(): WaypointLabelOverlay? {
        return waypointOverlay
    }

    /**
     * Remove the given set of Route-Points.
     *
     * @param deletedIds A list of route-point IDs that should be removed.
     */
    fun removeRoutePoints(deletedIds: ArrayList<Long>) {
        // Without a route overlay nothing happens. When no routes remain, the overlay is hidden
        // and then removed through removeOverlay(10), so the next createOverlay(10) builds a new
        // one.
        val routeOverlay = this.routeOverlay ?: return
        routeOverlay.removeTracks(deletedIds)
        if (routeOverlay.getTrackCount() == 0) {
            routeOverlay.setVisible(false)
            removeOverlay(10)
        }
    }

    /**
     * Remove the given list of waypoints.
     *
     * @param deletedIds A list of waypoint IDs to delete.
     */
    fun removeWaypoints(deletedIds: List<Long>) {
        // Does nothing when no waypoint overlay exists.
        waypointOverlay?.removeWaypoints(deletedIds)
    }

    /**
     * Reloads the waypoint with the given ID into the waypoint overlay.
     */
    fun updateWaypoint(ctx: Context, wpId: Long) {
        // The store lookup runs only when the overlay exists, and waypoints the store no longer
        // finds are skipped.
        waypointOverlay?.also {
            val wp = WaypointStore.getInstance(ctx).findWaypoint(wpId)
            if (wp != null) {
                it.updateWaypoint(wp)
            }
        }
    }

    /**
     * Most types report whether the overlay exists, but 11, 27, 28 and 31 also require it to be
     * visible. Types not listed, such as 1, 9, 24, 25, 26, 102, 103 and 104, give false here.
     */
    fun isOverlayActive(overlayId: Int): Boolean {
        when (overlayId) {
            2 -> return waypointOverlay != null
            3 -> return trackOverlay != null
            5 -> return liveTrackOverlay != null
            6 -> return locationOverlay != null
            7 -> return gotoOverlay != null
            14 -> return boundingBoxOverlay != null
            15 -> return bboxOverlay != null
            101 -> return surfaceImageOverlay != null
            105 -> return trackedDevicesOverlay != null
            10 -> return routeOverlay != null
            11 -> return scaleOverlay?.isVisible() ?: false
            12 -> return gridOverlay != null
            27 -> return spotViewModel?.geoObjectOverlay?.isVisible() ?: false
            28 -> return poiOverlay?.isVisible() ?: false
            29 -> return navigationOverlay != null
            30 -> return directionOverlay != null
            31 -> return spotViewModel?.nodesOverlay?.isVisible() ?: false
        }
        return false
    }

    /**
     * Update all required overlays after location or orientation changed.
     *
     * @param location The location to set (optional).
     * @param orientation The orientation to set (optional).
     * @param orientationChanged Passed on to the live track overlay.
     */
    fun onLocationUpdate(location: Location?, orientation: Orientation?, orientationChanged: Boolean) {
        if (locationOverlay == null) { // the location overlay is always created
            getOverlay(6)
        }

        // The location overlay is updated only while visible. A null location keeps the previous
        // position, but the orientation, null included, is still applied.
        locationOverlay?.also { lo ->
            if (lo.isVisible()) {
                location?.also { lo.setLocation(it) }
                lo.setOrientation(orientation)
            }
        }

        // The other overlays need a location, so a null fix stops here after the orientation
        // update.
        if (location == null) {
            return
        }

        gotoOverlay?.also {
            if (it.isVisible()) {
                it.updateLocation(location)
            }
        }

        // The live track overlay also receives the orientation and the change flag; the overlays
        // after it receive only the location.
        liveTrackOverlay?.also { lio ->
            if (lio.isVisible()) {
                lio.updateLocation(location, orientation, orientationChanged)
            }
        }

        routeOverlay?.also { ro ->
            if (ro.isVisible()) {
                ro.setCurrentLocation(location)
            }
        }

        labelOverlay?.also { lo ->
            if (lo.isVisible()) {
                lo.updateLocation(location)
            }
        }
    }

    fun onNavigationUpdate(info: NavigationState) {
        // Does nothing without a navigation overlay. Otherwise takeInstruction is called only
        // after the overlay has received the state.
        val controller = navigationOverlay ?: return
        controller.setRouteStatus(info)
        info.takeInstruction()
    }

    /**
     * Removes the registered listeners.
     */
    fun dispose() {
        // Each listener is removed only if it was added, and the flags are reset so a later
        // createOverlay registers again. Overlays stay attached to the map view.
        if (waypointListenerRegistered) {
            WaypointStore.instanceOrNull()?.removeListener(this)
            waypointListenerRegistered = false
        }
        if (trackListenerRegistered) {
            TrackDatabase.instanceOrNull()?.removeListener(this)
            trackListenerRegistered = false
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Each key forwards its new value to an overlay that already exists. Absent overlays
        // ignore the change and read the value when createOverlay builds them, and keys not listed
        // are ignored.
        if (prefs == null || key == null) return
        when (key) {
            "list_gridoverlay_labelsize" -> gridOverlay?.setLabelSize(TrackStylePrefs.getGridLabelSize(context, prefs))
            "cb_gridoverlay_enabled" -> {
                // Enabling creates the grid overlay if needed and makes it visible. Disabling
                // removes it rather than hiding it.
                if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
                    getOverlay(12)?.also {
                        it.setVisible(true)
                    }

                } else if (gridOverlay != null) removeOverlay(12)
            }
            "pref_track_style_show_end_icon" -> trackOverlay?.setEndIconEnabled(prefs.getBoolean(key, true))
            "pref_track_style_show_start_icon" -> trackOverlay?.setStartIconEnabled(prefs.getBoolean(key, true))
            "pref_loc_overlay_style_line_width_int" -> locationOverlay?.setMarkerSize(TrackStylePrefs.getLocOverlayLineWidth(context, prefs))
            "wp.coords" -> waypointOverlay?.getLabelConfig()?.coords = prefs.getBoolean("wp.coords", true)
            "pref_live_track_style_show_start_icon" -> liveTrackOverlay?.setShowStartIcon(prefs.getBoolean(key, true))
            "pref_track_style_color" -> trackOverlay?.also {
                // Only the last track's color follows the preference; earlier tracks keep their
                // colors. An overlay with no tracks is left unchanged.
                val trackIDs = it.getTrackIds()
                if (!trackIDs.isNullOrEmpty()) {
                    val lastTrackId = trackIDs.last()
                    it.setTrackColor(lastTrackId,
                        prefs.getInt(key, ContextCompat.getColor(context, R.color.primary)))
                }
            }
            "pref_live_track_style_color" -> liveTrackOverlay?.setLineColor(prefs.getInt(key, ContextCompat.getColor(context, R.color.primary)))
            "wp.alt" -> waypointOverlay?.getLabelConfig()?.alt = prefs.getBoolean("wp.alt", true)
            "pref_route_style_color" -> routeOverlay?.setTrackColor(0,
                prefs.getInt("pref_route_style_color", ContextCompat.getColor(context, R.color.route)))
            "wp.size_100" -> waypointOverlay?.setIconScale(TrackStylePrefs.getWaypointSize(prefs))
            "pref_route_style_show_end_icon" -> routeOverlay?.setEndIconsVisible(prefs.getBoolean(key, true))
            "pref_route_style_line_width_int" -> routeOverlay?.setStrokeWidth(TrackStylePrefs.getRouteLineWidth(context, prefs))
            "pref_live_track_style_line_width_int" -> liveTrackOverlay?.setLineWidth(TrackStylePrefs.getLiveTrackLineWidth(context, prefs))
            "pref_gridoverlay_line_color" -> gridOverlay?.setLabelColor(TrackStylePrefs.getGridLineColor(context, prefs))
            "pref_gridoverlay_line_width" -> gridOverlay?.setLineWidth(TrackStylePrefs.getGridLineWidth(context, prefs))
            "pref_track_style_line_width_int" -> trackOverlay?.setStrokeWidth(TrackStylePrefs.getTrackLineWidth(context, prefs))
            "wp.show_name" -> waypointOverlay?.setLabelsVisible(prefs.getBoolean("wp.show_name", true))
            "pref_live_track_style_type_bc" -> updateLiveTrackStyle()
            "wp.bear" -> waypointOverlay?.getLabelConfig()?.bearing = prefs.getBoolean("wp.bear", false)
            "wp.dist" -> waypointOverlay?.getLabelConfig()?.distance = prefs.getBoolean("wp.dist", false)
            "list_gridoverlay_type" -> {
                // Uses the same "latlon" default as createOverlay.
                val type = TrackStylePrefs.getGridType(prefs.getString(key, "latlon"))
                gridOverlay?.setGridType(type)
            }
            "pref_loc_overlay_style_color" -> locationOverlay?.setColor(
                prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(context, R.color.location)))
            "pref_route_style_show_start_icon" -> routeOverlay?.setStartIconsVisible(prefs.getBoolean(key, true))
            "mrkr.textsize" -> labelOverlay?.setLabelTextSize(getTextSizePx("mrkr.textsize"))
            "wp.textsize" -> waypointOverlay?.setTextSize(getTextSizePx("wp.textsize"))
        }
    }

    /**
     * Maps "small", "normal" and "large" to dimension resources and returns the size in pixels.
     * Any other stored value uses the default text size. Example: "large" resolves to
     * DimenRes.us_text_large.
     */
    private fun getTextSizePx(key: String, default: String = "normal"): Float {
        val res = context.resources
        val sizeResId = when (prefs.getString(key, default)) {
            "small" -> R.dimen.us_text_small
            "normal" -> DimenRes.us_text_default
            "large" -> DimenRes.us_text_large
            else -> DimenRes.us_text_default
        }
        return res.getDimension(sizeResId)
    }
}
