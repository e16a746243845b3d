package app.kml

import android.content.Context
import java.io.File

/**
 * Writes the items with the given KML writer into `doc.kml` and packs that file into `outFile`.
 */
abstract class KmzTrackWriter(private val kmlWriter: FileExporter) : FileExporter() {

    override fun export(ctx: Context, outFile: File, items: List<*>, optionsBundle: String?): File {
        // The KML file goes next to outFile, so an existing doc.kml in that directory is
        // overwritten before packing.
        val kmlFile = File(outFile.parentFile, "doc.kml")
        kmlWriter.export(ctx, kmlFile, items)
        KmlWriter.writeKmz(kmlFile, outFile)
        return outFile
    }
}
