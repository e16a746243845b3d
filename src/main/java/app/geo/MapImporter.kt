package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.UserAddedLayer
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import res.StringRes
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * MapImporter — launches local map imports.
 *
 * Responsibilities
 * - Resolve which storage folder should be used for picking files (last import dir, else Downloads).
 * - Start the file picker via [ImportManager] or the map assistant.
 * - Map importer → downstream plugin activity to finish configuration.
 * - Handle activity and permission results.
 */
object MapImporter {

    /**
     * Kind of map to import.
     */
    enum class MapFormat(val code: Int) {
        /**
         * Codes go into intents ("pickMap") and back through fromCode, so changing a value breaks
         * that round trip.
         */
        OZI(1),
        MAPSFORGE(2),
        MBTILES(3),
        GARMIN(4),
        GEOPDF(5),
        GTIFF(6),
        KMZ(7),

        /** Generic format, handled by the "tc.gdl" plugin */
        GDAL_GENERIC(123),

        /** Unknown/unsupported */
        UNKNOWN(-1);

        /**
         * A code without its own label maps to the generic unknown string.
         */
        fun localizedLabel(ctx: Context): String = ctx.getString(
            when (code) {
                OZI.code -> mapformats.StringRes.map_format_ozi
                MAPSFORGE.code -> mapformats.StringRes.map_format_mapsforge
                MBTILES.code -> mapformats.StringRes.map_format_mbtiles
                GARMIN.code -> mapformats.StringRes.map_format_garmin
                GEOPDF.code -> mapformats.StringRes.map_format_geopdf
                GTIFF.code -> mapformats.StringRes.map_format_gtiff
                KMZ.code -> mapformats.StringRes.map_format_kmz
                GDAL_GENERIC.code -> mapformats.StringRes.map_format_gdal_generic
                else -> StringRes.Unknown
            }
        )

        companion object {
            // Any code not listed, including -1, maps to UNKNOWN.
            fun fromCode(code: Int): MapFormat = when (code) {
                OZI.code -> OZI
                MAPSFORGE.code -> MAPSFORGE
                MBTILES.code -> MBTILES
                GARMIN.code -> GARMIN
                GEOPDF.code -> GEOPDF
                GTIFF.code -> GTIFF
                KMZ.code -> KMZ
                GDAL_GENERIC.code -> GDAL_GENERIC
                else -> UNKNOWN
            }
        }
    }

    // region --- Internals ---

    // Request codes: 4700 OZI, 4711 generic raster, 4712 Mapsforge, 4714 Mapsforge from cache,
    // 4715 Garmin, 4716 MBTiles, 4717 GeoPDF, 4718 GeoTIFF

    /** Reusable helper that runs and finalizes import results. */
    private val importer = ImportManager()

    /** Whether the last Mapsforge import was started from the cache folder. */
    private var mapsforgeFromCache = false

    /** Map file extensions checked in [detectMapFormat]. */
    private val extensions = arrayOf("map", "ozf2")

