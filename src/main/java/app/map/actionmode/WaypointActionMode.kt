/*
 * Runs the action mode for adding a waypoint at the map's crosshair. onCreateActionMode adds three
 * menu items, a custom title view with coordinates and their format name, and a floating save
 * button, and starts a WaypointOverlayPresenter on overlay 1 that writes the crosshair coordinates
 * into that view. Saving builds a NamedLocation from the crosshair point or map center; on Wi-Fi a
 * reverse-geocode request on a coroutine first fills its labels, then EditWaypointDialog opens and
 * the mode is finished. onDestroyActionMode stops the presenter, removes the overlay and button,
 * and restores toolbar and controls. saveBT and tvType are lateinit and set only in
 * onCreateActionMode.
 */
package app.map.actionmode

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.bulkdownload.WaypointStore
import app.dialog2.CoordinateFormatsDialog
import app.dialog2.EditWaypointDialog
import app.geo.AppFiles
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkUtils
import app.geo.ScreenUtils
import app.geo.ViewAnimations
import app.res.BoolRes
import app.res.CommonStringRes
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ColorResIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TiledMapView
import app.overlay.CrosshairOverlay
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo.search.PhotonReverseGeocoder
import geo2.GeoPoint
import geo2.NamedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles an [ActionMode] for adding waypoints.
 */
