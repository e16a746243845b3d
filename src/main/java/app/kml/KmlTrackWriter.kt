/*
 * Exports items as KMZ: KmlTrackWriter3 writes doc.kml beside outFile, then KmlWriter.writeKmz
 * packs it into outFile.
 */
package app.kml

import android.content.Context
import java.io.File

class KmlTrackWriter : FileExporter() {
    private val writer = KmlTrackWriter3()

    override fun export(ctx: Context, outFile: File, items: List<*>, optionsBundle: String?): File {
        val kmlFile = File(outFile.parentFile, "doc.kml")
        writer.export(ctx, kmlFile, items)
        KmlWriter.writeKmz(kmlFile, outFile)
        return outFile
    }

}
