/*
 * Resolves an incoming file uri to one of four import screens and starts that screen once app
 * initialization has succeeded. onCreate reads the uri and the start_from_app flag, then runs the
 * billing initializer; its callback calls startImportCoroutine only if init succeeded and the
 * activity is still alive. The coroutine reads file info and picks an ImportKind from the
 * extension on the IO dispatcher. It copies files that came from other apps into a cache
 * subdirectory, then launches the target activity with the resulting uri and finishes itself.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BillingComponentProvider
import com.miberen.mapapp.MapOverlay
import com.miberen.mapapp.RestoreActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.DialogLayoutIds
import res.StringRes
import app.geo.DeviceUtils as ActivityUtils
import app.geo.FileUtils
import app.geo.Logger
import app.geo.MapImporter
import app.geo.SharedFileHelper
import java.io.File

/**
 * An activity whose sole purpose is to take an import intent and either start the regular import activity, the
 * import wizard, or to show an error, if something is not possible
 */
class ImportSwitchActivity : AppCompatActivity() {

    companion object

    /**
     * Chosen from the file extension; Map is chosen only when no extension rule matches and the
     * map importer recognizes the format.
     */
    private enum class ImportKind {
        Map,
        /** Generic items: gpx, kml, kmz */
        GeoItems,
        Shapes,
        BackupFile
    }

    /**
     * Set in onCreate from the start_from_app extra, which WizardLauncher sets to true; when true,
     * the uri is imported in place without copying.
     */
    private var startedFromApp = false

    private fun startImportCoroutine(uri: Uri) {
        val appContext = applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val fileInfo = withContext(Dispatchers.IO) {
                FileUtils.getFileInfo(appContext, uri)
            }

            // Rules are tried in order, matched by suffix and ignoring case: "Track.GPX" gives
            // GeoItems and "x.atlbackup" gives BackupFile. Any other extension goes to
            // detectMapFormat and, if the format is unknown, falls back to GeoItems. Missing file
            // info or a missing extension also gives GeoItems.
            val importKind = withContext(Dispatchers.IO) {
                val extension = fileInfo?.let {
                    FileUtils.getExtension(it.name)
                }

                when {
                    extension == null || extension.endsWith("gpx", true) || extension.endsWith("kml", true) || extension.endsWith("kmz", true) -> ImportKind.GeoItems
                    extension.endsWith("atlbackup", true) -> ImportKind.BackupFile
                    extension.endsWith("geojson", true) -> ImportKind.Shapes
                    MapImporter.detectMapFormat(appContext, uri) != MapImporter.MapFormat.UNKNOWN -> ImportKind.Map
                    else -> ImportKind.GeoItems // fallback
                }
            }

            // Stays the original uri when file info is missing, the launch came from inside the
            // app, or the copy fails.
            var importUri = uri
            // files coming from other apps are copied to a local file first
            if (fileInfo != null && !startedFromApp) {
                val copiedFile = withContext(Dispatchers.IO) {
                    val cacheDir = AppHelper.getCacheSubdir(appContext)
                    // Taking the name of File(fileInfo.name) drops any directory parts of the
                    // reported name, so "dir/a.gpx" becomes cacheDir/a.gpx.
                    val cacheFile = File(cacheDir, File(fileInfo.name).name)

                    try {
                        // Writes only when the canonical target lies inside the cache directory;
                        // otherwise the copy is skipped and the original uri is used.
                        if (!cacheFile.canonicalPath.startsWith(File(cacheDir.toString()).canonicalPath + File.separator)) {
                            null
                        } else {
                            // openInputStream may return null, which also leaves copiedFile null.
                            contentResolver.openInputStream(uri)?.let { inputStream ->
                                FileUtils.copyStreamToFile(inputStream, cacheFile)
                                cacheFile
                            }
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                        null
                    }
                }
                if (copiedFile != null) {
                    // The copied file is passed on as a share uri so the started activity can read
                    // it.
                    importUri = SharedFileHelper.getShareUri(appContext, copiedFile)
                }
            }

            val importIntent: Intent = when (importKind) {
                ImportKind.GeoItems -> Intent(appContext, ImportGeoDataActivity::class.java)
                ImportKind.Shapes -> Intent(appContext, ImportShapesActivity::class.java)
                // The restore screen gets the incoming uri as an extra in addition to importUri as
                // data.
                ImportKind.BackupFile -> Intent(appContext, RestoreActivity::class.java).apply {
                    putExtra("backup_file_uri", uri)
                }
                else -> Intent(appContext, AddMapAssistantActivity::class.java)
            }

            importIntent.data = importUri

            startActivity(importIntent)
            // Finishes only after starting the target screen, so this activity does not stay in
            // the back stack.
            finish()
        }
    }

    /**
     * The toast always shows the generic import error text, and only when the activity can still
     * show it; msg goes only to the debug log.
     */
    private fun showMessage(msg: String) {
        if (ActivityUtils.isActivityUsable(this)) {
            Toast.makeText(this, StringRes.import_error, Toast.LENGTH_LONG).show()
        }
        Logger.logDebug(msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(DialogLayoutIds.activity_import_switch)

        // Without an intent, no import is started.
        val checkIntent = intent ?: return

        startedFromApp = checkIntent.getBooleanExtra("start_from_app", false)

        val uri = checkIntent.data ?: run {
            showMessage("Uri is null !!")
            return
        }

        val billingSpec = BillingComponentProvider.getSpecifics(this)
        val initializer = billingSpec.getAppInitializer(application)
        // The import waits for initialization; the callback drops it if init failed or the
        // activity is finishing or destroyed by then.
        initializer.initialize(application, object : MapOverlay.ResultCallback {
            override fun onResult(result: MapOverlay.OverlayResult) {
                if (result.state == MapOverlay.OverlayResult.ResultStatus.ERROR || isFinishing || ActivityUtils.isActivityDestroyed(this@ImportSwitchActivity)) {
                    showMessage("init had error")
                    return
                }
                startImportCoroutine(uri)
            }
        })
    }
}
