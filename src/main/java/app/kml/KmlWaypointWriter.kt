/*
 * Writes waypoints as a KML document, with one Placemark per item inside a single Document under
 * the kml root.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.IsoDates
import app.geo.KmlTagWriter
import geo2.NamedLocation
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * The waypoint extended data is written with the constructor's context, not the ctx passed to
 * export.
 */
class KmlWaypointWriter(private val context: Context) : FileExporter() {

    override fun export(
        ctx: Context,
        outFile: File,
        items: List<*>,
        name: String?
    ): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            with(KmlTagWriter.instance) {
                writer.write(openTagAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
                writer.write(openTag("Document"))

                // Each item is cast to NamedLocation, and any other element type throws when it is
                // reached.
                items.forEach { wp -> writePlacemark(writer, wp as NamedLocation) }

                writer.append(closeTag("Document"))
                writer.append(closeTag("kml"))
            }
        }
        return outFile
    }

    private fun writePlacemark(writer: BufferedWriter, wp: NamedLocation) {
        val loc = wp.location
        with(KmlTagWriter.instance) {
            writer.write(openTag("Placemark"))
            writer.write(element("name", escape(wp.label)))
            // The outer write emits whatever the branch yields. In the photo branch, the opening
            // tag and CDATA are written inside the branch, and its last expression, the closing
            // tag, is what gets written here.
            writer.write(
                if (wp.hasExtra("wp_photo_file")) {
                    writer.write(openInline("description"))
                    val photoFile = wp.getExtra("wp_photo_file") as File
                    // The image source is the photo file name under a relative files/ path,
                    // wrapped in CDATA so the markup is not parsed as KML.
                    writer.write("<![CDATA[<img style=\"max-width:500px;\" src=\"files/${photoFile.name}\">]]>\n")
                    escape(wp.label2)
                    closeTag("description")
                } else
                    element("description", escape(wp.label2))
            )

            KmlWriter.instance.writeWayPointExtendedData(context, writer, wp)

            writer.write(openTag("TimeStamp"))
            writer.write(element("when", escape(IsoDates.formatIso(loc.time))))
            writer.write(closeTag("TimeStamp"))

            writer.write(openTag("Point"))
            with(GeoMath.calc) {
                // KML coordinates are longitude, latitude and altitude joined by commas without
                // spaces.
                writer.write(
                    element(
                        "coordinates",
                        "${formatCoord(loc.longitude)},${formatCoord(loc.latitude)},${formatDistance(loc.altitude)}"
                    )
                )
            }
            writer.write(closeTag("Point"))
            writer.write(closeTag("Placemark"))
        }
    }
}
