/*
 * Runs a one-shot import. The map file comes from the intent data or from a document picker and is
 * copied off the main thread into the map files folder. The matching add-map screen is then
 * started, and the assistant finishes. The copy result goes to whichever instance is current, so a
 * recreation during the copy still gets the next screen started and finished.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.AppHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import app.geo.FileUtils
import app.geo.Logger
import app.geo.MapImporter
import java.io.File

/**
 * Map import assistant: takes the map file given as the intent's data, or lets the user pick one (extra "pickMap", a
 * [MapImporter.MapFormat] code), copies it into the map files folder and opens the screen that adds it as a layer.
 */
class AddMapAssistantActivity : AppCompatActivity() {

    companion object {
        // The live instance; a copy started before a recreation reports to it.
        private var current: AddMapAssistantActivity? = null
    }

    /**
     * UNKNOWN means the format is detected from the file itself.
     */
    private var mapFormat = MapImporter.MapFormat.UNKNOWN

    /**
     * Registered as a property, before the activity starts, as the result API requires. A result
     * of OK without a URI also ends the assistant.
     */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // A cancelled pick ends the assistant.
        if (result.resultCode == RESULT_OK && uri != null) importMap(uri) else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set on every creation, including recreations, and cleared only by the same instance in
        // onDestroy.
        current = this

        // Read on every creation, because the pick result may reach a recreated instance whose
        // importMap needs the requested format.
        mapFormat = MapImporter.MapFormat.fromCode(intent.getIntExtra("pickMap", -1))

        // After recreation the pick or the copy is already under way.
        if (savedInstanceState != null) return

        val uri = intent.data
        if (uri != null) {
            importMap(uri)
        } else {
            pickLauncher.launch(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
            )
        }
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    private fun importMap(uri: Uri) {
        // The application context outlives this activity, so detection, naming, the folder and the
        // toast stay valid after a recreation.
        val appCtx = applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                // The format asked for wins; otherwise it is detected from the file.
                val format = if (mapFormat != MapImporter.MapFormat.UNKNOWN) mapFormat else MapImporter.detectMapFormat(appCtx, uri)
                val name = FileUtils.getDisplayName(appCtx, uri)
                // No usable format or no display name gives null, which is reported as an import
                // error.
                if (format == MapImporter.MapFormat.UNKNOWN || name == null) return@withContext null
                try {
                    // File(name).name keeps only the last path part, so "a/b.map" is stored as
                    // b.map inside the map folder.
                    val mapFile = File(AppHelper.getMapFilesDir(appCtx), File(name).name)
                    // A null stream also yields null and so an error.
                    contentResolver.openInputStream(uri)?.let { input ->
                        FileUtils.copyStreamToFile(input, mapFile)
                        Pair(format, mapFile)
                    }
                } catch (e: Exception) {
                    // Failures are logged and then reported as the same generic import error.
                    Logger.logException(e)
                    null
                }
            }

            // Falls back to this instance when none is current, for example after it was destroyed
            // with no successor.
            val activity = current ?: this@AddMapAssistantActivity
            if (result == null) {
                Toast.makeText(appCtx, StringRes.import_error, Toast.LENGTH_LONG).show()
            } else {
                val (format, mapFile) = result
                // As in MapImporter: MBTiles go to the offline archive screen, all other formats are rendered locally.
                val cls = if (format == MapImporter.MapFormat.MBTILES) AddOfflineArchiveMapActivity::class.java else AddLocalRenderedMapActivity::class.java
                val intent = Intent(activity, cls)
                // The plugin class name is added only for formats that have one.
                MapImporter.pluginClassForFormat(appCtx, format)?.let { intent.putExtra("tc_classname", it.name) }
                intent.putExtra("fpath", mapFile.absolutePath)
                activity.startActivity(intent)
            }
            // Finishes on success and on error alike, so the assistant never stays open after an
            // import attempt.
            activity.finish()
        }
    }
}
