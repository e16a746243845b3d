/*
 * The constructor chooses the KML writer: the no-argument form writes tracks without photos, and
 * the context form writes waypoints and may add photos. Without photos, export is left to
 * KmzTrackWriter; with photos, the archive is built here.
 */
package app.kml

import android.content.Context
import geo2.StoredItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes tracks (KML of [KmlTrackWriter2]) or waypoints (KML of [KmlWaypointWriter], their photos
 * under files/ where the KML points to them) into a KMZ archive.
 */
class KmzExporter private constructor(
    private val kmlWriter: FileExporter,
    private val withPhotos: Boolean
) : KmzTrackWriter(kmlWriter) {

    constructor() : this(KmlTrackWriter2(), false)

    constructor(ctx: Context, hasPhotos: Boolean) : this(KmlWaypointWriter(ctx), hasPhotos)

    override fun export(ctx: Context, outFile: File, items: List<*>, optionsBundle: String?): File {
        if (!withPhotos) return super.export(ctx, outFile, items, optionsBundle)

        // The KML is first written as doc.kml in outFile's folder, then copied into the archive as
        // its first entry.
        val kmlFile = File(outFile.parentFile, "doc.kml")
        kmlWriter.export(ctx, kmlFile, items)
        ZipOutputStream(FileOutputStream(outFile)).use { zip ->
            addEntry(zip, kmlFile, "doc.kml")
            // Entry names must be unique within a zip, so a later photo whose file name is already
            // used is skipped.
            val names = HashSet<String>()
            for (item in items) {
                // An item adds no entry if it is not a StoredItem, has no File under
                // wp_photo_file, or points to a missing file.
                val photo = (item as? StoredItem)?.getExtra("wp_photo_file") as? File ?: continue
                if (photo.exists() && names.add(photo.name)) addEntry(zip, photo, "files/${photo.name}")
            }
        }
        return outFile
    }

    private fun addEntry(zip: ZipOutputStream, file: File, name: String) {
        zip.putNextEntry(ZipEntry(name))
        FileInputStream(file).use { it.copyTo(zip) }
        zip.closeEntry()
    }
}
