/*
 * Writes waypoints to a GPX 1.1 file. The header comes from GpxDocument, each item becomes one wpt
 * element, and the writer then closes the gpx root that the header left open.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.IsoDates
import app.geo.KmlTagWriter
import geo2.NamedLocation
import java.io.File
import java.io.FileWriter

class GpxWriter(creator: String) : FileExporter() {

    private val gpx = GpxDocument(creator)

    /**
     * Every item must be a NamedLocation, and the unchecked cast fails only when an element of
     * another type is reached. Without nameOverride, the file name, extension included, becomes
     * the document name.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, nameOverride: String?): File {
        FileWriter(outFile).use { writer ->
            val name = nameOverride ?: outFile.name
            writer.write(gpx.toGpx11(name))
            val keys = arrayOf("lat", "lon")
            (items as List<NamedLocation>).forEach { wp ->
                val loc = wp.location
                with(GeoMath.calc) {
                    val values = arrayOf(
                        formatCoord(loc.latitude),
                        formatCoord(loc.longitude)
                    )
                    with(KmlTagWriter.instance) {
                        writer.write(openTagAttrs("wpt", keys, values))
                        writer.write(element("name", escape(wp.label)))
                        wp.label2?.also { writer.write(element("desc", escape(it))) }

                        // -1 marks a waypoint without a time, so no time element is written for
                        // it.
                        if (wp.time != -1L)
                            writer.write(element("time", escape(IsoDates.formatIso(wp.time))))

                        if (wp.isAltitudeSet)
                            writer.write(element("ele", formatDistance(wp.altitude.toDouble())))

                        writer.write(closeTag("wpt"))
                        writer.write("\n")
                    }
                }
            }
            // Closes the gpx root left open by toGpx11.
            writer.write(KmlTagWriter.instance.closeTag("gpx"))
        }
        return outFile
    }
}
