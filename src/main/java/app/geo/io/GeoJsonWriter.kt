/*
 * Writes a collection to a file as GeoJSON text: the collection converts itself with toGeoJson,
 * and the resulting string goes through a buffered writer.
 */
package app.geo.io

import android.content.Context
import app.drawing.objects.GeoDataCollection
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class GeoJsonWriter : FeatureExporter {

    override fun write(
        ctx: Context,
        outFile: File,
        item: GeoDataCollection
    ): File {
        val geoJson = item.toGeoJson().toString()
        val writer = OutputStreamWriter(FileOutputStream(outFile))
        with(BufferedWriter(writer)) {
            // use closes the buffered writer, which flushes and closes the file stream even when
            // writing throws.
            use {
                write(geoJson)
            }
        }
        return outFile
    }
}
