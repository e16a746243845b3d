/*
 * Starts and stops track recording, goto navigation, routing and locate-me on a tracking service
 * binder, with each start gated by location permission and GPS checks. The public entry points
 * call the private permission requesters, and a false result means a request or dialog is now
 * showing. The caller is then expected to retry after the user answers, using getLastWaypoint or
 * getPendingRouteId to recover the arguments. The object keeps shared mutable state: the last
 * waypoint, the pending route id and a flag that limits the pre-start dialogs. Save and delete
 * work runs on IO coroutines, then returns to the main thread for toasts, dialogs and activity
 * starts.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.bulkdownload.TrackDatabase
import app.dialog2.ConfirmDialogFragment2
import app.dialog2.LocationPermissionDialog
import app.dialog2.LocationSettingsDialogFragment
import app.dialog2.PowerSaveDialog
import app.dialog2.SystemCheckDialogFragment
import generalres.StringRes
import app.geo.BatteryOptimizationHelper
import app.geo.BitMaskUtils
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PermissionUtils
import app.geo.ScreenUtils
import geo2.NamedLocation
import geo2.TrackInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sharedres.ResStrings

/**
 * Helper functions for tracking.
 */
object TrackingStarter {

    /**
     * Holds the waypoint from the latest startGoto call, even when that call then returns false
     * for a missing permission or disabled GPS, so the caller can retry with it after the user
     * responds.
     */
    private var lastWaypoint: NamedLocation? = null
    /**
     * Set by startRouting before the permission and GPS checks, so the route id is still known when
     * the permission result or settings dialog comes back; -1 means none was set yet.
     */
    private var pendingRouteId: Long = -1L

    /**
     * Set after promptTrackStart shows either the battery-optimization confirm or the system-check
     * dialog. Nothing in this object resets it, so after the first such dialog every later start
     * skips both dialogs and goes straight to startTracking.
     */
    private var dialogShown = false

    /**
     * Check if the app has the Location permission under all circumstances.
     *
     * @return 'true' if the app has the required permissions, 'false' otherwise.
     */
    private fun requestLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {
        // Amazon devices without GPS need no location permission here
        if (AppFlavor.INSTANCE.store == StoreType.AMAZON) {
            if (!AppHelper.hasGpsFeature(activity)) {
                // Returns true without checking any permission, so callers carry on as if access
                // were granted.
                return true
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // handle runtime permissions (since API 23)
            val ctx: Context = activity.applicationContext
            // The permission depends on GPS state: with the GPS provider on, fine location is
            // checked; with GPS off or no GPS hardware, coarse location is enough.
            val permission = if (isGpsEnabled(ctx)) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
            val permissionCheck = ContextCompat.checkSelfPermission(activity, permission)
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // False means a request is in flight; its result reaches the activity under
                // requestCode, not this method.
                PermissionUtils.requestPermissionWithRationale(activity, permission, requestCode)
                return false
            }
        }
        return true
    }

