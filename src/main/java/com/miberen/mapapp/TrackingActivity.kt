/*
 * Drives a tracking service binder from an activity's options menu, its dialogs and its permission
 * results. buildOptionsMenu turns the service's recording state bitmask into menu items, and
 * onOptionsItemSelected maps each chosen item to a binder call, a TrackingStarter helper or a list
 * dialog. Dialog outcomes come back through onDialogResult, keyed by request code. Permission
 * grants come back through onRequestPermissionsResult, where each request code resumes the
 * location-dependent action that asked for the permission. Binder calls made directly here are
 * skipped while service is null, and several wrappers log a RemoteException instead of letting it
 * escape.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.wizard.WizardLauncher
import common.CommonStrings
import app.bulkdownload.TrackDatabase
import app.dialog2.AlertDialogFragment
import app.dialog2.RouteListFragment
import app.dialog2.WaypointListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo2.NamedLocation
import app.stops.UsedStopLocationsDialogFragment
import app.geo.BitMaskUtils
import app.geo.DialogHelper
import app.geo.LocationFactory
import app.geo.Logger
import app.geo.MapImporter
import app.geo.PermissionUtils

abstract class TrackingActivity: AppCompatActivity(), AlertDialogFragment.Callback {

    /**
     * Resolved on first access; in this class that first access happens inside the IO-dispatcher
     * block of onDialogResult.
     */
    protected val database by lazy {
        TrackDatabase.getOrCompute(applicationContext)
    }

    /**
     * May be null; the menu handlers and public actions then fall through without calling the
     * service.
     */
    var service: TrackingService.TrackingBinder? = null
    /**
     * Holds the recording submenu from the last buildOptionsMenu call that got past the GPS and
     * store check.
     */
    protected var trackingMenu: SubMenu? = null
        private set

    /**
     * Handle positive results from dialogs.
     */
    override fun onDialogResult(requestCode: Int, intent: Intent?) {
        // Four request codes lead to the same startTrackRecord call; only RQ_STOP_FAILED does
        // other work.
        when (requestCode) {
            23169, 23170 -> service?.startTrackRecord()
            // The action code set by showStopDialog.
            RQ_STOP_FAILED -> {
                // The deletion runs on the IO dispatcher, and the toast is shown only after it
                // returns, back on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        database.deleteTrack(64558L)
                    }
                    Toast.makeText(this@TrackingActivity, StringRes.settingsUnavailable, Toast.LENGTH_SHORT).show()
                }
            }
            236575, 5675345 -> service?.startTrackRecord()
        }
    }

    /**
     * Negative, neutral and dismiss outcomes take no action for any request code.
     */
    override fun onDialogNegative(requestCode: Int, intent: Intent?) {
    }

    override fun onDialogNeutral(requestCode: Int) {
    }

    override fun onDialogDismissed(requestCode: Int) {
    }

    /**
     * Build the options menu.
     *
     * @param recordingState the recording state
     * @return true if the options menu was created, false on Amazon devices without GPS
     */
    protected fun buildOptionsMenu(menu: Menu, recordingState: Int): Boolean {
        // The menu is dropped only when the device has no GPS feature and the build targets the
        // Amazon store; either a GPS feature or another store is enough to show it.
        val showOptionsMenu = AppHelper.hasGpsFeature(this) || AppFlavor.INSTANCE.store != StoreType.AMAZON
        if (!showOptionsMenu) {
            return false
        }

        // Base items are added first, so they come before the recording submenu in insertion
        // order.
        addBaseMenuItems(menu, recordingState)

        trackingMenu = buildRecordingMenu(menu, recordingState)
        return true
    }

    /**
     * Builds the recording submenu from three flags of recordingState: one chooses between stop
     * and start, one chooses between resume and pause, and one adds a route-stop item. A sync item
     * follows when at least two of these flags are set.
     */
    private fun buildRecordingMenu(menu: Menu, recordingState: Int): SubMenu {
        // Each hasFlag result below drives the choices and the actionsAvailable count that follow.
        val tracking = BitMaskUtils.hasFlag(recordingState, 528)
        val trackingPaused = BitMaskUtils.hasFlag(recordingState, 1056)
        val routing = BitMaskUtils.hasFlag(recordingState, 2112)

        var actionsAvailable = 0

        val trackingMenu = menu.addSubMenu(StringRes.recordingTitle)
        menu.setGroupCheckable(R.id.OPTIONS_RECORDING, true, false)
        // While tracking, the item is checked and maps to OPT_RECORD_STOP; otherwise it is the
        // unchecked OPT_RECORD_START, disabled while the paused flag is set.
        if (tracking) {
            actionsAvailable++
            trackingMenu.add(R.id.OPTIONS_RECORDING, R.id.OPT_RECORD_STOP, 0, StringRes.recordLabel)
                .apply {
                    setIcon(RouteIcons.getLayoutIcon(recordingState))
                    isCheckable = true
                    isChecked = true
                }
        } else {
            trackingMenu.add(R.id.OPTIONS_RECORDING, R.id.OPT_RECORD_START, 0, StringRes.recordLabel)
                .apply {
                    setIcon(RouteIcons.getLayoutIcon(recordingState))
                    isCheckable = true
                    isChecked = false
                    isEnabled = !trackingPaused
                }
        }

        if (trackingPaused) {
            actionsAvailable++
            trackingMenu.add(R.id.OPTIONS_RECORDING, R.id.OPT_RECORD_RESUME, 0, CommonStrings.playPause)
                    .apply {
                        setIcon(RouteIcons.getSizeIcon(recordingState))
                        isCheckable = true
                        isChecked = true
                    }
        } else {
            // The pause slot is disabled while the tracking flag is set; for example, with
            // tracking set and paused clear, the menu shows a checked stop item and a disabled
            // pause item.
            trackingMenu.add(R.id.OPTIONS_RECORDING, R.id.OPT_RECORD_PAUSE, 0, StringRes.routesLabel)
                .apply {
                    setIcon(RouteIcons.getSizeIcon(recordingState))
                    isCheckable = true
                    isChecked = false
                    isEnabled = !tracking
            }
        }

        if (routing) {
            actionsAvailable++
            trackingMenu.add(R.id.OPTIONS_RECORDING, R.id.OPT_ROUTE_STOP, 0, CommonStrings.playPause)
                .apply {
                    setIcon(RouteIcons.getAlignmentIcon(recordingState))
                    isCheckable = true
                    isChecked = true
                }
        }

        // With tracking and routing both set, the count is 2 and sync is added; with tracking
        // alone, the count is 1 and no sync item appears.
        if (actionsAvailable > 1) {
            trackingMenu.add(R.id.OPTIONS_RECORDING, R.id.OPT_RECORD_SYNC, 0, StringRes.syncTrack).apply {
                setIcon(DrawableIds.icSync)
            }
        }

        // set main recording menu item icon
        trackingMenu.item.apply {
            setIcon(RouteIcons.getPositionIcon(recordingState))
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        return trackingMenu
    }

    /**
     * When the first mask is clear, a single toggle item is shown; when it is set, a submenu
     * offers pause or resume, chosen by a second mask, plus a sync item.
     */
    private fun addBaseMenuItems(menu: Menu, recordingState: Int) {
        if (!BitMaskUtils.hasFlag(recordingState, 384)) {
            menu.add(0, R.id.OPT_TOGGLE_LAYOUT, 0, StringRes.trackingOptions)
                .apply {
                    setIcon(RouteIcons.getUnitsLabel(applicationContext, recordingState))
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
        } else {
            menu.addSubMenu(0, R.id.OPT_RECORDING_SUBMENU, 0, StringRes.trackingOptions).apply {
                if (BitMaskUtils.hasFlag(recordingState, 256)) {
                    // The OPT_TRACK_* ids come from this class's constants rather than R.id, and
                    // onOptionsItemSelected matches them in the same when.
                    add(0, OPT_TRACK_RESUME, 0, StringRes.resumeRecord)
                        .apply {
                            setIcon(DrawableIds.icResume)
                        }
                } else {
                    add(0, OPT_TRACK_PAUSE, 0, StringRes.pauseRecord)
                        .apply {
                            setIcon(DrawableIds.icPause)
                        }
                }

                add(0, OPT_TRACK_SYNC, 0, StringRes.syncService).apply {
                    setIcon(DrawableIds.icSync)
                }

                item.apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    setIcon(RouteIcons.getUnitsLabel(applicationContext, recordingState))
                }
            }
        }
    }

    /**
     * Default handling for menu item selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu ids are not handled by methods named after them, for example OPT_RECORD_STOP calls
        // stopGoto, so check the target before changing a branch.
        when (item.itemId) {
            // A when takes its first matching branch, so these local ids and the R.id values must
            // stay distinct for each item to reach its own handler.
            R.id.OPT_TOGGLE_LAYOUT -> {
                toggleRecording()
                return true
            }
            OPT_TRACK_PAUSE -> {
                service?.pauseTrackRecord()
                return true
            }
            OPT_TRACK_SYNC -> {
                syncServiceState()
                return true
            }
            OPT_TRACK_RESUME -> {
                service?.resumeTrackRecord()
                return true
            }
            R.id.OPT_RECORD_STOP -> {
                stopGoto()
                return true
            }
            R.id.OPT_RECORD_RESUME -> {
                pauseTracking()
                return true
            }
            R.id.OPT_RECORD_START -> {
                // Both dialog branches stop early, and still consume the click, when
                // ensureGpsEnabled returns false.
                if (!TrackingStarter.ensureGpsEnabled(this)) {
                    return true
                }

                val location = LocationFactory.currentLocation(this)
                val dialog = RouteListFragment()
                // The current location is passed as "orderLoc" only when one is known; otherwise
                // the dialog opens without arguments.
                location?.also { loc ->
                    val args = Bundle()
                    args.putParcelable("orderLoc", loc)
                    dialog.arguments = args
                }
                DialogHelper.showDialogIfAlive(this, dialog)
                return true
            }
            R.id.OPT_ROUTE_STOP -> {
                resumeTracking()
                return true
            }
            R.id.OPT_RECORD_PAUSE -> {
                if (!TrackingStarter.ensureGpsEnabled(this)) {
                    return true
                }

                val dialog = WaypointListFragment()
                LocationFactory.currentLocation(this)?.also { loc ->
                    val args = Bundle()
                    args.putParcelable("orderLoc", loc)
                    dialog.arguments = args
                }
                DialogHelper.showDialogIfAlive(this, dialog)
                return true
            }
            R.id.OPT_RECORD_SYNC -> {
                // service is passed even when it is null; the null case is left to
                // TrackingStarter.
                TrackingStarter.syncTrackState(service)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each of these small wrappers logs a RemoteException from the binder rather than letting it
     * reach the menu handler.
     */
    private fun stopGoto() {
        try {
            service?.stopGoto()
        } catch (e: RemoteException) {
            Logger.logError(e)
        }
    }

    private fun resumeTracking() {
        try {
            service?.stopRouting()
        } catch (e: RemoteException) {
            Logger.logError(e)
        }
    }

    private fun pauseTracking() {
        try {
            service?.stopRouting()
        } catch (e: RemoteException) {
            Logger.logError(e)
        }
    }

    /**
     * Stop the current track and display the stop-dialog.
     */
    fun showStopDialog() {
        // The record is stopped before the dialog appears; if the binder throws, the error is
        // logged and the dialog is still shown.
        try {
            service?.stopTrackRecord()
        } catch (e: RemoteException) {
            Logger.logError(e)
        }

        val dialog = AlertDialogFragment()
        val args = Bundle()
        args.putString("title", getString(StringRes.stopTitle))
        args.putString("msg", getString(StringRes.stopMessage))
        args.putString("bt.pos.txt", getString(StringRes.stopTitle))
        // This action code is the one that onDialogResult matches in its RQ_STOP_FAILED branch.
        args.putInt("action", RQ_STOP_FAILED)
        dialog.arguments = args
        DialogHelper.showDialogIfAlive(this, dialog)
    }

    /**
     * Stop the current track record and start a new recording.
     *
     * @param name the name for the new track
     * @param activity the activity label
     * @param desc the description
     */
    fun beginRecording(name: String, activity: String, desc: String, folderId: Long) {
        // Nothing happens without a binder; if stopTrackRecord throws, the save-and-export step is
        // skipped and the error is logged.
        service?.also { binder ->
            try {
                binder.stopTrackRecord()
                beginRecordingOnService(name, activity, desc, folderId)
            } catch (e: RemoteException) {
                Logger.logError(e)
            }
        }
    }

    private fun beginRecordingOnService(name: String, activity: String, desc: String, folderId: Long) {
        TrackingStarter.saveTrackAndExport(this, name, activity, desc, folderId)
    }

    private fun syncServiceState() {
        try {
            // onTrackButtonClicked receives service even when it is null.
            TrackingStarter.onTrackButtonClicked(this, service)
        } catch (e: RemoteException) {
            Logger.logError(e)
        }
    }

    /**
     * Start goto to a way-point.
     *
     * @param wayPoint the way-point goto leads to
     */
    fun startGoto(wayPoint: NamedLocation) {
        // Without a binder the request is dropped without notice.
        val binder = service ?: return
        TrackingStarter.startGoto(this, binder, wayPoint)
    }

    open fun startRouting(routeId: Long) {
        val binder = service ?: return
        TrackingStarter.startRouting(this, binder, routeId)
    }

    /**
     * Resume a paused track record, otherwise let the service state be synced.
     */
    protected fun toggleRecording() {
        // A null service counts as state 0, so no flag is set and the sync path runs.
        val recordingState = service?.currentState ?: 0
        if (BitMaskUtils.hasFlag(recordingState, 256)) {
            service?.resumeTrackRecord()
        } else {
            syncServiceState()
        }
    }

    /**
     * Show the list of used stop locations, if there are any.
     */
    protected fun showStopLocationsDialog() {
        // Returns without showing anything when the service is null or has no stops.
        val stopList = service?.getStopList()
        if (stopList.isNullOrEmpty()) return

        val dialogFragment = UsedStopLocationsDialogFragment()
        // The service and the list are handed over through static fields of the dialog class
        // rather than arguments, and they are set before the dialog is shown.
        UsedStopLocationsDialogFragment.selectedService = service
        UsedStopLocationsDialogFragment.stopLocations = stopList
        DialogHelper.showDialog(supportFragmentManager, dialogFragment, "stopLocsDlg")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request codes owned by the wizard are consumed here and never reach the branches below.
        if (WizardLauncher.onPermissionResult(this, requestCode)) {
            return
        }
        // An empty result array, which Android delivers when a request is cancelled, stops here;
        // this also keeps grantResults[0] below in range.
        if (grantResults.isEmpty()) {
            return
        }
        // Codes 18 to 21 each resume one action once fine location is granted: locate-me, goto to
        // the last waypoint, a new track record, or the pending route.
        when (requestCode) {
            18 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    service?.startLocateMe()
                }
            }
            19 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    // Nothing starts when TrackingStarter has no last waypoint stored.
                    TrackingStarter.getLastWaypoint()?.also { curWP ->
                        service?.startGoto(curWP.latitude, curWP.longitude, curWP.label, curWP.id)
                    }
                }
            }
            20 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    service?.startTrackRecord()
                }
            }
            21 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    val pendingRouteId = TrackingStarter.getPendingRouteId()
                    // -1 marks that no route is pending.
                    if (pendingRouteId != -1L) {
                        service?.startRouting(pendingRouteId)
                    }
                }
            }
            else -> {
                // Any other code reaches MapImporter only when the first result is granted and the
                // code is not 2400.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode != 2400) {
                    MapImporter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
                }
            }
        }
    }

    companion object {
        private const val RQ_STOP_FAILED = 35884
        private const val OPT_TRACK_PAUSE = 160904
        private const val OPT_TRACK_SYNC = 160905
        private const val OPT_TRACK_RESUME = 160906
    }
}
