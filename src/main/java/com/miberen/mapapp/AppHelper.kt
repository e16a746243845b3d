/*
 * Gathers app-wide helpers in one singleton: version lookups, store links, data directories, zoom
 * and coordinate-system conversions, upgrade and permission dialogs, and cache clearing. Most
 * directory getters go through getDataRootDir, which reads the root path from shared preferences,
 * saves a default there on first use, and creates the folder with a .nomedia marker. The upgrade
 * dialogs all build an argument Bundle with the "piap" flag and hand an UpgradeDialogFragment to
 * DialogHelper. Two process-wide flags are shared state: licensed caches a successful licence
 * check, and cacheClearing guards the background cache deletion.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.bulkdownload.WaypointStore
import app.dialog2.AlertDialogFragment
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.NamedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import res.BoolRes
import res.ResStrings
import geo.search.SearchResult
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.Logger
import app.geo.getErrorMessage
import java.io.File
import java.io.IOException
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object AppHelper {

    /**
     * Set only after a licence check succeeds and never reset, so checkLicense stops querying the
     * overlay for the rest of the process.
     */
    private var licensed = false
    /**
     * True while the coroutine started by clearCacheOnce is deleting; it is written on the IO
     * dispatcher and read on the caller's thread.
     */
    private var cacheClearing = false

    fun getVersionName(ctx: Context): String {
        var versionName: String

        try {
            versionName = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logException(e)
            // A failed lookup of the app's own package falls back to a string resource, so callers
            // always get a non-null name.
            versionName = ctx.getString(ResStrings.versionNameFallback)
        }

        return versionName
    }

    fun getVersionCode(ctx: Context): Int {
        var versionCode: Int

        try {
            versionCode = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logException(e)
            // -1 marks a failed lookup so callers can tell it apart from a real version code.
            versionCode = -1
        }

        return versionCode
    }

    /**
     * Returns the store url of this app, depending on the store of the build.
     *
     * @param ctx Context
     * @param webUrl if a web url should be returned instead of a link for the store app.
     * @return the store url.
     */
    fun getAppStoreUrl(ctx: Context, webUrl: Boolean = false): String {
        val sb = StringBuilder()

        when (AppFlavor.INSTANCE.getStore()) {
            // webUrl selects a web URL for that store. Otherwise a URI for the store app is built.
            StoreType.GOOGLE -> if (webUrl) {
                sb.append("https://play.google.com/store/apps/details?id=")
            } else {
                sb.append("market://details?id=")
            }
            StoreType.HUAWEI -> if (webUrl) {
                sb.append("https://appgallery.huawei.com/#/app/YOUR_APP_ID")
                // This branch returns early, so the package name is not appended to this web URL.
                return sb.toString()
            } else {
                sb.append("appmarket://details?id=")
            }
            // This store gets the same web URL whether or not webUrl is set.
            StoreType.AMAZON -> {
                sb.append("https://www.amazon.com/gp/mas/dl/android?p=")
            }
            else -> {}
        }

        // For store types without a branch nothing was appended, so the result is just the package
        // name.
        sb.append(ctx.applicationContext.packageName)

        return sb.toString()
    }

    fun getBackupDir(ctx: Context): File {
        return getSubDir(ctx, "backup")
    }

    fun getCacheSubdir(ctx: Context): File {
        val cRoot = File(ctx.cacheDir, "cache")
        if (!cRoot.exists()) {
            cRoot.mkdir()
        }
        return cRoot
    }

    fun getDataRootDir(context: Context): File {
        // Switches to the application context when one exists; preferences and the external files
        // dir are then read through it.
        var ctx = context
        if (ctx.applicationContext != null) {
            ctx = ctx.applicationContext
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Holds the absolute path chosen on the first call; later calls reuse it even if the
        // external files dir would now resolve elsewhere.
        val rootDirPath = prefs.getString("sdcard.cache.root", null)
        val res: File
        if (rootDirPath == null) {
            // getExternalFilesDir returns null when external storage is unavailable, so the public
            // external storage root is used instead.
            res = ctx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()
            val spEditor = prefs.edit()
            spEditor.putString("sdcard.cache.root", res.absolutePath)
            spEditor.apply()
        } else {
            res = File(rootDirPath)
        }

        // The result of mkdir is ignored, so the File is returned whether or not the folder could
        // be created.
        if (!res.exists()) {
            res.mkdir()
        }

        try {
            // An empty .nomedia file tells the media scanner to skip this folder; an IOException
            // is only logged and the root is still returned.
            val nomedia = File(res, ".nomedia")
            if (!nomedia.exists()) {
                nomedia.createNewFile()
            }
        } catch (e: IOException) {
            Logger.logException(e)
        }

        return res
    }

    fun getLayerCacheDir(ctx: Context, layer: TiledMapLayer?): File? {
        // Null is returned for a null layer, a layer without cacheDir, or one marked
        // isNotCacheable; otherwise the result is tilecache/<cacheDir> under the data root.
        var result: File? = null

        if (layer != null) {
            val localName = layer.cacheDir
            if (localName != null && !layer.isNotCacheable) {
                result = getTileCacheDir(ctx, localName)
            }
        }

        return result
    }

    fun getMapFilesDir(ctx: Context): File {
        return getOrCreateExternalDir(ctx, "mapfiles")
    }

    private fun getOrCreateExternalDir(context: Context, name: String): File {
        // Unlike getSubDir, this ignores the stored root preference and uses app-specific external
        // storage directly; a null extRoot makes File treat name as a relative path.
        val extRoot = context.getExternalFilesDir(null)
        val dir = File(extRoot, name)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getMapsforgeDir(ctx: Context): File {
        return getSubDir(ctx, "mapsforge")
    }

    /**
     * With a notch on a non-tablet, the padding depends on the usable width: e.g. width 1000, side
     * reserved 200, step 100 gives 800 > 300, so mapPadding; a usable width of 250 gives
     * mapPaddingSmall. Every other case gets mapPadding.
     */
    fun getMapPaddingPx(ctx: Context, mapView: TiledMapView, hasANotch: Boolean): Float {
        val res = ctx.resources
        if (hasANotch && !res.getBoolean(BoolRes.isTablet)) {
            // The cast requires the runtime TiledMapView to be a View, otherwise a
            // ClassCastException is thrown.
            val mapViewWidth = (mapView as View).width.toFloat()
            val margin = res.getDimension(DimenResIds.mapPaddingStep)
            val availableWidth = mapViewWidth - res.getDimension(DimenResIds.mapSideReserved)
            return res.getDimension(if (availableWidth > margin * 3) DimenResIds.mapPadding else DimenResIds.mapPaddingSmall)
        }
        return res.getDimension(DimenResIds.mapPadding)
    }

    fun getRoutesDir(ctx: Context): File {
        return getSubDir(ctx, "routes")
    }

    fun getSecondaryExternalDir(ctx: Context): File? {
        // Index 0 is primary storage, so index 1 is the first secondary volume; with only one
        // volume the result is null.
        val extFiles = ctx.getExternalFilesDirs(null)
        return if (extFiles != null && extFiles.size > 1) extFiles[1] else null
    }

    fun getShapesDir(ctx: Context): File {
        return getSubDir(ctx, "shapes")
    }

    /**
     * Shared by the backup, mapsforge, routes, shapes, waypoints and tracks getters; each call
     * reads the preference again and rechecks .nomedia through getDataRootDir.
     */
    fun getSubDir(ctx: Context, name: String): File {
        val cRoot = getDataRootDir(ctx)
        val dir = File(cRoot, name)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getTileCacheDir(ctx: Context, localName: String): File {
        // Unlike getSubDir, this does not create the folder; the trailing slash has no effect
        // because File normalizes the path.
        return File(File(getDataRootDir(ctx), "tilecache/"), localName)
    }

    fun getWaypointsDir(ctx: Context): File {
        return getSubDir(ctx, "waypoints")
    }

    fun getWaypointsFromIntent(intent: Intent): ArrayList<Parcelable>? {
        // Null when the intent carries no "wps" extra.
        var result: ArrayList<Parcelable>? = null
        if (intent.hasExtra("wps")) {
            result = intent.getParcelableArrayListExtra<Parcelable>("wps")
        }
        return result
    }

    /**
     * Example: z 7.8 with maxZoom 18 gives floor(15.6)/2 = 7.5; z 0.3 gives 0, raised to 1.0; z
     * 20.2 is capped at 18.
     */
    fun clampZoom(z: Float, maxZoom: Int): Float {
        // keep it in the range of 1..maxZoom and floor down to the next 0.5 tick
        return min(maxZoom.toDouble(), max(1.0, floor((z * 2).toDouble()) / 2.0)).toFloat()
    }

    fun prefStringToSrsCode(coordRefPrefsString: String): Int {
        // Only these four lowercase strings are recognized; anything else, including uppercase,
        // yields -1.
        return when (coordRefPrefsString) {
            "epsg:4326" -> 4326
            "epsg:4267" -> 4267
            "epsg:4283" -> 4283
            "epsg:27700" -> 27700
            else -> -1
        }
    }

    fun srsCodeToPrefString(srs: Int): String? {
        // Inverse of prefStringToSrsCode, so converting one of the four strings to a code and back
        // returns the same string; unknown codes give null.
        return when (srs) {
            4326 -> "epsg:4326"
            4267 -> "epsg:4267"
            4283 -> "epsg:4283"
            27700 -> "epsg:27700"
            else -> null
        }
    }

    fun getTmpDir(ctx: Context): File {
        val cRoot = getDataRootDir(ctx)
        val dir = File(cRoot, "tmp")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getTracksDir(ctx: Context): File {
        return getSubDir(ctx, "tracks")
    }

    fun hasGpsFeature(ctx: Context): Boolean
            = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException for a package it cannot see, which maps to
        // false.
        return try {
            val info = ctx.packageManager.getPackageInfo(packageName, 0)
            info != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun checkLicense(application: Application): Boolean {
        // Only a positive answer is cached; a negative one queries the overlay again on every
        // call, so a later purchase is picked up.
        if (licensed) {
            return true
        }
        val ctx = application.applicationContext
        val overlay = MapAppSpecificsProvider.getSpecifics(ctx).getOverlay(application)
        val isLicensed = overlay.isLicensed(ctx)
        if (isLicensed) {
            licensed = true
        }
        return isLicensed
    }

    /** Whether this is the full version: the licence the billing overlay holds ([checkLicense]). */
    fun isFullVersion(application: Application): Boolean = checkLicense(application)

    /** Offers the upgrade to the full version (the generic upgrade dialog). */
    fun showFullVersionDialog(activity: FragmentActivity) = showGenericDialog(activity)

    fun openStoreLink(activity: FragmentActivity) {
        val ms = MapAppSpecificsProvider.getSpecifics(activity)

        // The store app URI is tried first; on any exception the web URL is opened, or nothing
        // happens when getStoreUrl returns null.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, ms.getStoreUri()))
        } catch (e: Exception) {
            Logger.logException(e)
            ms.getStoreUrl()?.let { openUrl(activity, it) }
        }
    }

    fun openUrl(activity: FragmentActivity, urlString: String) {
        // Any failure, such as no app handling the URI, is logged and reported in an error dialog
        // built from getErrorMessage.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlString)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Logger.logException(e)

            val args = Bundle()
            args.putString("title", activity.getString(ResStrings.errorTitle))
            args.putString("msg", e.getErrorMessage(activity))
            val errorDialog = AlertDialogFragment()
            errorDialog.setArguments(args)
            DialogHelper.showDialogIfAlive(activity, errorDialog)
        }
    }

    fun showRateReminder5(fragAct: FragmentActivity) {
        // The count is passed as a format argument to the string resource.
        showMessageDialog(fragAct, fragAct.getString(StringRes.upgradeLimitFiveMsg, 5))
    }

    fun showRateReminder10(fragAct: FragmentActivity) {
        showMessageDialog(fragAct, fragAct.getString(StringRes.upgradeLimitTenMsg, 10))
    }

    fun showGenericDialog(activity: FragmentActivity) {
        showMessageDialog(activity, null)
    }

    fun showErrorDialog(activity: FragmentActivity, errCode: Int) {
        val piap = activity.getString(StringRes.upgradeMsg)
        // The error code travels in the "no" argument next to the generic upgrade message.
        showNumberedMessage(activity, piap, errCode)
    }

    private fun showMessageDialog(fragAct: FragmentActivity, msg: String?) {
        val f = UpgradeDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        // When msg is null the "msg" key is left out of the arguments.
        if (msg != null) {
            args.putString("msg", msg)
        }
        f.setArguments(args)
        DialogHelper.showDialogIfAlive(fragAct, f)
    }

    private fun showNumberedMessage(fragAct: FragmentActivity, piap: String, errCode: Int) {
        // Unlike showMessageDialog, this shows through the fragment manager with
        // DialogHelper.showDialog rather than showDialogIfAlive.
        showMessageFragment(fragAct.supportFragmentManager, piap, errCode)
    }

    private fun showMessageFragment(fm: FragmentManager, piap: String, errCode: Int) {
        val f = UpgradeDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        args.putInt("no", errCode)
        args.putString("msg", piap)
        f.setArguments(args)
        DialogHelper.showDialog(fm, f)
    }

    fun showRouteCalculation(activity: FragmentActivity, startPoint: GeoPoint2, endPoint: GeoPoint2) {
        // Both points are turned into GeoPoint so the "agPoints" list holds one type; SINGLE_TOP
        // reuses the route activity when it is already on top.
        val wp1 = toWaypoint(startPoint)
        val wp2 = toWaypoint(endPoint)

        val ms = MapAppSpecificsProvider.getSpecifics(activity)
        val intent = Intent(activity, ms.getRouteActivity()).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "calc_route")
            putExtra("agPoints", arrayListOf(wp1, wp2))
        }
        activity.startActivity(intent)
    }

    /**
     * Transform the given point to a GeoPoint
     *
     * @param p1 GeoPoint2
     * @return GeoPoint
     */
    private fun toWaypoint(p1: GeoPoint2): GeoPoint {
        // A GeoPoint comes back as the same object; any other point is wrapped in a new GeoPoint,
        // and a NamedLocation label is kept as the "name" extra.
        if (p1 is GeoPoint) {
            return p1
        }
        val res = GeoPoint(p1)
        if (p1 is NamedLocation) {
            res.putExtra("name", p1.label)
        }
        return res
    }

    fun toNamedLocation(ctx: Context, n: SearchResult?): NamedLocation? {
        // Type 1 results are resolved from WaypointStore by itemId; others become a new
        // NamedLocation stamped with the current time.
        return if (n == null) {
            null
        } else if (n.type == 1) {
            // this is a waypoint search result
            WaypointStore.getOrCompute(ctx).findWaypoint(n.itemId)
        } else {
            val waypoint = NamedLocation(n.title, n.latitude, n.longitude, System.currentTimeMillis(), 12)
            var label2 = n.label
            // label2 falls back to the title when the label is null or blank, e.g. a label of "  "
            // yields the title.
            waypoint.label2 = (if (label2 != null && !label2.isBlank()) {
                label2
            } else {
                n.title
            })
            waypoint
        }
    }

    fun isAlwaysAllowed(ctx: Context): Boolean {
        return true
    }

    fun requestWriteStoragePermission(activity: Activity, fm: FragmentManager, action: Int): Boolean {
        val result: Boolean

        // Returns true only when the permission is already granted; otherwise it returns false and
        // either shows the rationale or asks the system, using action as the request code.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            result = true
        } else {
            // Should we show an explanation?
            result = false
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(activity, fm, action)
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    action)
            }
        }

        return result
    }

    private fun showPermissionRationale(context: Context, fm: FragmentManager, action: Int) {
        // The rationale hides the negative button and carries action under "action" in the dialog
        // arguments.
        AlertDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", context.getString(StringRes.storagePermissionTitle))
                putCharSequence("msg_cs", context.getText(StringRes.storagePermissionRationale))
                putBoolean("bt.neg.visible", false)
                putInt("action", action)
            }
            DialogHelper.showDialog(fm, this)
        }
    }

    /**
     * Only tests the condition: an unlicensed app with at least 10 stored waypoints; no dialog is
     * shown.
     */
    fun showRateReminder(activity: Activity): Boolean {
        return !checkLicense(activity.application) &&
                WaypointStore.getOrCompute(activity).countAll() >= 10L
    }

    fun maybeShowRateReminder(fragmentActivity: FragmentActivity): Boolean {
        // Same test as showRateReminder, but this one also shows the ten-waypoint reminder and
        // reports whether it did.
        if (!checkLicense(fragmentActivity.application) &&
            WaypointStore.getOrCompute(fragmentActivity.applicationContext).countAll() >= 10L) {
            showRateReminder10(fragmentActivity)
            return true
        }
        return false
    }

    fun clearCacheOnce(ctx: Context) {
        // A call made while a deletion is running returns at once; the finally block clears the
        // flag, so a failed deletion does not block later calls.
        if (cacheClearing) {
            return
        }

        val cacheDir = ctx.cacheDir
        // The new scope is not tied to any lifecycle, so the deletion keeps running after the
        // caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                cacheClearing = true
                FileUtils.deleteRecursively(cacheDir)
            } catch (e: IOException) {
                Logger.logException(e)
            } finally {
                cacheClearing = false
            }
        }
    }

    fun showConsentForm(activity: FragmentActivity) {
        // Acts only when the overlay is a ToolItemBase; any other overlay is left alone.
        MapAppSpecificsProvider.getSpecifics(activity).getOverlay(activity.application).also { overlay ->
            if (overlay is ToolItemBase) {
                overlay.performDefaultAction(activity)
            }
        }
    }
}