    /**
     * Check if the app has fine location permission to access the satellite gps system.
     */
    private fun requestFineLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {
        // Below API 23 permissions are granted at install time, so this falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            if (permissionCheck) {
                // On API 29 and up, when a rationale is due the app shows its own
                // LocationPermissionDialog carrying the request code under "reqCode"; otherwise
                // the system prompt is shown directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        val dialog = LocationPermissionDialog()
                        val args = Bundle()
                        args.putInt("reqCode", requestCode)
                        dialog.arguments = args
                        DialogHelper.showDialogIfAlive(activity, dialog)
                    } else {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                    }
                } else {
                    PermissionUtils.requestPermissionWithRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION, requestCode)
                }
                // Every branch where the permission is missing returns false, whichever prompt was
                // shown.
                return false
            }
        }
        return true
    }

    private fun isGpsEnabled(context: Context): Boolean {
        // Unlike isGpsProviderEnabled, this checks for the GPS feature first, so a device without
        // GPS reports false instead of querying the provider.
        return if (AppHelper.hasGpsFeature(context)) {
            val locMgr = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } else {
            false
        }
    }

    private fun showGpsDialog(activity: FragmentActivity) {
        val dlgTag = "dlg.gps"
        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()

        // Any dialog already under this tag is removed in the same transaction, so repeated calls
        // leave one GPS settings dialog rather than a stack.
        fm.findFragmentByTag(dlgTag)?.let {
            ft.remove(it)
        }
        LocationSettingsDialogFragment().show(ft, dlgTag)
    }

    /**
     * Checks run in a fixed order: unsaved points, fine location, power save (below API 29 only),
     * battery optimization, then background location. Only when all of them pass does tracking
     * start.
     */
    private fun promptTrackStart(activity: FragmentActivity, binder: TrackingService.TrackingBinder) {
        // Points left from an earlier recording take priority: the user is sent to
        // UnsavedTrackDataActivity, and nothing starts in this call.
        if (TrackDatabase.getOrCompute(activity).hasRecordedPoints()) {
            // Ask the user what to do with the recorded points
            activity.startActivity(Intent(activity, UnsavedTrackDataActivity::class.java), ActivityOptionsCompat.makeCustomAnimation(activity,
                    android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
        } else {
            if (!hasFineLocation(activity)) {
                // Uses request code 20, the same code as startTracking.
                requestFineLocationPermission(activity, 20)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PowerSaveDialog.isPowerSaveMode(activity)) {
                DialogHelper.showDialogIfAlive(activity, PowerSaveDialog())
            } else {
                // Each dialog only shows while dialogShown is false. Example: on the first click,
                // with battery optimization on and no background permission, only
                // ConfirmDialogFragment2 shows; the next click skips both dialogs and starts
                // tracking.
                val df: DialogFragment? = if (BatteryOptimizationHelper.isBatteryOptimized(activity) && !dialogShown) {
                    ConfirmDialogFragment2()
                } else if (!hasBackgroundLocation(activity) && !dialogShown) {
                    SystemCheckDialogFragment()
                } else {
                    startTracking(activity, binder)
                    null
                }
                df?.let {
                    DialogHelper.showDialogIfAlive(activity, it)
                    dialogShown = true
                }
            }
        }
    }

    private fun stopServiceWithToast(activity: FragmentActivity, tb: TrackingService.TrackingBinder) {
        try {
            val db = TrackDatabase.getOrCompute(activity)
            // With recorded points, the save dialog is shown and recording is not stopped here;
            // only when there are no points is recording stopped directly, with a toast.
            if (db.hasRecordedPoints()) {
                DialogHelper.showDialogIfAlive(activity, TrackSaveDialogFragment())
            } else {
                tb.stopTrackRecord()
                Toast.makeText(activity, R.string.track_recording_stopped, Toast.LENGTH_SHORT).show()
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    fun hasFineLocation(activity: FragmentActivity): Boolean {
        // API 23 is M; on lower versions the install-time grant counts as held.
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Deletes the given track in the background, then starts tracking.
     */
    fun startTrackingDelayed(frgAct: FragmentActivity, service: TrackingService.TrackingBinder, trackId: Long) {
        // The toast and startTracking run on the main thread only after deleteTrack has returned
        // on IO.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                TrackDatabase.getOrCompute(frgAct).deleteTrack(trackId)
            }
            Toast.makeText(frgAct, R.string.track_deleted, Toast.LENGTH_SHORT).show()
            TrackingStarter.startTracking(frgAct, service)
        }
    }

    /**
     * Build a string with missing permission info.
     */
    fun buildMissingPermissionsMessage(ctx: Context, flags: Int): String {
        // Each bit is tested on its own, so several can be set at once, and each one adds one
        // bullet line.
        val fCrit = BitMaskUtils.hasFlag(flags, 128)
        val fBg = BitMaskUtils.hasFlag(flags, 512)
        val fForeground = BitMaskUtils.hasFlag(flags, 1024)
        val fForegroundS = BitMaskUtils.hasFlag(flags, 4096)
        val fOutsideFG = BitMaskUtils.hasFlag(flags, 54)
        // With none of the five bits set, one general message replaces the list. Example: flags 0
        // returns missing_permissions_general, while flags 512 returns the header plus the
        // background-location bullet.
        val showAll = (!fCrit && !fBg && !fForeground && !fForegroundS && !fOutsideFG)

        if (showAll) {
            return ctx.getString(R.string.missing_permissions_general)
        }

        val sb = StringBuilder(ctx.getString(R.string.missing_permissions_header))
        if (fCrit) {
            // Only this first bullet gets a blank line before it; when fCrit is false, the first
            // bullet follows the header after a single newline.
            sb.append("\n\n• ").append(ctx.getString(R.string.provider_criteria_not_available))
        }
        if (fBg) {
            sb.append("\n• ").append(ctx.getString(R.string.permission_background_location))
        }
        if (fForeground) {
            sb.append("\n• ").append(ctx.getString(StringRes.permission_foreground_location))
        }
        if (fForegroundS) {
            sb.append("\n• ").append(ctx.getString(ResStrings.permission_foreground_service))
        }
        if (fOutsideFG) {
            sb.append("\n• ").append(ctx.getString(R.string.permission_location_outside_fg_service))
        }

        return sb.toString()
    }

    fun startTracking(ctx: FragmentActivity, binder: TrackingService.TrackingBinder?) {
        binder ?: return
        // When both permission and GPS are missing, only the permission request happens in this
        // call; GPS is checked on the retry.
        if (!requestFineLocationPermission(ctx, 20)) {
            return
        }

        if (!ensureGpsEnabled(ctx)) {
            return
        }

        try {
            // A RemoteException is logged and swallowed, so the caller gets no sign that recording
            // did not start.
            binder.startTrackRecord()
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    fun hasBackgroundLocation(ctx: Context): Boolean {
        // Background location is a separate permission only from API 29; earlier versions return
        // true here.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    fun isGpsProviderEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {
        // Returning false after showing the dialog ends the caller's start; the user has to
        // trigger the start again after changing the setting.
        if (!isGpsProviderEnabled(ctx)) {
            showGpsDialog(ctx)
            return false
        }
        return true
    }

    /**
     * Returns false, not true, when the binder is null or the state cannot be read, so callers
     * treat an unknown state as routing.
     */
    fun isNotRouting(binder: TrackingService.TrackingBinder?): Boolean {
        binder ?: return false
        return try {
            // Negates hasFlag on mask 1056, the same mask syncTrackState uses to decide whether to
            // call stopRouting.
            !BitMaskUtils.hasFlag(binder.currentState, 1056)
        } catch (e: RemoteException) {
            Logger.logException(e)
            false
        }
    }

    fun isIdleState(binder: TrackingService.TrackingBinder?): Boolean {
        binder ?: return false
        return try {
            // Negates hasFlag on mask 528, the same mask syncTrackState pairs with stopGoto.
            !BitMaskUtils.hasFlag(binder.currentState, 528)
        } catch (e: RemoteException) {
            Logger.logException(e)
            false
        }
    }

    fun startGoto(activity: FragmentActivity?, service: TrackingService.TrackingBinder, wp: NamedLocation): Boolean {
        var ok = false
        lastWaypoint = wp
        // With a null or finishing activity there are no checks or dialogs and the result is
        // false, but the waypoint above is still stored.
        if (activity != null && !activity.isFinishing) {
            // Request code 19 marks a goto start; getLastWaypoint supplies the waypoint again
            // after the result.
            if (!requestFineLocationPermission(activity, 19)) {
                return false
            }

            if (!ensureGpsEnabled(activity)) {
                return false
            }

            try {
                val location = wp.location
                // ok is the service's own result; a RemoteException leaves it false.
                ok = service.startGoto(location.latitude, location.longitude, wp.label, wp.id)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
        return ok
    }

    fun startRouting(ctx: FragmentActivity, service: TrackingService.TrackingBinder, routeId: Long): Boolean {
        var ok = false
        pendingRouteId = routeId

        // Request code 21 marks a route start; getPendingRouteId supplies the id again after the
        // result.
        if (!requestFineLocationPermission(ctx, 21)) {
            return false
        }

        if (!ensureGpsEnabled(ctx)) {
            return false
        }
        try {
            // As with startGoto, false comes back both for a service refusal and for a logged
            // RemoteException.
            ok = service.startRouting(routeId)
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
        return ok
    }

    fun syncTrackState(binder: TrackingService.TrackingBinder?) {
        binder ?: return
        try {
            // State is read once and both masks are tested against that value, so a state matching
            // both stops goto and routing in one call.
            val state = binder.currentState
            if (BitMaskUtils.hasFlag(state, 528)) {
                binder.stopGoto()
            }
            if (BitMaskUtils.hasFlag(state, 1056)) {
                binder.stopRouting()
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    fun saveTrackAndExport(activity: FragmentActivity, trackName: String, trackActivity: String, trackDesc: String, folderId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            // Rotation is locked only while the IO save runs, and is released before any export or
            // follow-up action.
            ScreenUtils.setOrientationLocked(activity, true)
            val savedTrackId = withContext(Dispatchers.IO) {
                val db: TrackDatabase = TrackDatabase.getOrCompute(activity)
                val ti = TrackInfo(trackName, trackActivity, trackDesc)
                // -1 means no folder; any other value is the folder the new track goes into
                // (the save dialog's choice, which saveRecordedTrack reads as the parent).
                if (folderId != -1L) {
                    // A folder id other than -1 becomes the new track's parent before it is saved.
                    ti.parentId = folderId
                }
                db.saveRecordedTrack(ti)
            }
            ScreenUtils.setOrientationLocked(activity, false)

            // When saveRecordedTrack returns -1, nothing is exported or shown.
            if (savedTrackId != -1L) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                // initiate exporting the track if that option is enabled
                if (prefs.getBoolean("pkey_wf_track_save_export", false)) {
                    // The application context is used for the IO export, so that work does not go
                    // through the activity.
                    val applCtx = activity.applicationContext
                    val format = prefs.getString("pkey_wf_track_save_export_format", "gpx")
                    // Unknown or missing format values fall back to GPX; for example, both "gpx"
                    // and an absent key give GPX.
                    val fileFormat = when (format) {
                        "kml" -> ShareUtils.FileFormat.KML
                        "kmz" -> ShareUtils.FileFormat.KMZ
                        else -> ShareUtils.FileFormat.GPX
                    }

                    withContext(Dispatchers.IO) {
                        // The export is first written to the cache dir, and saveToDownloads then
                        // places it under the base export folder plus the tracks subfolder.
                        val tmpFile = TrackDatabase.getOrCompute(applCtx).export(applCtx, fileFormat, applCtx.cacheDir, null, longArrayOf(savedTrackId))
                        FileUtils.saveToDownloads(applCtx, tmpFile, applCtx.getString(StringRes.export_dir_base) + "/" + applCtx.getString(R.string.export_dir_tracks))
                    }
                }

                // After saving, the default action shows the track on the map; any value other
                // than the two known keys just shows a saved toast.
                val action = prefs.getString("pkey_wf_track_save", "pref_wf_show_on_map")
                when (action) {
                    "pref_wf_show_on_map" -> TrackDatabase.showTracks(activity, longArrayOf(savedTrackId), false)
                    "pref_wf_show_details" -> Intent(activity, TrackDetailsFragmentActivity::class.java).let {
                        it.putExtra("trackId", savedTrackId)
                        activity.startActivity(it)
                    }
                    else -> Toast.makeText(activity, R.string.track_saved, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    fun getLastWaypoint(): NamedLocation? {
        // Null until startGoto has been called at least once.
        return lastWaypoint
    }

    fun getPendingRouteId(): Long {
        // -1 until startRouting has been called at least once.
        return pendingRouteId
    }

    fun showGpsStatusDialog(act: FragmentActivity, binder: TrackingService.TrackingBinder?) {
        binder ?: return

        // Uses requestLocationPermission with code 18, so coarse location is enough here when GPS
        // is off, unlike the start methods, which require fine location.
        if (!requestLocationPermission(act, 18)) {
            return
        }

        try {
            // Works as a toggle: when the state matches mask 4100, locate-me is stopped and no
            // dialog is shown.
            if (BitMaskUtils.hasFlag(binder.currentState, 4100)) {
                binder.stopLocateMe()
                return
            }
            val flags = binder.startLocateMe()
            // Only a return value of exactly 3 from startLocateMe brings up the GPS dialog. Here
            // it gets a title and message in its arguments, which showGpsDialog does not pass.
            if (flags == 3) {
                val dlgTag = "dlg.gps"
                val fm = act.supportFragmentManager
                val ft = fm.beginTransaction()

                val prev = fm.findFragmentByTag(dlgTag)
                if (prev != null) {
                    ft.remove(prev)
                }

                val df = LocationSettingsDialogFragment()
                with(Bundle()) {
                    putString("title", act.getString(R.string.gps_dialog_title))
                    putString("msg", act.getString(R.string.gps_dialog_msg))
                    df.arguments = this
                }
                df.show(ft, dlgTag)
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    fun onTrackButtonClicked(ctx: FragmentActivity, binder: TrackingService.TrackingBinder?): Boolean {

        var clicked = false
        binder ?: return clicked
        val state = binder.currentState

        // A state matching mask 386 is treated as recording, so the click stops rather than
        // starts.
        if (BitMaskUtils.hasFlag(state, 386)) {
            // the track is already recording
            stopServiceWithToast(ctx, binder)
            clicked = true
        } else {
            // Without a license, a start is refused once 5 or more tracks are stored. For example,
            // 4 stored tracks still pass, while 5 show the reminder and return false.
            if (!AppHelper.checkLicense(ctx.application)) {
                val dbtm = TrackDatabase.getOrCompute(ctx).countTracks()
                if (dbtm >= 5) {
                    AppHelper.showRateReminder5(ctx)
                    return false
                }
            }
            // clicked is true even when promptTrackStart only shows a dialog or a permission
            // request instead of starting.
            clicked = true

            promptTrackStart(ctx, binder)
        }

        return clicked
    }
}
