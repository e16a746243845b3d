/*
 * Shows details for one location in a bottom sheet. The location arrives as the payload or through
 * updateLocation and is stored in a view model shared across the activity. That view model's
 * LiveData fields fill the peek and detail views. After the tracking service binds, a listener
 * passes each fix to the view model on the UI thread, and onPause removes the listener. Buttons
 * open a coordinate-format dialog, an add-waypoint flow that first tries reverse geocoding when
 * online, a list dialog, a configuration activity, or close the sheet.
 */
package app.waypoint

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.dialog2.CoordinateFormatsDialog
import app.dialog2.DbItemsFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkUtils
import app.navigation.NavigationState
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingCallback
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView
import geo.search.PhotonReverseGeocoder
import geo.search.format
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.Orientation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes

class WaypointInfoFragment2 : BaseSheetFragment<Location>() {

    /**
     * Scoped to the host activity, so the stored location outlives this fragment's view and is
     * shared with other fragments of that activity.
     */
    private val viewModel: RouteLocationViewModel by activityViewModels()

    /**
     * Assigned in onCreateView. getPeekHeight and the tracking listener read it, so calling either
     * before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageViewWRecycle

    /**
     * Read in onCreateView and used as both the width and the height of the icon bitmap.
     */
    private var peekIconSize = 0

    /**
     * A single instance, so the same object is registered on bind and unregistered in onPause.
     */
    private val trackingListener = TrackingListener()

    private inner class TrackingListener : TrackingCallback {
        // asBinder returns this same binder on every call, giving the callback a fixed identity.
        private val binderToken = android.os.Binder()
        override fun asBinder(): android.os.IBinder = binderToken

        override fun onLocation(loc: Location?, orientation: Orientation?) {

            // post runs the update on the view's UI thread, whatever thread delivered the
            // callback.
            containerPeek.post {
                viewModel.applyUpdate(loc, orientation)
            }
        }

        // Only location fixes matter to this sheet; other tracking events do nothing.
        override fun onStateChanged(route: Int, top: Int) {}
        override fun onNextRoutePoint(trackPt: GeoPoint) {}
        override fun onTrackFinished(dist: Long) {}
        override fun onLocationProcessed(loc: Location?, orientation: Orientation?, trackPt: Boolean) {}
        override fun onNavigationState(state: NavigationState) {}
    }

    override fun isHideable(): Boolean {
        // peekEnabled is a constant true, so the sheet always reports itself as hideable.
        return peekEnabled
    }

