package app.dialog2

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.FileFormat
import com.miberen.mapapp.StringHelper
import com.miberen.mapapp.StringResIds
import common.CommonStrings
import app.bulkdownload.MeasurementStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.ShapeStore
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo2.NamedLocation as Waypoint
import res.StringRes
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.SharedFileHelper
import app.geo.getErrorMessage

/**
 * Exports waypoints, tracks, routes, shapes and measurements either into the app's storage
 * or into a shared file.
 *
 * - Setting [exportType] defines export target
 * - one of [itemIds] or [waypoints] must be provided depending on export target.
 */
class ExportViewModel : ViewModel() {
    /**
     * According to the export type, the ids of the waypoints, tracks, routes, shapes or measurements to export.
     * For waypoints, these ids are only used if [waypoints] is empty.
     */
    var itemIds: LongArray? = null
    /**
     * The type of export.
     *
     * Values:
     *  - 0: Export waypoints.
     *  - 2: Export one or more tracks.
     *  - 3: Export one or more routes.
     *  - 10: Export one or more shapes.
     *  - 11: Export a measurement.
     */
    var exportType: Int = 0
    /**
     * If this is set to true, exporting writes to the app's external directory. Otherwise,
     * the sharing intent is used.
     */
    var directWrite = false
    /**
     * Optional list of waypoints that will be exported to a file. If this list is not empty,
     * it is used instead of loading the waypoints of [itemIds].
     */
    val waypoints: ArrayList<Waypoint> = ArrayList()
    /**
     * The type of the file to export the data into.
     */
    var format: FileFormat = FileFormat.GPX

    /**
     * Called when a user wants to export data.
     *
     * @param activity The activity to use.
     * @param exportName The name for the export file.
     */
    fun export(activity: FragmentActivity, exportName: String) {
        if (directWrite) {
            exportToStorage(activity, exportName)
        } else {
            exportToUserFile(activity, exportName)
        }
    }