    /**
     * Resolve the directory to use for the system picker; prefer the last used import dir.
     */
    private fun resolveImportDir(activity: Activity, dir: File?): File {
        // An explicit dir overrides the remembered one.
        if (dir != null) return dir

        val sp = activity.getPreferences(Context.MODE_PRIVATE)
        // Written by launchImport after each successful pick.
        val dirStr = sp.getString("last_import_dir", null)
        return if (dirStr != null) {
            File(dirStr)
        } else {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
    }

    /**
     * Human-readable caption for the picker based on [requestCode].
     */
    private fun captionFor(requestCode: Int): String = when (requestCode) {
        4700 -> "Pick OZI Map file (.map)"
        4712 -> "Pick a Mapsforge vector map file"
        4711 -> "Pick a raster file"
        4715 -> "Pick a Garmin file"
        else -> "Pick a raster file"
    }

    /**
     * Ask the plugin layer for its supported extensions; null if there is none.
     */
    private fun userLayerFormats(context: Context, requestCode: Int): Array<String>? {
        // 4711 is the generic raster picker and gets no extension filter.
        if (requestCode == 4711) return null
        val pluginCls = pluginClassFor(context, requestCode) ?: return null
        return try {
            val specs = MapAppSpecificsProvider.getSpecifics(context)
            (specs.layerFor(pluginCls) as UserAddedLayer).supportedExtensions()
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Build import parameters: optional picker caption, start dir, plugin extensions, user-facing filter.
     */
    private fun buildImportParams(activity: Activity, requestCode: Int, dirFile: File?): ImportManager.ImportParams {
        val p = ImportManager.ImportParams()
        // Unlisted codes get the generic raster caption.
        p.setCaption(captionFor(requestCode))
        val dir = resolveImportDir(activity, dirFile)
        p.setDirPath(dir.absolutePath)

        val fmts = userLayerFormats(activity, requestCode)
        // The filter is set only when the plugin reports extensions.
        if (fmts != null) {
            p.setExtensions(fmts)
            p.setFilter(fmts.joinToString())
        }
        return p
    }

    /**
     * Map importer requestCode to target plugin class (if any).
     * Unknown request codes use the "tc.gdl" plugin.
     */
    private fun pluginClassFor(context: Context, requestCode: Int): Class<*>? {
        val specs = MapAppSpecificsProvider.getSpecifics(context)
        // Every code not listed, including 4711 and 4714, resolves to the "tc.gdl" plugin.
        val id = when (requestCode) {
            4700 -> "tc.ozi"
            4712 -> "tc.mpsfrg"
            4716 -> "tc.mbtiles"
            4715 -> "tc.grmn"
            4717 -> "tc.geopdf"
            4718 -> "tc.geotiff"
            else -> "tc.gdl"
        }
        return specs.classFor(id)
    }

    /**
     * Start the downstream activity that completes import.
     */
    private fun launchImport(activity: FragmentActivity, file: File, requestCode: Int) {
        // Stores the picked file's folder so the next picker starts there.
        activity.getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putString("last_import_dir", file.parent)
            .apply()

        // Only MBTiles goes to the offline archive screen; all other formats are rendered locally.
        val cls = when (requestCode) {
            4716 -> AddOfflineArchiveMapActivity::class.java
            else -> AddLocalRenderedMapActivity::class.java
        }

        val intent = Intent(activity, cls)
        val pluginCls = pluginClassFor(activity, requestCode)
        // The downstream activity gets the plugin by class name only if one is found.
        if (pluginCls != null) intent.putExtra("tc_classname", pluginCls.name)
        intent.putExtra("fpath", file.absolutePath)
        activity.startActivity(intent)
    }

    private fun launchMapAssistant(activity: FragmentActivity, mapFormat: MapFormat) {

        val intent = Intent(activity, AddMapAssistantActivity::class.java)
        // The assistant receives the MapFormat code, not a request code.
        intent.putExtra("pickMap", mapFormat.code)


        activity.startActivity(intent)
    }



    // endregion

    fun onActivityResult(
        ctx: FragmentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Cancelled or failed results are never consumed.
        if (resultCode != Activity.RESULT_OK) return false

        when (requestCode) {
            // 4714 is absent here, so results for it are reported as unhandled.
            4700, 4712,
            4711,
            4715, 4716,
            4717, 4718 -> {
                importer.onActivityResult(ctx, requestCode, resultCode, data) { p ->
                    p?.file?.let {
                        // Nothing is launched if the result carries no file.
                        launchImport(ctx, it, requestCode)
                    }
                }
                // Reported as handled even when the result has no file.
                return true
            }
        }
        return false
    }

    fun onRequestPermissionsResult(
        act: FragmentActivity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // importLegacy asks for the permission with the import's own request code, so a grant
        // resumes that same import here. A denial or empty result does nothing.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                4700 -> importOzi(act)
                4712 -> importMapsforge(act, mapsforgeFromCache)
                4711 -> importGdal(act)
                4717 -> importGeoPdf(act)
                4718 -> importGeoTiff(act)
                else -> importByRequest(act, requestCode)
            }
        }
    }

    private fun importOzi(activity: FragmentActivity) =
        startImportFlow(activity, MapFormat.OZI, 4700)

    /**
     * Import a Mapsforge map. With [fromCache] the file picker is used on every Android version,
     * starting in the Mapsforge maps folder.
     */
    private fun importMapsforge(activity: FragmentActivity, fromCache: Boolean = false) {
        mapsforgeFromCache = fromCache
        // From Android Q on, the assistant is used unless the file comes from the Mapsforge cache
        // folder.
        if (!fromCache && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchMapAssistant(activity, MapFormat.MAPSFORGE)
        } else {
            importLegacy(activity, 4712, BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(activity))
        }
    }

    private fun importMbtiles(activity: FragmentActivity) =
        startImportFlow(activity, MapFormat.MBTILES, 4716)

    private fun importGdal(activity: FragmentActivity) =
        startImportFlow(activity, MapFormat.GDAL_GENERIC, 4711)

    private fun importGeoPdf(activity: FragmentActivity) =
        startImportFlow(activity, MapFormat.GEOPDF, 4717)

    private fun importGeoTiff(activity: FragmentActivity) =
        startImportFlow(activity, MapFormat.GTIFF, 4718)

    /**
     * From Android Q on, the assistant flow replaces the legacy picker.
     */
    private fun startImportFlow(activity: FragmentActivity, mapFormat: MapFormat, request: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchMapAssistant(activity, mapFormat)
        } else {
            importLegacy(activity, request, null)
        }
    }

