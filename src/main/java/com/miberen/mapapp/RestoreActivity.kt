/*
 * Restores waypoint, track and route database files and waypoint photos from a zip backup, and
 * lets the user choose which parts to restore. A backup URI can come from the file browser, the
 * launching intent or the saved state. loadBackupInfo first scans the archive on an IO coroutine
 * with readBackupInfoFrom, then fills the labels and enables the checkboxes through
 * setOptionState. Confirming the restore dialog runs startRestore, which copies the chosen entries
 * over the app's files and then offers a process restart. The viewFlipper child index shows the
 * state: 2 while busy, 1 for the backup details, 3 when the tracking service reports a nonzero
 * state.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.ProcessPhoenix
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.dialog2.AlertDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.StringRes
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.PhotoHelper
import app.geo.SqliteSidecarCleaner
import app.geo.getMessageOr
import app.geo.Logger.logError
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Receives results from every AlertDialogFragment shown here, using the "action" argument as the
 * id: 5 is the restore confirmation, 6 is the restore result, and 7 is the error shown when a
 * backup cannot be read.
 */
class RestoreActivity : BaseActivity3(), TrackingServiceBinder.ServiceBoundListener,
    CompoundButton.OnCheckedChangeListener, AlertDialogFragment.Callback {

    companion object {}

    /**
     * Child 1 shows the backup details, child 2 is shown during IO work, and child 3 replaces both
     * when onServiceBound sees a nonzero service state.
     */
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var appnameTV: TextView
    private lateinit var versionTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var waypointsCB: CheckBox
    private lateinit var waypointsCBTV: TextView
    private lateinit var waypointPhotosCB: CheckBox
    private lateinit var waypointPhotosCBTV: TextView
    private lateinit var tracksCB: CheckBox
    private lateinit var tracksCBTV: TextView
    private lateinit var routesCB: CheckBox
    private lateinit var routesCBTV: TextView
    private lateinit var restoreBT: Button
    /**
     * Set inside loadBackupInfo before the archive is read, so it holds the URI even if reading
     * fails. startRestore reads it, and onSaveInstanceState keeps it across recreation.
     */
    private var backupUri: Uri? = null
    /**
     * Created in each onResume and unbound in onPause, so at most one binding is live while the
     * activity is in the foreground.
     */
    private var serviceConnector: TrackingServiceBinder? = null

    /**
     * Holds the results of one pass over the archive: the has* flags and photoCount come from
     * entry names, and every other field comes from the meta.inf JSON.
     */
    private class BackupInfo {
        var appName: String? = null
        var packageName: String? = null
        var versionName: String? = null
        var versionCode: Int = 0
        var timestamp: Long = 0

        var hasWaypoints = false
        /**
         * The database versions stay 0 when there is no meta.inf entry; they become -1 when
         * meta.inf lacks the key (see getIntOrDefault).
         */
        var waypointsDbVersion = 0
        var hasTracks = false
        var tracksDbVersion = 0
        var hasRoutes = false
        var routesDbVersion = 0
        var hasPhotos = false
        var photoCount = 0

        var waypointCount: Int = 0
        var trackCount: Int = 0
        var routeCount: Int = 0

        /**
         * Only the three strings are checked. An archive without meta.inf leaves them null, so
         * loadBackupInfo shows no details for it.
         */
        fun isComplete(): Boolean {
            return this.appName != null && this.packageName != null && this.versionName != null
        }
    }

    /**
     * ZipInputStream reads stop at the end of the current entry, so copyTo writes only that
     * entry's bytes, replacing any existing file. The exception is rethrown so restoreFromZip
     * reports failure.
     */
    private fun writeEntryToFile(zipInputStream: ZipInputStream, outFile: File) {
        try {
            val fOut = FileOutputStream(outFile)
            fOut.use {
                zipInputStream.copyTo(it)
            }
        } catch (e: java.lang.Exception) {
            logError(e)
            throw e
        }
    }

    /**
     * The checkbox states are read here on the main thread before the work moves to
     * Dispatchers.IO, because views must not be touched from the IO thread. Nothing happens if no
     * backup has been loaded.
     */
    private fun startRestore() {
        val uri = backupUri ?: return
        val restoreWaypoints = waypointsCB.isChecked
        val restorePhotos = waypointPhotosCB.isChecked
        val restoreTracks = tracksCB.isChecked
        val restoreRoutes = routesCB.isChecked
        val picturesDir = PhotoHelper.getPicturesDir(applicationContext)

        CoroutineScope(Dispatchers.Main).launch {
            viewFlipper.displayedChild = 2
            val success = withContext(Dispatchers.IO) {
                restoreFromZip(uri, restoreWaypoints, restoreTracks, restoreRoutes, restorePhotos, picturesDir)
            }
            viewFlipper.displayedChild = 1

            // Action 6 sends the only visible (negative) button to onDialogNegative, which
            // restarts the process. The positive button is hidden.
            val dlg = AlertDialogFragment()
            val args = Bundle()
            args.putInt("action", 6)
            args.putString("msg", if (success) getString(StringResIds.restore_finished) else getString(StringRes.error))
            args.putBoolean("bt.pos.visible", false)
            args.putString("bt.neg.txt", getString(android.R.string.ok))
            dlg.arguments = args
            DialogHelper.showDialogIfAlive(this@RestoreActivity, dlg)
        }
    }

    /**
     * !Background operation!
     *
     * @return 'true' on success; 'false' otherwise.
     */
    private fun restoreFromZip(
        uri: Uri,
        restoreWaypoints: Boolean,
        restoreTracks: Boolean,
        restoreRoutes: Boolean,
        restorePhotos: Boolean,
        picturesDir: File?
    ): Boolean {
        // Stays false unless the whole archive is read without an exception. Entries written
        // before a failure stay on disk.
        var success = false

        try {

            // Entries are handled in archive order in a single pass. Each database entry is
            // written only when its flag is set; otherwise the stream simply moves on to the next
            // entry.
            ZipInputStream(contentResolver.openInputStream(uri)).use { zipInputStream ->
                while (true) {
                    val zipEntry = zipInputStream.nextEntry ?: break
                    when(zipEntry.name) {
                        "waypoints.db" -> {
                            if (restoreWaypoints) {
                                // The open database is closed and its sidecar files removed before
                                // the file is overwritten. This keeps the new file from being
                                // opened together with files left over from the old database.
                                WaypointStore.closeDatabase()
                                val dbFile = getDatabasePath("waypoints.db")
                                SqliteSidecarCleaner.deleteSidecars(dbFile)
                                writeEntryToFile(zipInputStream, dbFile)
                            }
                        }

                        "routes.db" -> {
                            if (restoreRoutes) {
                                RouteDatabase.closeDatabase()
                                val dbFile = getDatabasePath("routes.db")
                                SqliteSidecarCleaner.deleteSidecars(dbFile)
                                writeEntryToFile(zipInputStream, dbFile)
                            }
                        }

                        "tracks.db" -> {
                            if (restoreTracks) {
                                TrackDatabase.closeDatabase()
                                val dbFile = getDatabasePath("tracks.db")
                                SqliteSidecarCleaner.deleteSidecars(dbFile)
                                writeEntryToFile(zipInputStream, dbFile)
                            }
                        }

                        else -> {
                            // Photos are skipped when picturesDir is null. Other unknown entries
                            // are ignored.
                            if (restorePhotos && picturesDir != null && zipEntry.name.startsWith("wp_photos")) {
                                // substring(10) drops the 9-character "wp_photos" prefix plus one
                                // separator, so "wp_photos/a.jpg" becomes "a.jpg" inside
                                // picturesDir.
                                val file =  File(picturesDir, zipEntry.name.substring(10))
                                val path = file.canonicalPath
                                // only write photos that end up inside the pictures directory
                                if (path.startsWith(picturesDir.canonicalPath + File.separator)) {
                                    FileOutputStream(file).use {
                                        zipInputStream.copyTo(it)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            success = true
        } catch (e: Exception) {
            logError(e)
        }
        return success
    }

    /**
     * If AppHelper.requestWriteStoragePermission returns false, the method returns without opening
     * the browser. The browser starts with request code 1 in the backup directory and is filtered
     * to ".atlbackup" files. Errors are shown as a toast.
     */
    private fun pickBackupFile() {
        try {
            if (!AppHelper.requestWriteStoragePermission(this, supportFragmentManager, 2)) {
                return
            }
            val intent = Intent(this, FileBrowseActivity::class.java)
            intent.action = "de.miberen.tilemapview.util.PICK_FILE"
            intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(StringResIds.restore))
            intent.putExtra("start.dir", AppHelper.getBackupDir(this).absolutePath)
            intent.putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlbackup")
            startActivityForResult(intent, 1)
        } catch (e: Exception) {
            logError(e)
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The checkbox is enabled only when the entry exists and expected >= actual, where actual is
     * the backup's database version. For example, with expected 14, a backup version of 15
     * disables waypoints, while -1 (key missing) or 14 enables them. A disabled checkbox keeps its
     * checked state.
     */
    private fun setOptionState(
        cb: CheckBox,
        tv: TextView,
        present: Boolean,
        expected: Int,
        actual: Int,
        text: String
    ) {
        val versionMatch = expected >= actual
        cb.isEnabled = present && versionMatch
        if (cb.isEnabled) {
            tv.text = text
        } else {
            tv.text = if (!present) {
                "DB file not present."
            } else if (!versionMatch) {
                "DB versions not matching (${expected} > ${actual})"
            } else {
                return
            }
        }
    }

    /**
     * Photos alone never enable restoring; at least one database option must be both enabled and
     * checked.
     */
    private fun updateRestoreButtonState() {
        restoreBT.isEnabled =
            (waypointsCB.isEnabled && waypointsCB.isChecked) ||
                    (tracksCB.isEnabled && tracksCB.isChecked) ||
                    (routesCB.isEnabled && routesCB.isChecked)
    }

    /**
     * Only the confirmation dialog (action 5) starts a restore.
     */
    override fun onDialogResult(id: Int, data: Intent?) {
        when (id) {
            5 -> startRestore()
        }
    }

    override fun onDialogDismissed(id: Int) {}

    override fun onDialogNeutral(id: Int) {}

    /**
     * Action 6 restarts the whole process after a restore. Action 7, the backup-read error, closes
     * the activity.
     */
    override fun onDialogNegative(id: Int, data: Intent?) {
        when (id) {
            6 -> ProcessPhoenix.restart(this)
            7 -> finish()
        }
    }

    /**
     * Any nonzero currentState hides the restore pages behind child 3.
     */
    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        try {
            if (service.currentState != 0) {
                viewFlipper.displayedChild = 3
            }
        } catch (e: RemoteException) {
            logError(e)
        }
    }

    /**
     * Request codes 1 and 2 are handled alike. A result without data is ignored, while a null
     * data.data still reaches loadBackupInfo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode != 1 && requestCode != 2) return
        if (data == null) return

        loadBackupInfo(data.data)
    }

    /**
     * Shared by all four checkboxes. Each change recomputes the restore button state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        updateRestoreButtonState()
    }

    /**
     * The views are wired on every creation, but backups are loaded here only on a fresh start.
     * After recreation, onRestoreInstanceState reloads the saved URI instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_restore)

        viewFlipper = findViewById(ResourceIds.view_flipper)
        appnameTV = findViewById(ResourceIds.tv_app_name)
        versionTV = findViewById(ResourceIds.tv_version)
        timeTV = findViewById(ResourceIds.tv_time)
        waypointsCB = findViewById(ResourceIds.cb_waypoints)
        waypointsCB.setOnCheckedChangeListener(this)
        waypointPhotosCB = findViewById(ResourceIds.cb_waypoint_photos)
        waypointPhotosCB.setOnCheckedChangeListener(this)
        tracksCB = findViewById(ResourceIds.cb_tracks)
        tracksCB.setOnCheckedChangeListener(this)
        routesCB = findViewById(ResourceIds.cb_routes)
        routesCB.setOnCheckedChangeListener(this)
        waypointsCBTV = findViewById(ResourceIds.tv_waypoints)
        waypointPhotosCBTV = findViewById(ResourceIds.tv_waypoint_photos)
        // When photos are not supported, their row is hidden. Its checkbox still exists and is
        // still read by startRestore.
        if (!resources.getBoolean(BoolResIds.supports_waypoint_photos)) {
            waypointPhotosCB.visibility = View.GONE
            waypointPhotosCBTV.visibility= View.GONE
        }
        tracksCBTV = findViewById(ResourceIds.tv_tracks)
        routesCBTV = findViewById(ResourceIds.tv_routes)

        findViewById<Button>(ResourceIds.bt_select_file).setOnClickListener {
            pickBackupFile()
        }

        restoreBT = findViewById(ResourceIds.bt_restore)
        restoreBT.setOnClickListener {
            val dlg = AlertDialogFragment()
            val args = Bundle()
            args.putInt("action", 5)
            args.putString("msg", getString(StringResIds.restore_confirm))
            args.putString("bt.pos.txt", getString(StringResIds.restore))
            dlg.arguments = args
            DialogHelper.showDialogIfAlive(this, dlg)
        }

        if (savedInstanceState == null) {
            val miberenApp = MapAppSpecificsProvider.getSpecifics(this).getInitializer(application)
            // If initialization ends in ERROR, or licensing fails after OK or FALLBACK, the
            // activity shows a toast and finishes. Otherwise the intent's data URI is loaded.
            // Other states are ignored.
            miberenApp.initialize(application, object : MapOverlay.ResultCallback {
                override fun onResult(initResult: MapOverlay.OverlayResult) {
                    when (initResult.state) {
                        MapOverlay.OverlayResult.ResultStatus.ERROR -> {
                            Toast.makeText(this@RestoreActivity, StringResIds.not_available, Toast.LENGTH_SHORT).show()
                            finish()
                        }

                        MapOverlay.OverlayResult.ResultStatus.FALLBACK,
                        MapOverlay.OverlayResult.ResultStatus.OK -> {
                            if (AppHelper.checkLicense(application)) {
                                intent?.let { i ->
                                    i.data?.let { loadBackupInfo(it) }
                                }
                            } else {
                                Toast.makeText(applicationContext, StringResIds.not_available, Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        }
                        else -> {}
                    }
                }
            })

            // This extra is loaded right away, without waiting for the initialize callback, so the
            // intent data and this extra can each start a separate loadBackupInfo.
            if (intent.hasExtra("backup_file_uri")) {
                loadBackupInfo(intent.getParcelableExtra("backup_file_uri"))
            }
        }
    }

    /**
     * Paired with onResume, which creates a fresh binder each time.
     */
    override fun onPause() {
        super.onPause()
        serviceConnector?.unbind()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        with(savedInstanceState) {
            if (containsKey("backup_file_uri")) {
                loadBackupInfo(getParcelable("backup_file_uri"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        this.serviceConnector = TrackingServiceBinder(this, this)
    }

    /**
     * The URI is stored under the same key that onCreate reads from the intent extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        backupUri?.let {
            outState.putParcelable("backup_file_uri", it)
        }
    }

    /**
     * Line breaks are dropped. JSON only allows them as whitespace between tokens, so parsing is
     * unaffected.
     */
    private fun readText(inputStream: InputStream): String {
        return inputStream.bufferedReader().readLines().joinToString(separator = "")
    }

    /**
     * Returns -1 when the key is absent. That value passes setOptionState's expected >= actual
     * check for 14, 12 and 10.
     */
    private fun getIntOrDefault(jsonObject: JSONObject, param: String): Int {
        return if (jsonObject.has(param)) jsonObject.getInt(param) else -1
    }

    /**
     * Entry order does not matter, because every entry only sets its own fields. A missing
     * required key in meta.inf makes JSONObject throw, and the exception reaches loadBackupInfo.
     */
    private fun readBackupInfoFrom(uri: Uri): BackupInfo {
        val bInfo = BackupInfo()

        ZipInputStream(contentResolver.openInputStream(uri)).use { inputStream ->
            while (true) {
                val zipEntry = inputStream.nextEntry ?: break
                when (zipEntry.name) {
                    "meta.inf" -> {
                        val json = JSONObject(readText(inputStream))
                        bInfo.appName = json.getString("app_name")
                        bInfo.packageName = json.getString("package")
                        bInfo.versionName = json.getString("version_string")
                        bInfo.versionCode = json.getInt("version_code")
                        bInfo.timestamp = json.getLong("timestamp")
                        bInfo.waypointsDbVersion = getIntOrDefault(json, "db_waypoints_version")
                        bInfo.tracksDbVersion = getIntOrDefault(json, "db_tracks_version")
                        bInfo.routesDbVersion = getIntOrDefault(json, "db_routes_version")

                        bInfo.waypointCount = json.getInt("count_waypoints")
                        bInfo.trackCount = json.getInt("count_tracks")
                        bInfo.routeCount = json.getInt("count_routes")
                    }

                    "waypoints.db" -> {
                        bInfo.hasWaypoints = true
                    }

                    "tracks.db" -> {
                        bInfo.hasTracks = true
                    }

                    "routes.db" -> {
                        bInfo.hasRoutes = true
                    }

                    else -> {
                        if (zipEntry.name.startsWith("wp_photos")) {
                            bInfo.hasPhotos = true
                            // Every entry whose name starts with "wp_photos" is counted, whatever
                            // comes after the prefix.
                            bInfo.photoCount++
                        }
                    }
                }
            }
        }

        return bInfo
    }

    /**
     * Retrieve only the meta-information without unzipping the entire file in a byte array.
     */
    private fun loadBackupInfo(uri: Uri?) {
        // The busy page is shown before the null check, so a null URI leaves child 2 displayed.
        viewFlipper.displayedChild = 2
        if (uri == null) return

        // The IO block catches the exception and the result is handled back on the main thread
        // after withContext returns, so the error dialog is shown from the main thread.
        var exception: Exception? = null

        CoroutineScope(Dispatchers.Main).launch {
            val info = withContext(Dispatchers.IO) {
                backupUri = uri
                try {
                    readBackupInfoFrom(uri)
                } catch (e: Exception) {
                    exception = e
                    logError(e)
                    null
                }
            }

            viewFlipper.displayedChild = 1

            // When the info is missing or incomplete, the previous labels and checkbox states are
            // left unchanged.
            if (info != null && info.isComplete()) {
                appnameTV.text = info.appName
                versionTV.text = "${info.versionName} (${info.versionCode})"
                timeTV.text = DateFormatter(this@RestoreActivity).formatDate(info.timestamp)
                // 14, 12 and 10 are the expected values for waypoints, tracks and routes, each
                // compared with the backup's version.
                setOptionState(
                    waypointsCB,
                    waypointsCBTV,
                    info.hasWaypoints,
                    14,
                    info.waypointsDbVersion,
                    resources.getQuantityString(
                        PluralResources.waypoints,
                        info.waypointCount,
                        info.waypointCount
                    )
                )
                setOptionState(
                    tracksCB,
                    tracksCBTV,
                    info.hasTracks,
                    12,
                    info.tracksDbVersion,
                    resources.getQuantityString(PluralResources.tracks, info.trackCount, info.trackCount)
                )
                setOptionState(
                    routesCB,
                    routesCBTV,
                    info.hasRoutes,
                    10,
                    info.routesDbVersion,
                    resources.getQuantityString(PluralResources.routes, info.routeCount, info.routeCount)
                )
                // The photo option depends only on whether photo entries exist; it has no version
                // check.
                waypointPhotosCB.isEnabled = info.hasPhotos
                waypointPhotosCBTV.isEnabled = info.hasPhotos
                waypointPhotosCBTV.text = resources.getQuantityString(
                    PluralResources.photos,
                    info.photoCount,
                    info.photoCount
                )
                updateRestoreButtonState()
            }

            // The error dialog gets action 7, so its negative button closes the activity through
            // onDialogNegative. putInt only applies when the dialog already has arguments.
            exception?.let { ex ->
                DialogHelper.newTitledMessageDialog(getString(StringRes.error), ex.getMessageOr()).apply {
                    arguments?.putInt("action", 7)
                }.also {
                    DialogHelper.showDialogIfAlive(
                        this@RestoreActivity, it
                    )
                }
            }
        }

    }

}