    /**
     * Logic for objects that don't need to share an exported file, but write it directly
     * to the apps data dir.
     *
     * @param ctx The context to use.
     * @param exportName The name for the export file.
     */
    private fun exportToStorage(ctx: FragmentActivity, exportName: String) {

        val appCtx = ctx.applicationContext

        // Types 0 and 11 both fall through to the waypoints directory.
        val destDir = when (exportType) {
            2 -> AppHelper.getTracksDir(appCtx)
            10 -> AppHelper.getShapesDir(appCtx)
            3 -> AppHelper.getRoutesDir(appCtx)
            else -> AppHelper.getWaypointsDir(appCtx)
        }

        // The file work runs on IO; the dialog or toast must then be shown on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val res = ExportResult()

                if (exportType == 0) {
                    val waypointList = queryWaypoints(appCtx)

                    // With no waypoints the result has neither file nor error, so nothing is shown
                    // to the user.
                    if (waypointList.isNullOrEmpty()) return@withContext res

                    try {
                        val wps = WaypointStore.getInstance(appCtx)
                        val destFile =
                            wps.writeFile(appCtx, format, destDir, exportName, waypointList)
                        // Below Q only the file is reported, and the dialog receives a file URI
                        // instead of a content URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            res.uri = insertIntoDownloads(appCtx, destFile)
                        }

                        res.file = destFile
                    } catch (e: Exception) {
                        Logger.logException(e)
                        res.error = e
                        return@withContext res
                    }
                } else {
                    val exporter = findExporter(appCtx, exportType) ?: return@withContext res

                    try {
                        // A null itemIds ends the export with an empty result and no error.
                        val resFile = itemIds?.let {
                            exporter.export(appCtx, format, destDir, exportName, it)
                        } ?: return@withContext res

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            res.uri = insertIntoDownloads(appCtx, resFile)
                        }

                        res.file = resFile
                    } catch (e: Exception) {
                        Logger.logException(e)
                        res.error = e
                        return@withContext res
                    }
                }

                res
            }

            val file = result.file
            val uri = result.uri

            // The content URI is preferred when present; the local path is added so the dialog can
            // still reach the app's copy.
            if (uri != null) {
                FileActionDialogFragment().apply {
                    val args = Bundle()
                    args.putParcelable("furi", uri)
                    if (file != null) {
                        args.putString("cPath", file.absolutePath)
                    }
                    arguments = args
                    DialogHelper.showDialogIfAlive(ctx, this)
                }
            } else if (file == null) {
                result.error?.let { showToast(appCtx, it) }
            } else {
                FileActionDialogFragment().apply {
                    val args = Bundle()
                    args.putParcelable("furi", Uri.fromFile(file))
                    arguments = args
                    DialogHelper.showDialogIfAlive(ctx, this)
                }
            }
        }
    }

    /**
     * Exports into the shared directory and shares the result.
     *
     * @param act The activity to use (and that created this instance).
     * @param exportName The name for the export file.
     */
    private fun exportToUserFile(act: Activity, exportName: String) {

        val sharedDir = SharedFileHelper.getSharedDir(act)

        // Only waypoints can be shared as plain text, so this branch builds either a message or a
        // file.
        if (exportType == 0) {
            CoroutineScope(Dispatchers.Main).launch {

                val result = withContext(Dispatchers.IO) {

                    val res = ExportResult()

                    val waypointList = queryWaypoints(act)

                    if (!waypointList.isNullOrEmpty()) {
                        val wps = WaypointStore.getInstance(act)

                        when (format) {
                            // TEXT produces a share message and writes no file.
                            FileFormat.TEXT -> {
                                res.message = WaypointStore.shareText(act, waypointList)
                            }
                            else -> {
                                try {
                                    res.file = wps.writeFile(
                                        act,
                                        format,
                                        sharedDir,
                                        exportName,
                                        waypointList
                                    )
                                } catch (e: Exception) {
                                    Logger.logException(e)
                                    res.error = e
                                }
                            }
                        }
                    }

                    res
                }

                val file = result.file
                val message = result.message
                val error = result.error
                if (file != null) {
                    var name = file.name
                    // A blank file name falls back to the localized "waypoints" label as the share
                    // name.
                    name = if (name.isNotBlank()) name.trim() else act.getString(StringRes.waypoints)
                    SharedFileHelper.shareFile(act, file, null, name)
                } else if (message != null) {
                    val shareSubject = StringHelper.concat(
                        act.getString(CommonStrings.appName),
                        ": ",
                        StringHelper.getStringOrError(act, StringResIds.textExport)
                    )
                    ShareUtils.shareText(act, "", shareSubject, message)
                } else if (error != null) {
                    showToast(act, error)
                }
            }
        } else {
            // An unsupported type returns before any coroutine starts, so nothing happens.
            val exporter = findExporter(act, exportType) ?: return
            CoroutineScope(Dispatchers.Main).launch {
                val exportedFile = try {
                    withContext(Dispatchers.IO) {
                        itemIds?.let {
                            exporter.export(act, format, sharedDir, exportName, it)
                        }
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                    showToast(act, e)
                    null
                }

                // A null file, for example from a null itemIds, shares nothing.
                exportedFile?.let {
                    var name = it.name
                    name = if (name.isNotBlank()) name.trim() else getExportLabel(act)
                    SharedFileHelper.shareFile(act, it, null, name)
                }
            }
        }
    }

    /**
     * Copies the given file into the public Downloads collection.
     */
    private fun insertIntoDownloads(ctx: Context, sourceFile: File): Uri? {
        // MediaStore.Downloads exists only from Android Q, so this is reached only behind the SDK
        // checks in exportToStorage. "external_primary" selects the primary shared storage volume.
        val collection: Uri = MediaStore.Downloads.getContentUri("external_primary")

        // Places the copy in a per-app subfolder of Downloads, e.g. "Download/" followed by the
        // app name.
        val subDir = Environment.DIRECTORY_DOWNLOADS + "/" + ctx.getString(CommonStrings.appName)

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, sourceFile.name)
            put(MediaStore.Downloads.RELATIVE_PATH, subDir)
            // IS_PENDING 1 keeps the new entry hidden from other apps until its bytes are written;
            // it is cleared again after the copy below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }

        val resolver = ctx.contentResolver
        val destUri = resolver.insert(collection, values)

        if (destUri != null) {
            // The file already written to the app directory is copied byte for byte; the source
            // file stays in place. `use` closes the descriptor after writing.
            resolver.openFileDescriptor(destUri, "w").use { pfd ->
                val outF = ParcelFileDescriptor.AutoCloseOutputStream(pfd)
                outF.write(sourceFile.readBytes())
            }

            // Cleared so the update changes only IS_PENDING and does not resend the name and path.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(destUri, values, null, null)
        }

        // Null when the insert fails; the caller then falls back to a file URI for the exported
        // file.
        return destUri
    }

    /**
     * Factory for [FileExporter]s for the given [exportType].
     */
    private fun findExporter(ctx: Context, exportType: Int): FileExporter? {
        val factory = when (exportType) {
            10 -> ShapeStore.getInstance(ctx)
            2 -> TrackDatabase.getInstance(ctx)
            3 -> RouteDatabase.getInstance(ctx)
            11 -> MeasurementStore.getInstance(ctx)
            else -> return null
        }

        return factory
    }

    /**
     * Returns [waypoints] if it is not empty, otherwise loads the waypoints with the ids of [itemIds].
     */
    private fun queryWaypoints(ctx: Context): List<Waypoint>? {
        // The waypoints list takes precedence: when it holds any, itemIds are ignored even if set.
        if (waypoints.isNotEmpty()) {
            return waypoints
        }
        val wps = WaypointStore.getInstance(ctx)
        return wps.loadWaypoints(itemIds)
    }

    /**
     * Show a toast message for the given [Exception].
     */
    private fun showToast(ctx: Context, e: Exception) {
        Toast.makeText(ctx, e.getErrorMessage(ctx), Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns a list of supported file formats based on export target.
     */
    fun getSupportedFormats(): List<FileFormat> =
        when (exportType) {
            // TEXT is offered only when sharing, matching the text branch in exportToUserFile.
            0 -> {
                // When sharing, waypoints may also be exported as text.
                if (directWrite) {
                    WaypointStore.formats
                } else {
                    ArrayList<FileFormat>(WaypointStore.formats).apply {
                        add(FileFormat.TEXT)
                    }
                }
            }
            // Tracks and routes share the same three formats; type 11 offers KML only.
            2, 3 -> listOf(FileFormat.GPX, FileFormat.KML, FileFormat.KMZ)
            10 -> listOf(FileFormat.JSON, FileFormat.KML)
            11 -> listOf(FileFormat.KML)
            else -> emptyList()
        }

    /**
     * Build a label for the name of the share task.
     */
    fun getExportLabel(ctx: Context): String {
        val name = ctx.getString(
            when (exportType) {
                0 -> StringRes.waypoints
                2 -> StringRes.tracks
                3 -> StringRes.routes
                10 -> StringResIds.shapes
                11 -> StringResIds.measurement
                else -> StringResIds.objects
            }
        )

        // The same object name is wrapped in either an export label or a share label, depending on
        // the target.
        return if (directWrite) {
            ctx.getString(StringResIds.exportLabel, name)
        } else {
            ctx.getString(StringResIds.shareLabel, name)
        }
    }

    /**
     * Create a base name for export or share to use as title or sharing subject.
     *
     * @param ctx The context to use.
     * @return The base name for the link or subject.
     */
    fun describeExport(ctx: Context): String {
        // Any branch that yields null, including a null itemIds or an unknown type, ends in the
        // "untitled" string below.
        return when (exportType) {
            0 -> {
                // Uses the same source rule as the export itself, so the name matches the exported
                // waypoints.
                val wps = queryWaypoints(ctx) ?: return ctx.getString(StringRes.untitled)
                ShareUtils.makeBaseName(
                    ctx.getString(StringRes.waypoints),
                    ctx.getString(StringResIds.waypoint),
                    wps
                )
            }
            10 -> {
                itemIds?.let { ids ->
                    val shapes = ShapeStore.getInstance(ctx).getShapesById(ids)
                    ShareUtils.makeBaseName(
                        ctx.getString(StringResIds.shapes),
                        ctx.getString(StringResIds.shape),
                        shapes
                    )
                }
            }
            11 -> {
                // A measurement is named only from the first id; any further ids are ignored.
                itemIds?.let { ids ->
                    MeasurementStore.getInstance(ctx)
                        .loadMeasurement(ids.first())?.let { measurement ->
                            ShareUtils.makeBaseName(
                                ctx.getString(StringResIds.measurement),
                                ctx.getString(StringResIds.measurement),
                                listOf(measurement)
                            )

                        }
                }
            }
            2 -> {
                itemIds?.let { ids ->
                    TrackDatabase.getInstance(ctx).queryTrackInfosByIdArray(ids)?.let {
                        ShareUtils.makeBaseName(
                            ctx.getString(StringRes.tracks),
                            ctx.getString(StringResIds.track),
                            it
                        )

                    }
                }
            }
            3 -> {
                itemIds?.let { ids ->
                    RouteDatabase.getInstance(ctx).getRoutesByIdArray(ids)?.let {
                        ShareUtils.makeBaseName(
                            ctx.getString(StringRes.routes),
                            ctx.getString(StringResIds.route),
                            it
                        )
                    }
                }
            }
            else -> null
        } ?: ctx.getString(StringRes.untitled)
    }

    // Helper for the exporting result.
    class ExportResult(var file: File? = null) {
        /**
         * Set only on Android Q and later, when the copy into Downloads succeeded.
         */
        var uri: Uri? = null
        var message: String? = null
        /**
         * Set only when writing throws; an empty result with no error means there was nothing to
         * export.
         */
        var error: Exception? = null
    }
}