    /**
     * Import through the file picker; asks for the storage read permission first if needed.
     */
    private fun importLegacy(activity: Activity, requestCode: Int, dir: File?) {
        try {
            // Runtime permission exists only from Android M on; below that the picker starts
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(activity, arrayOf("android.permission.READ_EXTERNAL_STORAGE"), requestCode)
                // The import continues in onRequestPermissionsResult once the user answers.
                return
            }
            val mapFilesDir = AppHelper.getMapFilesDir(activity)
            val params = buildImportParams(activity, requestCode, dir)
            params.setLegacyMode(true)
            importer.startImport(activity, requestCode, params, mapFilesDir)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Starts the import for [requestCode]; unknown codes use the file picker.
     */
    fun importByRequest(activity: FragmentActivity, requestCode: Int) {
        when (requestCode) {
            4700 -> importOzi(activity)
            4714 -> importMapsforge(activity, true)
            4711 -> importGdal(activity)
            4712 -> importMapsforge(activity)
            4716 -> importMbtiles(activity)
            4717 -> importGeoPdf(activity)
            4718 -> importGeoTiff(activity)
            else -> importLegacy(activity, requestCode, null)
        }
    }

    /**
     * Detect a [MapFormat] for a given picked [uri] by examining the extension of its display name.
     * For ".map" files the first line is read to tell OZI from Mapsforge.
     */
    fun detectMapFormat(ctx: Context, uri: Uri): MapFormat {
        // Without a display name or extension, the format cannot be detected.
        val name = FileUtils.getDisplayName(ctx, uri) ?: return MapFormat.UNKNOWN
        val ext = FileUtils.getExtension(name)?.lowercase() ?: return MapFormat.UNKNOWN

        return when (ext) {
            "map" -> {
                // ".map" is shared by OZI and Mapsforge, so the content decides.
                val stream = ctx.contentResolver.openInputStream(uri) ?: return MapFormat.UNKNOWN

                BufferedReader(InputStreamReader(stream)).use { reader ->
                    for (line in reader.lineSequence()) {
                        Logger.logDebug("index: 0, line: $line")
                        // Only the first line is read. An "OziExplorer" header, matched
                        // case-insensitively, means OZI; any other first line means Mapsforge.
                        return ( if(line.startsWith("oziexplorer", true)) MapFormat.OZI else MapFormat.MAPSFORGE)
                    }
                }
                // Reached only for an empty file.
                MapFormat.UNKNOWN
            }

            "mbtiles" -> MapFormat.MBTILES
            "kmz" -> MapFormat.KMZ
            "tif" -> MapFormat.GTIFF
            "pdf" -> MapFormat.GEOPDF

            // Known user-layer extensions are not mapped to a format either
            else -> {
                if (extensions.contains(ext)) MapFormat.Companion
                MapFormat.UNKNOWN
            }
        }
    }

    /**
     * Resolve the plugin class for [mapFormat]; formats without an own plugin use the "tc.gdl" plugin.
     */
    fun pluginClassForFormat(ctx: Context, mapFormat: MapFormat): Class<*>? {
        val specs = MapAppSpecificsProvider.getSpecifics(ctx)
        // The exhaustive when makes a new MapFormat constant fail to compile until it is mapped
        // here.
        val id = when (mapFormat) {
            MapFormat.OZI -> "tc.ozi"
            MapFormat.MAPSFORGE -> "tc.mpsfrg"
            MapFormat.MBTILES -> "tc.mbtiles"
            MapFormat.GARMIN -> "tc.grmn"
            MapFormat.GEOPDF -> "tc.geopdf"
            MapFormat.GTIFF -> "tc.geotiff"
            MapFormat.KMZ, MapFormat.GDAL_GENERIC, MapFormat.UNKNOWN -> "tc.gdl"
        }
        return specs.classFor(id)
    }
}
