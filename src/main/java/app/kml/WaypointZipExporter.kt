/*
 * Writes waypoints to a ZIP file. The first entry, wp.atlwp, is a JSON array with one object per
 * waypoint. After it come the waypoint photo files that exist on disk, each under a photos/
 * folder. Each object lists its photo's bare file name under photoInfoPaths. This lets the
 * importer match the later photo entries by name. A JSONException yields null instead of the file,
 * while I/O errors propagate to the caller.
 */
package app.kml

import android.content.Context
import app.geo.Logger
import geo2.NamedLocation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Exports waypoints (with optional photos) into a ZIP (wp.atlwp JSON + photos folder). */
class WaypointZipExporter : FileExporter() {

    override fun export(context: Context, outFile: File, items: List<*>, extra: String?): File? {
        return try {
            val json = JSONArray()
            // The cast is unchecked, so a non-NamedLocation item fails only when it is used as
            // one.
            for (n in items as List<NamedLocation>) json.put(toJson(n))
            ZipOutputStream(FileOutputStream(outFile)).use { zip ->
                addEntry(zip, ByteArrayInputStream(json.toString().toByteArray()), "wp.atlwp", ZipOutputStream.DEFLATED)
                for (n in items) {
                    if (n.hasExtra("wp_photo_file")) {
                        // A waypoint whose photo extra is null or whose file no longer exists gets
                        // no entry and no photoInfoPaths key.
                        val photo = n.getExtra("wp_photo_file") as File?
                        if (photo != null && photo.exists()) addToZip(zip, photo, ZipOutputStream.STORED, "photos")
                    }
                }
            }
            outFile
        } catch (e: JSONException) {
            Logger.logException(e)
            null
        }
    }

    private fun addToZip(zip: ZipOutputStream, file: File, method: Int, prefix: String?) {
        val length = file.length()
        FileInputStream(file).use { fis -> addEntry(zip, fis, file.name, method, prefix, length) }
    }

    private fun addEntry(zip: ZipOutputStream, input: InputStream, name: String, method: Int,
                         prefix: String? = null, length: Long = -1) {
        // For example, prefix "photos" and name "a.jpg" give the entry "photos/a.jpg".
        val entryName = if (prefix != null) "$prefix/$name" else name
        zip.putNextEntry(ZipEntry(entryName))
        // use closes the input after copying, while the ZIP stream stays open for the following
        // entries.
        input.use { it.copyTo(zip) }
        // Each entry must be closed before putNextEntry starts the next one.
        zip.closeEntry()
    }

    private fun toJson(loc: NamedLocation): JSONObject {
        val obj = JSONObject()
        obj.put("name", loc.label)
        obj.put("desc", loc.label2)
        obj.put("mapicon_id", loc.rank)
        // The sourceType value is stored under "zoom". The importer ignores a zoom of -1.
        obj.put("zoom", loc.sourceType)
        if (loc.isAltitudeSet) obj.put("alt", loc.altitude.toDouble())
        val lwd = loc.location
        obj.put("lat", lwd.latitude)
        obj.put("lon", lwd.longitude)
        obj.put("timestamp", lwd.time)
        if (loc.hasExtra("wp_photo_file")) {
            val photo = loc.getExtra("wp_photo_file") as File?
            if (photo != null && photo.exists()) {
                val paths = JSONArray()
                // Only the file name is stored, without its folder. The importer strips the first
                // folder from entry names before comparing them with this list.
                paths.put(photo.name)
                obj.put("photoInfoPaths", paths)
            }
        }
        return obj
    }
}
