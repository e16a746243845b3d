/*
 * A bottom sheet that shows one map point: its coordinates, its distance and bearing from the
 * current location, and optionally a reverse-geocoded name and an elevation, with buttons to save,
 * share, navigate to or search near it. onCreateView binds the views and passes the "gp" argument
 * to showFeatureInfo. showFeatureInfo fills the views, builds a fresh NamedLocation and calls
 * updateExtraInfo, whose async lookups later write the label and altitude into that waypoint. The
 * featureInfo and waypoint fields are the state that the button handlers act on. A preference
 * listener, registered in onCreate and removed in onDestroy, sets a flag that onResume uses to
 * redraw.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialog2.CoordinateFormatsDialog
import app.dialog2.DbItemsFragment
import app.bulkdownload.SearchManager
import app.bulkdownload.WaypointStore
import app.geo.DialogHelper
import app.geo.DistanceCalculator
import app.geo.LocationFactory
import app.geo.Logger
import app.geo.Measurement
import app.geo.NetworkUtils
import app.geo.UnitFormatter
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.SignInListener
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingStarter
import com.miberen.mapapp.view.TitledGroupView
import geo.search.PhotonReverseGeocoder
import geo.search.SearchDialogLauncher
import geo.search.format
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.NamedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import res.SharedStringRes

/**
 * Modal Bottom Sheet for details of a geo coordinate.
 */
