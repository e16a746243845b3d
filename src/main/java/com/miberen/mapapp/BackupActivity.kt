/*
 * Counts the stored items when the screen opens, then writes a zip archive on the IO dispatcher
 * when the button is clicked and shows the archive's path or an error text. The archive holds a
 * JSON "meta.inf" entry first, then the three SQLite database files, then the existing photo files
 * under "wp_photos/". The count fields are shared between the counting step and the metadata. The
 * button starts disabled and is handed to updateStats together with the count views.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.geo.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes the waypoints, tracks and routes databases and the waypoint photos, with a "meta.inf" that
 * describes them, into one backup file in the backup folder; [RestoreActivity] reads it back.
 */
class BackupActivity : BaseActivity3() {

    /** The counts shown and written to "meta.inf"; filled by [countBackupStats]. */
    internal var wpCount = 0L
    internal var trackCount = 0L
    internal var routeCount = 0L
    internal var photoCount = 0

    /**
     * Work launched here resumes on the main thread, so views can be touched after withContext
     * returns.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var backupBT: Button
    private lateinit var statusTV: TextView

    private var withPhotos = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        backupBT = findViewById(R.id.bt_backup)
        statusTV = findViewById(R.id.tv_backup_status)
        // Starts disabled; the button is passed to updateStats below along with the count views.
        backupBT.isEnabled = false
        backupBT.setOnClickListener { startBackup() }

        // A boolean resource decides whether photo files are also counted and archived.
        withPhotos = resources.getBoolean(BoolResIds.supports_waypoint_photos)
        scope.launch {
            updateStats(
                findViewById(R.id.tv_waypoints), findViewById(R.id.tv_tracks), findViewById(R.id.tv_routes),
                withPhotos, findViewById(R.id.tv_waypoint_photos), backupBT
            )
        }
    }

    private fun startBackup() {
        // Disabling the button keeps a second backup from starting while one is being written; it
        // is enabled again whatever the outcome.
        backupBT.isEnabled = false
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                // Locale.US keeps the timestamp digits ASCII whatever the device language; the
                // name changes only once per second.
                writeBackup(File(AppHelper.getBackupDir(applicationContext), "backup_" +
                        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".atlbackup"))
            }
            // A null result from writeBackup shows the failure string instead of a path.
            statusTV.text = file?.absolutePath ?: getString(R.string.backup_failed)
            backupBT.isEnabled = true
        }
    }

    /**
     * !Background operation!
     *
     * @return the written file, or null if writing failed (a partly written file is deleted).
     */
    private fun writeBackup(file: File): File? {
        // Only IOException is caught; any other exception propagates out of withContext.
        return try {
            val waypoints = WaypointStore.getInstance(applicationContext).database
            val tracks = TrackDatabase.getInstance(applicationContext).database
            val routes = RouteDatabase.getInstance(applicationContext).database
            // use closes the zip stream, which finishes the archive, before the file is returned,
            // and also when writing an entry throws.
            ZipOutputStream(FileOutputStream(file)).use { zip ->
                zip.putNextEntry(ZipEntry("meta.inf"))
                // meta.inf is the first entry, and it records the counts as they stand at this
                // moment.
                zip.write(metaInfo(waypoints, tracks, routes).toString().toByteArray())
                zip.closeEntry()
                addDatabase(zip, "waypoints.db", waypoints)
                addDatabase(zip, "tracks.db", tracks)
                addDatabase(zip, "routes.db", routes)
                if (withPhotos) {
                    // Photo records whose file no longer exists are skipped. Entries use only the
                    // file name, so two photos with the same name in different folders make
                    // ZipOutputStream throw a ZipException, which is an IOException and ends in
                    // the failure path.
                    WaypointStore.getInstance(applicationContext).queryPhotos()
                        .map { File(it.fPath) }.filter { it.exists() }
                        .forEach { addFile(zip, "wp_photos/" + it.name, it) }
                }
            }
            file
        } catch (e: IOException) {
            Logger.logException(e)
            // The partial archive is removed, so no unreadable backup is left in the folder.
            file.delete()
            null
        }
    }

    /** The description [RestoreActivity] reads: app, version, time, database versions and counts. */
    private fun metaInfo(waypoints: SQLiteDatabase, tracks: SQLiteDatabase, routes: SQLiteDatabase): JSONObject {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        return JSONObject().apply {
            put("app_name", applicationInfo.loadLabel(packageManager).toString())
            put("package", packageName)
            put("version_string", pInfo.versionName ?: "")
            // toInt keeps only the low 32 bits of longVersionCode, which is the plain versionCode.
            put("version_code", pInfo.longVersionCode.toInt())
            put("timestamp", System.currentTimeMillis())
            // The schema version of each database file is recorded so a reader can tell which
            // layout each file has.
            put("db_waypoints_version", waypoints.version)
            put("db_tracks_version", tracks.version)
            put("db_routes_version", routes.version)
            put("count_waypoints", wpCount)
            put("count_tracks", trackCount)
            put("count_routes", routeCount)
        }
    }

    /** Adds the file of [db] after moving what its write-ahead log holds into it. */
    private fun addDatabase(zip: ZipOutputStream, name: String, db: SQLiteDatabase) {
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        // Only the main database file goes into the archive; the -wal and -shm files are not
        // copied.
        addFile(zip, name, File(db.path))
    }

    private fun addFile(zip: ZipOutputStream, name: String, file: File) {
        zip.putNextEntry(ZipEntry(name))
        // Streams the file in buffered chunks rather than loading it whole into memory.
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }
}
