/*
 * Reads a waypoint ZIP in entry order. It parses wp.atlwp into NamedLocation objects and records
 * the photo names each waypoint lists. Later entries whose name, after the first folder, matches a
 * recorded photo are copied into the app cache directory. Matching uses only names recorded so
 * far, so photos that come before wp.atlwp are skipped. The exporter writes wp.atlwp first.
 * readStream passes each parsed waypoint to the collector.
 */
package app.kml

import android.content.Context
import app.geo.FileUtils
import app.geo.Logger
import geo2.NamedLocation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/** Imports waypoints and their photos from a ZIP archive with a wp.atlwp entry. */
class WaypointZipImporter : KmlReader() {

    @Throws(JSONException::class)
    private fun readPhotoPaths(obj: JSONObject): List<String>? {
        // Returns null when the key is absent and an empty list when the array is empty. The
        // caller treats both the same way.
        if (!obj.has("photoInfoPaths")) return null
        val array = obj.getJSONArray("photoInfoPaths")
        val paths = ArrayList<String>()
        for (i in 0 until array.length()) paths.add(array.getString(i))
        return paths
    }

    @Throws(IOException::class, JSONException::class)
    override fun readStream(context: Context, collector: ActivityCollector, stream: InputStream?, settings: ImportSettings?) {
        if (stream != null) {
            for (loc in readFile(context, stream)) collector.addWaypoint(loc)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun readFile(context: Context, inStream: InputStream): ArrayList<NamedLocation> {
        val dumpedPaths = ArrayList<String>()
        val result = ArrayList<NamedLocation>()
        val cacheDir = context.cacheDir
        ZipInputStream(inStream).use { zip ->
            var entry: ZipEntry?
            while (zip.nextEntry.also { entry = it } != null) {
                val name = entry!!.name
                if (name == "wp.atlwp") {
                    // The reader is not closed, because closing it would also close the ZIP stream
                    // that later entries are read from.
                    val array = JSONArray(BufferedReader(InputStreamReader(zip)).readText())
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val waypointName = obj.getString("name")
                        val waypointDescription = if (obj.has("desc")) obj.getString("desc") else null
                        // name, lat, lon and timestamp are required. If any is missing, a
                        // JSONException aborts the whole import.
                        val waypoint = NamedLocation(waypointName, obj.getDouble("lat"), obj.getDouble("lon"), obj.getLong("timestamp"))
                        waypoint.label2 = waypointDescription
                        if (obj.has("alt")) waypoint.altitude = obj.getDouble("alt").toFloat()
                        if (obj.has("mapicon_id")) waypoint.rank = obj.getInt("mapicon_id")
                        if (obj.has("zoom")) {
                            val zoom = obj.getInt("zoom")
                            // A value of -1 leaves sourceType at the default set by NamedLocation.
                            if (zoom != -1) waypoint.sourceType = zoom
                        }
                        val paths = readPhotoPaths(obj)
                        if (paths != null && paths.isNotEmpty()) {
                            dumpedPaths.addAll(paths)
                            // The photo names are stored under img_path, each as a name inside the
                            // cache directory.
                            waypoint.putExtra("img_path", ArrayList(paths))
                        }
                        result.add(waypoint)
                    }
                } else {
                    if (entry!!.isDirectory) continue
                    val entryName = entry!!.name
                    val idx = entryName.indexOf('/')
                    // Only the first folder is removed. For example, "photos/a.jpg" becomes
                    // "a.jpg", and "x/y/a.jpg" becomes "y/a.jpg".
                    val fileName = if (idx != -1) entryName.substring(idx + 1) else entryName
                    // Entries that no parsed waypoint refers to are not extracted.
                    if (!dumpedPaths.contains(fileName)) continue
                    Logger.logMessage("AtloWaypointImporter: asset found: ${entry!!.name}")
                    val destinationFile = File(cacheDir, fileName)
                    val canonicalDestinationPath = destinationFile.canonicalPath
                    // only extract into the cache directory itself
                    if (!canonicalDestinationPath.startsWith(cacheDir.canonicalPath + File.separator)) continue
                    FileUtils.createDirectories(cacheDir, fileName, false)
                    // Copies the rest of the current entry, replacing any cached file with the
                    // same name.
                    FileOutputStream(destinationFile).use { fos -> zip.copyTo(fos) }
                }
            }
        }
        return result
    }
}