    private fun showView(target: View) {
        // Writes visibility only when it would change.
        if (target.visibility != View.VISIBLE) {
            target.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val sc = inflater.inflate(LayoutIds.waypointInfoSheet, container, false)
        containerPeek = sc.findViewById(ResourceIds.containerPeek)
        containerPeek.setOnClickListener {
            // Does nothing until the view model holds a location.
            val loc = viewModel.getCurrentLocation() ?: return@setOnClickListener

            val dlg = CoordinateFormatsDialog()
            dlg.arguments = Bundle().also { it.putParcelable("gpoint", loc.point) }
            DialogHelper.showDialogIfAlive(activity, dlg)
        }
        ivIcon = sc.findViewById(ResourceIds.ivIcon)

        peekIconSize = resources.getDimensionPixelSize(DimenResIds.peekIconSize)

        sc.findViewById<InlineLabelAndValueView>(ResourceIds.ilavAccuracy).apply {

            // Each observer is tied to viewLifecycleOwner, so it stops when the view is destroyed
            // and is not duplicated when the view is recreated.
            viewModel.getAccuracyData().observe(viewLifecycleOwner) {
                setValueText(it)
            }
        }
        sc.findViewById<InlineLabelAndValueView>(ResourceIds.ilavAltitude).apply {

            viewModel.getAltitudeData().observe(viewLifecycleOwner) {
                setValueText(it)
            }
        }
        sc.findViewById<InlineLabelAndValueView>(ResourceIds.ilavRouteDistance).apply {
            // Shows the placeholder before the first emission, and again whenever the emitted
            // value is null.
            setValueText(getString(StringRes.noValue))
            viewModel.getRouteDistanceData().observe(viewLifecycleOwner) {
                setValueText(it ?: getString(StringRes.noValue))
            }
        }
        sc.findViewById<TextView>(ResourceIds.tvOrientationAdd).apply {

            // A null label hides the view with GONE, so it takes no space. Any text shows the view
            // again.
            viewModel.getRouteLabelData().observe(viewLifecycleOwner) { labelText ->
                if (labelText != null) {
                    text = labelText
                    showView(this)
                } else visibility = View.GONE
            }
        }
        sc.findViewById<TextView>(ResourceIds.tvTrackedTime).apply {
            viewModel.getTimeData().observe(viewLifecycleOwner) {
                text = it
            }
        }
        sc.findViewById<TextView>(ResourceIds.tvProvider).apply {
            viewModel.getProviderData().observe(viewLifecycleOwner) {
                text = it
                scheduleExpand()
            }
        }
        sc.findViewById<TextView>(ResourceIds.tvPosition).apply {
            viewModel.getPositionData().observe(viewLifecycleOwner) {
                text = it
            }
        }

        sc.findViewById<Button>(ResourceIds.btnDistance).setOnClickListener {
            addWaypointIfAllowed()
        }

        sc.findViewById<Button>(ResourceIds.btnAddToList).setOnClickListener {
            onAddToListClick()
        }

        sc.findViewById<Button>(ResourceIds.btnConfig).setOnClickListener {
            onConfigureClick()
        }

        sc.findViewById<Button>(ResourceIds.btnClose).setOnClickListener {
            onCloseClick()
        }

        // With no payload, the view model keeps whatever location it already held.
        payload?.let {
            viewModel.setLocation(it)
        }

        return sc
    }

    override fun onResume() {
        super.onResume()
        // Redraws the location icon on every resume.
        loadMapIcon()
    }

    override fun onPause() {
        // Nothing to remove while trackingService is null.
        trackingService?.unregisterCallback(trackingListener)
        super.onPause()
    }

    private fun onAddToListClick() {
        openWaypointEditor()
    }

    private fun onConfigureClick() {
        openConfiguredActivity()
    }

    private fun onCloseClick() {
        closeSheet()
    }

    private fun openConfiguredActivity() {
        try {
            val ctx = requireContext()
            // the activity class name comes from a string resource
            val cls = Class.forName(ctx.getString(com.miberen.mapapp.StringRes.configActivityClassName))
            val i = Intent(ctx, cls)
            startActivity(i)

        } catch (e: ClassNotFoundException) {
            Logger.logException(e)
        }
    }

    private fun loadMapIcon() {
        // The cast requires the host to be a TileMapActivity. Without overlays or a location
        // overlay, the icon is left unchanged.
        val mapActivity = activity as TileMapActivity

        val mapData = mapActivity.overlayManager ?: return

        val locationOverlay = mapData.getLocationOverlay() ?: return

        CoroutineScope(Dispatchers.Main).launch {

            // Drawing happens on the Default dispatcher. The finished bitmap is set on the main
            // thread after withContext returns.
            val bm = withContext(Dispatchers.Default) {
                val bitmap = Bitmap.createBitmap(peekIconSize, peekIconSize, Bitmap.Config.ARGB_8888)
                val c = Canvas(bitmap)
                // The overlay is drawn at 0.79 scale onto the square bitmap of peekIconSize
                // pixels.
                locationOverlay.drawScaled(c, 0.79f)
                bitmap
            }

            ivIcon.setImageBitmap(bm)
        }
    }

    fun updateLocation(ctx: Context, featureInfo: Location) {
        // Setting the location makes every observer in onCreateView refresh its view.
        viewModel.setLocation(featureInfo)
    }

    override fun getPeekHeight(ctx: Context): Int {
        // Before the first layout the height is not yet measured, so a default dimension stands
        // in.
        return if (containerPeek.isLaidOut) containerPeek.height else resources.getDimensionPixelSize(
            DimenResIds.peekDefaultHeight
        )
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        super.onServiceBound(service)
        // Registration waits for the service binding and is undone in onPause.
        service.registerCallback(trackingListener)
    }

    private val peekEnabled = true

    private fun addWaypointIfAllowed(): Boolean {

        // Returns false only when no location is set. Showing the rate reminder instead of adding
        // still counts as handled and returns true.
        val loc = viewModel.getCurrentLocation() ?: return false
        val activity = requireActivity()
        if (AppHelper.maybeShowRateReminder(activity)) {
            return true
        }

        val ctx = activity.applicationContext
        // When online, a progress fragment covers a reverse-geocode lookup on the IO dispatcher
        // before the editor opens. When offline, the editor opens at once with the existing label.
        if (NetworkUtils.isOnline(ctx)) {
            CoroutineScope(Dispatchers.Main).launch {
                (activity as TileMapActivity).showProgressFragment(getString(StringRes.lookupInProgress))
                val rgcThreaded = withContext(Dispatchers.IO) {
                    val rgc = PhotonReverseGeocoder()
                    rgc.format(loc)
                }
                (activity as TileMapActivity).dismissProgressFragment()
                // A null geocoding result leaves the existing label in place.
                rgcThreaded?.let { loc.label = it }
                launchAddWaypoint(activity, loc)
            }
        } else {
            launchAddWaypoint(activity, loc)
        }
        return true
    }

    private fun openWaypointEditor() {
        val loc = viewModel.getCurrentLocation() ?: return
        val activity = requireActivity()
        val itemsDialog = DbItemsFragment()
        itemsDialog.arguments = Bundle().apply {
            putInt("dbItemType", 0)
            // The current location is passed as a one-item list of temporary waypoints.
            putParcelableArrayList("tmpWPs", ArrayList<NamedLocation>().also {
                it.add(loc)
            })
        }
        DialogHelper.showDialogIfAlive(activity, itemsDialog)
    }

    private fun launchAddWaypoint(activity: Activity, loc: NamedLocation) {
        val i = Intent(activity, AddWaypointFromMapActivity::class.java)
        i.putExtra("wp", loc)
        activity.startActivity(i)
        // The sheet closes once the add-waypoint activity has been started.
        closeSheet()
    }
}