class MarkerInfoFragment : BaseSheetFragment<GeoPoint2>(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object

    private lateinit var containerPeek: View
    private lateinit var imgIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var groupView: TitledGroupView
    private lateinit var tvExtra: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btAddToRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btSetPoint: Button
    private lateinit var btWeather: Button

    /**
     * The point on display. It is set from the arguments and by showFeatureInfo, and read by the
     * onResume redraw and by openCoordsDialog.
     */
    private var featureInfo: GeoPoint2? = null
    /**
     * Rebuilt on each showFeatureInfo call with an empty label, and filled in later by the async
     * lookups. It is null until the first call, so the save, share and goto handlers return early
     * before then.
     */
    private var waypoint: NamedLocation? = null
    /**
     * Chosen once in onCreate, which runs before onCreateView reaches showFeatureInfo and uses
     * this formatter.
     */
    private lateinit var coordProvider: LocationFormatter

    private val distanceCalc = DistanceCalculator()
    /**
     * Main-dispatcher scope, so code placed after withContext in updateExtraInfo runs on the main
     * thread and may touch views once isAdded has been checked.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val peekEnabled = true

    /**
     * Set by onSharedPreferenceChanged and cleared by onResume after it redraws.
     */
    private var prefsChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with the unregister call in onDestroy, so the listener lives exactly as long as
        // the fragment.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this)

        coordProvider = CoordFormatFactory.fromPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Only some click listeners are set here. Goto gets its listener in onServiceBound, and
        // share and search-nearby get theirs in showFeatureInfo.
        return inflater.inflate(LayoutIds.fragmentMarkerInfo, container, false).apply {

            containerPeek = findViewById(ResourceIds.containerPeek)
            imgIcon = findViewById(ResourceIds.imgIcon)
            tvName = findViewById(ResourceIds.tvName)
            tvElevation = findViewById(ResourceIds.tvElevation)
            tvBearing = findViewById(ResourceIds.tvBearing)
            tvDistance = findViewById(ResourceIds.tvDistance)
            groupView = findViewById(ResourceIds.groupView)
            tvExtra = findViewById(ResourceIds.tvExtra)
            coordsContainer = findViewById(ResourceIds.coordsContainer)
            tvCoords = findViewById(ResourceIds.tvCoords)
            tvCoords.setOnClickListener { openCoordsDialog() }
            tvCoordsPlugin = findViewById(ResourceIds.tvCoordsPlugin)
            btSave = findViewById(ResourceIds.btSave)
            // The sheet closes whatever saveWaypoint returns.
            btSave.setOnClickListener {
                saveWaypoint()
                closeSheet()
            }
            btGoto = findViewById(ResourceIds.btGoto)
            btShare = findViewById(ResourceIds.btShare)
            btShare.setOnClickListener { shareWaypoint() }
            btWeather = findViewById(ResourceIds.btWeather)
            btAddToRoute = findViewById(ResourceIds.btAddToRoute)
            btSearchNearby = findViewById(ResourceIds.btSearchNearby)
            btSetPoint = findViewById(ResourceIds.btSetPoint)
            findViewById<Button>(ResourceIds.btSettings).setOnClickListener {
                startActivity(Intent(activity, V11MapMarkerPreferenceActivity::class.java))
            }
        }.also {
            // Runs in also, after every view above is bound, because showFeatureInfo writes to
            // them.
            MapAppSpecificsProvider.getSpecifics(context).setup(requireContext())

            // showFeatureInfo runs only when both the point and a context exist. featureInfo is
            // assigned afterwards in every case, so a missing "gp" leaves it null.
            arguments?.let { args ->
                val gp = args.getParcelable<GeoPoint>("gp")
                context?.let { ctx ->
                    if (gp != null) showFeatureInfo(ctx, gp)
                }
                featureInfo = gp
            }
        }
    }

    /**
     * Unregisters before super so the listener is gone by the time the fragment is torn down.
     */
    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        /**
         * Just mark preferences as changed (only some are relevant for this dialog).
         * Changed prefs will only be processed once the dialog pops up again.
         */
        if (prefsChanged) {
            // The redraw builds a new waypoint, so a name or elevation fetched earlier is dropped
            // until the lookups run again.
            featureInfo?.let { gp -> context?.let { showFeatureInfo(it, gp) } }
            prefsChanged = false
        }
    }

    /**
     * Only these five keys set the flag; any other key, or a null prefs or key, leaves it as it
     * is.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        prefs ?: return
        key ?: return
        when (key) {
            "mrkr.fetch_loc",
            "mrkr_coord_w3w",
            "mrkr.fetch_height",
            "mrkr_bear",
            "mrkr_dist" -> prefsChanged = true
        }
    }

    /**
     * Uses the measured peek container once layout has happened, plus padding. For example, a 200
     * px container with 16 px padding gives 216 px. Before layout it falls back to the fixed
     * default dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.measuredHeight + resources.getDimensionPixelSize(DimenResIds.peekHeightPadding)
        } else {
            resources.getDimensionPixelSize(DimenResIds.peekHeightDefault)
        }
    }

    override fun isHideable(): Boolean = peekEnabled

    /**
     * Clears overlay 25, the same overlay setupMarkerOverlay draws the marker in. It does nothing
     * outside a TileMapActivity or when there is no overlay manager.
     */
    override fun onSheetClosing() {
        (activity as? TileMapActivity)?.let { act ->
            act.overlayManager?.let { overlayManager ->
                overlayManager.removeOverlay(25)
            }
        }
    }

    override fun onSheetHidden() {
        closeSheet()
    }

    /**
     * With no tracking service, the goto button keeps its layout state. showFeatureInfo also calls
     * this method to refresh the button.
     */
    override fun onServiceBound() {
        trackingService?.let { trackingService ->
            val gotoWaypointId = trackingService.gotoWaypointId
            // The goto button shows "stop" only when goto waits or runs and its waypoint id
            // equals this waypoint's id. A waypoint with no id falls back to 0, which never
            // matches the -1 "not running" value.
            val listener = if (gotoWaypointId != -1L && gotoWaypointId == (waypoint?.id ?: 0L)) {
                btGoto.isSelected = true
                btGoto.setText(StringRes.stopGoto)
                View.OnClickListener { stopTracking() }
            } else {
                btGoto.isSelected = false
                btGoto.setText(StringRes.startGoto)
                View.OnClickListener { gotoWaypoint() }
            }

            btGoto.setOnClickListener(listener)

            // The button is enabled only here, once a service exists to handle the click.
            btGoto.isEnabled = true
        }
    }

    /**
     * Distance is measured from the point to the current location, and bearing from the current
     * location to the point. Bearing is shown only when "mrkr_bear" is true (the default is true).
     * With no current location, distance is hidden and the bearing view is left unchanged.
     */
    override fun showFeatureInfo(ctx: Context, featureInfo: GeoPoint2) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        LocationFactory.currentLocation(ctx)?.let { currentLoc ->
            tvDistance.text = UnitFormatter.formatDistanceDefault(distanceCalc.distanceMeters(featureInfo, currentLoc), null).formatWithValue(ctx)
            tvDistance.visibility = View.VISIBLE

            if (prefs.getBoolean("mrkr_bear", true)) {
                val bearing = distanceCalc.bearingDegrees(currentLoc, featureInfo)
                tvBearing.text =
                    StringBuilder(getString(StringRes.bearing)).append(": ").append(
                        UnitFormatter.formatAngle(bearing.toFloat(), null)
                            .formatWithValue(ctx, Measurement.FormatStyle.NORMAL)
                    ).toString()
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } ?: tvDistance.run { visibility = View.GONE }

        // getInstance must return non-null here; a null result throws at this line.
        val manager = SearchManager.getInstance(ctx)!!
        if (manager.isExtraSuggestionsEnabled(ctx)) {
            btSearchNearby.setOnClickListener { onSearchNearbyClick(featureInfo) }
            btSearchNearby.visibility = View.VISIBLE
        } else {
            btSearchNearby.visibility = View.GONE
        }

        // The same formatted string fills both the coordinate line and the title, until a geocoded
        // name replaces the title.
        coordProvider.formatObjectWithType(ctx, featureInfo, " ").let { coordStr ->
            tvCoords.text = coordStr
            tvName.text = coordStr
            coordsContainer.visibility = View.VISIBLE
        }

        onServiceBound()

        btShare.setOnClickListener { shareWaypoint() }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        this.featureInfo = featureInfo
        // Label starts empty and gets its timestamp from System.currentTimeMillis().
        waypoint = NamedLocation("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())

        updateExtraInfo(ctx, featureInfo)

        scheduleExpand()
    }

    /**
     * When offline, neither lookup starts and the elevation view keeps its current visibility, but
     * the marker overlay is still updated.
     */
    private fun updateExtraInfo(ctx: Context, gp: GeoPoint2) {
        val online = NetworkUtils.isOnline(ctx)
        if (online) {

            PreferenceManager.getDefaultSharedPreferences(ctx).let { prefs ->
                if (prefs.getBoolean("mrkr.fetch_loc", false)) {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            PhotonReverseGeocoder().format(gp)
                        }?.let { name ->
                            if (isAdded) {
                                waypoint?.label = name
                                tvName.text = name
                                // The 100 ms delay lets the new name lay out, so getPeekHeight
                                // measures the container with its final height.
                                containerPeek.postDelayed({
                                    context?.let { ctx -> sheetBehavior?.peekHeight = getPeekHeight(ctx) }
                                }, 100L)
                                scheduleExpand()
                            }
                        }
                    }
                }

                if (prefs.getBoolean("mrkr.fetch_height", false)) {
                    // Expects a "result" array whose first object carries "height". For
                    // {"result":[{"height":512.3}]}, the altitude becomes 512.3f and the view
                    // shows the formatted metres. A missing "result" key or an empty array throws
                    // JSONException, which is logged.
                    MapWebApi.requestAtPointAsync(ctx, gp, { jsonObj ->
                        if (isAdded) {
                            try {
                                val resultJSONArray = jsonObj.getJSONArray("result")
                                val heightJSONObj = resultJSONArray.getJSONObject(0)
                                if (heightJSONObj != null && heightJSONObj.has("height")) {
                                    val height = heightJSONObj.getDouble("height")
                                    waypoint?.altitude = height.toFloat()
                                    tvElevation.text =
                                        getString(StringRes.elevation) + ": " + UnitFormatter.formatMeters(height, null)
                                            .formatWithValue(ctx)
                                    tvElevation.visibility = View.VISIBLE
                                }
                            } catch (e: JSONException) {
                                Logger.logError(e)
                            }
                        }
                    }, object : SignInListener {
                        // Failures are only logged at debug level; the elevation view is not
                        // changed.
                        override fun onError(errorCode: SignInListener.SignInError, msg: String?) {
                            Logger.logDebug(msg)
                        }
                    })
                } else {
                    tvElevation.visibility = View.GONE
                }
            }
        }

        setupMarkerOverlay(ctx, gp, tvCoordsPlugin, online)
    }

    /** Marks the point on the map (the marker overlay, 25); no coordinate plugin is installed here, so its line stays hidden. */
    private fun setupMarkerOverlay(ctx: Context, gp: GeoPoint2, pluginView: TextView, online: Boolean) {
        pluginView.visibility = View.GONE
        // Outside a TileMapActivity nothing is marked. invalidate makes the map redraw with the
        // moved marker.
        val act = activity as? com.miberen.mapapp.TileMapActivity ?: return
        (act.overlayManager?.getOverlay(25) as? app.overlay.WaypointOverlay)?.setWaypoint(GeoPoint(gp.latitude, gp.longitude))
        act.mapView.invalidate()
    }

    /**
     * Opens the coordinate formats dialog for the current point.
     */
    private fun openCoordsDialog() {
        val gp = featureInfo ?: return

        val frag = CoordinateFormatsDialog()
        val args = Bundle()
        // Passes a GeoPoint copy of the point under the "gpoint" key.
        val point = GeoPoint(gp)
        args.putParcelable("gpoint", point)
        frag.arguments = args

        DialogHelper.showDialogIfAlive(activity, frag)
    }

    private fun onSearchNearbyClick(gp: GeoPoint2) {
        (activity as? TileMapActivity)?.let { act ->
            SearchDialogLauncher.launchSearch(act, 2317, LocationFactory.fromGeoPoint(gp))
        }
    }

    /**
     * Returns false only when there is no waypoint. It returns true otherwise, including when the
     * rate reminder is shown and nothing is saved.
     */
    private fun saveWaypoint(): Boolean {
        val wp = waypoint ?: return false

        // Not allow to proceed but just give the reminder.
        if (AppHelper.maybeShowRateReminder(requireActivity())) {
            return true
        }

        // A blank label gets a unique name from the store, based on the localized "waypoint"
        // string. With no context, the label stays blank.
        if (wp.label.isBlank()) {
            context?.apply {
                val wpStore = WaypointStore.get(this)
                wp.label = wpStore.nextUniqueName(getString(SharedStringRes.waypoint))
            }
        }

        /**
         * Show the 'add waypoint' dialog for a final check.
         */
        startActivity(Intent(activity, AddWaypointFromMapActivity::class.java).apply {
            putExtra("wp", wp)
        })

        return true
    }

    private fun shareWaypoint() {
        val wp = waypoint ?: return
        val act = requireActivity()

        // Opens the item list with type 0 and a one-element temporary list holding this waypoint.
        val fragment = DbItemsFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }
        }
        DialogHelper.showDialogIfAlive(act, fragment)
    }

    private fun gotoWaypoint() {
        val wp = waypoint ?: return
        val act = activity ?: return

        (act as? TileMapActivity)?.let { act ->
            val service = act.getTrackingService()

            // An id of -1 or a missing service means the waypoint is stored first. It is inserted
            // with the map zoom level in sourceType, and the new row id is what goto receives.
            if (wp.id == -1L || service == null) {
                val wpStore = WaypointStore.get(act)
                wp.sourceType = act.getMapView().zoomLevel
                val newId = wpStore.insertWaypointRow(wp, false)
                val wpLoc = wp.location
                // With no service, the row is still inserted but no goto starts.
                if (service != null) try {
                    service.startGoto(wpLoc.latitude, wpLoc.longitude, wp.label, newId)

                } catch (e: RemoteException) {
                    Logger.logError(e)
                }
            } else {
                TrackingStarter.startGoto(act, service, wp)
            }

            // The sheet closes on both paths, but not when the activity is not a TileMapActivity.
            closeSheet()
        }
    }

    private fun stopTracking() {
        // Does nothing without a service. onServiceBound attaches this as the goto button's
        // listener only while goto targets this waypoint.
        trackingService?.stopGoto()
    }
}
