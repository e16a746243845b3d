/*
 * Writes a list of RouteResult objects to a KML file. The file contains a Document named after the
 * output file and the shared line and circle styles, then one Placemark per route. Each Placemark
 * holds the route label, its extended data and a LineString inside a MultiGeometry. The writer is
 * closed by use even when writing fails, and the same File is returned.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.KmlTagWriter
import geo2.RouteResult
import java.io.File
import java.io.FileWriter

class KmlTrackWriter3 : FileExporter() {
    override fun export(ctx: Context, outFile: File, items: List<*>, extra: String?): File {
        FileWriter(outFile).use {
            it.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            it.write("\n")
            it.write(KmlTagWriter.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            it.write(KmlTagWriter.openTag("Document"))
            // The file name is escaped before it is written as the document name, as are the route
            // labels below.
            it.write(KmlTagWriter.tagWithValue("name", KmlTagWriter.escape(outFile.name)))
            it.write(KmlWriter.lineStyle())
            it.write(KmlWriter.greenCircleStyle("sh_grn-circle"))
            it.write(KmlWriter.redCircleStyle("sh_red-circle"))
            for (route in items as List<RouteResult>) {
                it.write(KmlTagWriter.openTag("Placemark"))
                it.write(KmlTagWriter.tagWithValue("name", KmlTagWriter.escape(route.routeInfo.label)))
                KmlWriter.writeRouteExtendedData(ctx, it, route.routeInfo)
                it.write(KmlTagWriter.tagWithValue("styleUrl", "#track"))
                it.write(KmlTagWriter.openTag("MultiGeometry"))
                // LineString
                it.write(KmlTagWriter.openTag("LineString"))
                it.write(KmlTagWriter.openTagInline("coordinates"))
                // The route's waypoints are used unless they are null or empty, in which case
                // routeSettlePoints supply the line.
                val points = if (!route.waypoints.isNullOrEmpty()) route.waypoints else route.routeSettlePoints
                // Each point is written as a longitude,latitude,altitude tuple followed by a
                // space, the order KML expects. A trailing space follows the last tuple.
                for (point in points) {
                    it.write(GeoMath.formatCoord(point.longitude))
                    it.write(",")
                    it.write(GeoMath.formatCoord(point.latitude))
                    it.write(",")
                    it.write(GeoMath.formatDistance(point.altitude.toDouble()))
                    it.write(" ")
                }
                it.write(KmlTagWriter.closeTag("coordinates"))
                it.write(KmlTagWriter.closeTag("LineString"))
                // MultiGeometry
                it.write(KmlTagWriter.closeTag("MultiGeometry"))
                // Placemark
                it.write(KmlTagWriter.closeTag("Placemark"))
            }
            it.write(KmlTagWriter.closeTag("Document"))
            it.write(KmlTagWriter.closeTag("kml"))
        }
        return outFile
    }
}