class WaypointActionMode(
        private val mapActivity: MapActivity
) : ActionMode.Callback {

    /**
     * Set only when overlay 1 exists at creation; buildWaypoint falls back to the map center while
     * it is null.
     */
    private var overlay: CrosshairOverlay? = null
    /**
     * Null before creation, after destruction, and whenever no crosshair overlay was found.
     */
    private var presenter: WaypointOverlayPresenter? = null
    private val appContext = mapActivity.applicationContext
    private val resources = appContext.resources
    private val inflater = mapActivity.layoutInflater
    private lateinit var saveBT: FloatingActionButton
    private lateinit var tvType: TextView

    private val mapView: TiledMapView = mapActivity.getMapView()
    private val rootLayout: RelativeLayout = mapActivity.getRootView()
    private val waypointStore: WaypointStore = WaypointStore.getInstance(appContext)

    private fun saveCurrentLocation() {
        // When the reminder is shown the save is dropped: no waypoint is built and the mode stays
        // open.
        if (AppHelper.maybeShowRateReminder(mapActivity)) {
            return
        }
        val name = appContext.getString(CommonStringRes.waypoint)
        // This generated name is the label unless the address lookup below supplies a road.
        val name2add = waypointStore.nextUniqueName(name)
        val po = buildWaypoint(name2add)
        // The lookup runs only on Wi-Fi; otherwise the editor opens at once with the generated
        // name.
        if (NetworkUtils.isOnWifi(appContext)) {
            fetchDetailsThenOpen(po)
        } else {
            openEditor(po)
        }
    }

    /**
     * Looks up road and address of the waypoint location, then opens the editor. The editor is
     * also opened when the lookup gives no usable result.
     */
    private fun fetchDetailsThenOpen(po: NamedLocation) {
        mapActivity.showProgressFragment(appContext.getString(StringRes.addressLookupProgress))
        // The scope is not tied to the activity, so the result is only applied after
        // DeviceUtils.isActivityUsable confirms the activity can still be used.
        CoroutineScope(Dispatchers.Main).launch {
            val client = PhotonReverseGeocoder()
            val result = withContext(Dispatchers.IO) {
                val location = po.location
                val url = client.buildReverseUrl(location.getLatitude(), location.getLongitude())
                // The request runs on the IO dispatcher; the coroutine resumes on Main with the
                // result.
                AppFiles().fetch(url, 1000, 1500)
            }
            val json = result.result
            // A null body or an unusable activity skips parsing, so the label keeps the generated
            // name.
            if (json != null && DeviceUtils.isActivityUsable(mapActivity)) {
                try {
                    val jo = JSONObject(json)
                    val road = client.parseRoad(jo)
                    val address2 = client.parseAddress(jo)
                    // label changes only when a road is found, while label2 is overwritten with
                    // whatever parseAddress returns.
                    if (road != null) {
                        po.label = road
                    }
                    po.label2 = address2
                } catch (e: JSONException) {
                    Logger.logException(e)
                }
                // A blank label is replaced by a unique name built from an empty base.
                if (po.label.isBlank()) {
                    po.label = waypointStore.nextUniqueName("")
                }
            }
            mapActivity.dismissProgressFragment()
            openEditor(po)
        }
    }

    private fun openEditor(po: NamedLocation) {
        val dlgNewWP = EditWaypointDialog()
        val args = Bundle()
        args.putBoolean("show_folders", true)
        // The waypoint reaches the dialog as a Parcelable under "wp_parc".
        args.putParcelable("wp_parc", po)
        dlgNewWP.arguments = args
        DialogHelper.showDialogIfAlive(mapActivity, dlgNewWP)
        // The dialog is shown first, then the mode is finished through the controller's reference.
        mapActivity.mapController?.addWpActionMode?.finish()
    }

    private fun loadTypeFromPrefs(): LocationFormatter {
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val formatter = CoordFormatFactory.fromPrefs(appContext, prefs)

        // Writes to tvType, so this needs onCreateActionMode to have assigned it.
        tvType.text = formatter.getFormatName(appContext)
        return formatter
    }

    /**
     * Reloads the coordinate format from the preferences and passes it to the presenter.
     */
    fun updatePresenterType() {
        // With no presenter the argument is not evaluated, so tvType is not read and nothing
        // changes.
        presenter?.setFormatter(loadTypeFromPrefs())
    }

    /**
     * Event Handling for Action Items
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            SAVE_WP_MENUITEM_ID -> {
                saveCurrentLocation()
                true
            }

            MANUAL_WP_MENUITEM_ID -> {
                // Manual entry starts from the map center, not from the crosshair point.
                val center = mapView.getMapCenter()
                mapActivity.addWaypointFromCoordinates(center.latitude, center.longitude)
                mapActivity.mapController?.addWpActionMode?.finish()
                true
            }

            IMPORT_WP_MENUITEM_ID -> {
                try {
                    // The class name is read from a string resource at runtime; if it cannot be
                    // loaded, the error is logged and the click is reported as not handled.
                    val cls = Class.forName(appContext.getString(StringRes.importActivityClass))
                    mapActivity.startActivity(Intent(appContext, cls))
                    true
                } catch (e: ClassNotFoundException) {
                    Logger.logException(e)
                    false
                }
            }

            else -> false
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

        menu.add(Menu.NONE, SAVE_WP_MENUITEM_ID, Menu.NONE, StringRes.addWaypoint)
                .setIcon(DrawableResIds.icAddWaypoint).also {
                    // The save item is shown as an action if any of four checks holds: the forced
                    // flag, the tablet flag, a large screen or an extra-large screen; a
                    // normal-size phone with both flags false gets it in the overflow menu.
                    val forceShowAsAction = resources.getBoolean(BoolRes.forceShowAsAction)
                    val preferTablet = resources.getBoolean(ColorResIds.preferTablet)
                    val screenLayoutSize = ScreenUtils.getScreenLayoutSize(appContext)
                    if (forceShowAsAction || preferTablet
                            || screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                            || screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                    ) {
                        it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    } else {
                        it.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    }
                }
        menu.add(Menu.NONE, MANUAL_WP_MENUITEM_ID, Menu.NONE, StringRes.enterCoordinates)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, IMPORT_WP_MENUITEM_ID, Menu.NONE, StringRes.importWaypoints)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Inflated without a parent because it becomes the action mode's custom view.
        val view = inflater.inflate(LayoutIds.actionModeAddWaypoint, null)

        val coordView = view.findViewById<TextView>(ResourceIds.tvCoords)
        tvType = view.findViewById(ResourceIds.tvType)

        mode.customView = view

        // Tapping the title view opens the coordinate format dialog for the current map center.
        view.setOnClickListener {
            val mp = mapView.getMapCenter()
            val dlg = CoordinateFormatsDialog()
            val args = Bundle()
            args.putParcelable("gpoint", mp)
            dlg.arguments = args
            DialogHelper.showDialogIfAlive(mapActivity, dlg)
        }

        // Inflating against rootLayout without attaching gives RelativeLayout.LayoutParams, which
        // the cast on the next line relies on.
        saveBT = inflater.inflate(LayoutIds.fabSaveWaypoint, rootLayout, false) as FloatingActionButton
        val params = saveBT.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        rootLayout.addView(saveBT, params)

        ViewAnimations.fadeIn(mapActivity, saveBT)

        saveBT.setOnClickListener {
            saveCurrentLocation()
        }

        // Called after tvType is assigned, because loadTypeFromPrefs writes the format name into
        // it.
        val format = loadTypeFromPrefs()

        val overlayManager = mapActivity.overlayManager
        // layer id 1: crosshair overlay
        val crosshairOverlay = overlayManager?.getOverlay(1) as CrosshairOverlay?
        mapActivity.hideToolbar()
        mapActivity.dispatchPendingCallback()
        mapActivity.showNorthUpButton()
        mapActivity.updateOverlayControl()
        mapActivity.hideZoomControlsIfVisible()

        // Without a crosshair overlay no presenter runs and saves fall back to the map center.
        crosshairOverlay?.let { safeOverlay ->
            WaypointOverlayPresenter(
                    mapView, safeOverlay, format, coordView
            ).also {
                it.start()
                presenter = it
            }
            overlay = safeOverlay
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The presenter is stopped before its overlay is removed below.
        presenter?.stop()
        presenter = null

        val overlayManager = mapActivity.overlayManager
        overlayManager?.removeOverlay(1)
        mapActivity.showToolbar()
        mapActivity.showZoomControls()
        mapActivity.updateNorthUpButton()
        mapActivity.hideMapDatafields()

        // The save button added in onCreateActionMode is faded out and taken off rootLayout.
        ViewAnimations.fadeOutAndRemove(appContext, rootLayout, saveBT)

        // Clears the controller's reference, which openEditor and the manual-entry item use to
        // finish this mode.
        mapActivity.mapController?.addWpActionMode = null
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    /**
     * Create a <code>NamedLocation</code> from the crosshair position or, if that is not
     * available, from the current map center.
     *
     * @return The new NamedLocation.
     */
    private fun buildWaypoint(label: String): NamedLocation {
        // Filled in place by either screenToLatLon or resolveMapCenter below.
        val point = GeoPoint()

        val overlay = overlay

        // The crosshair's screen point is used only once the overlay reports sized; before that
        // the map center is used.
        if (overlay != null && overlay.sized) {
            val pt = overlay.toScreenPoint(null)
            mapView.screenToLatLon(pt.x.toFloat(), pt.y.toFloat(), point)
        } else {
            mapView.resolveMapCenter(point)
        }

        // The label is stored with the creation time in milliseconds and the current zoom level.
        return NamedLocation(label, point.latitude, point.longitude, System.currentTimeMillis(),
                mapView.getZoomLevel())
    }

    /**
     * These ids use the same values as TrimBBoxActionMode's; each callback only handles the menu
     * it builds itself.
     */
    companion object {

        /**
         * Action mode id for add waypoint  menu item.
         */
        const val SAVE_WP_MENUITEM_ID = 101

        /**
         * The id of the "Enter manually" menu item.
         */
        const val MANUAL_WP_MENUITEM_ID = SAVE_WP_MENUITEM_ID + 1

        /**
         * The id of the "Import waypoints" menu item
         */
        const val IMPORT_WP_MENUITEM_ID = SAVE_WP_MENUITEM_ID + 2
    }
}
