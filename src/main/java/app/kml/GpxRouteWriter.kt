/*
 * Writes RouteResult items as a GPX 1.1 file. The header comes from GpxDocument and is named after
 * the output file. Each route becomes one rte holding an rtept with lat and lon for each point,
 * and the gpx tag is closed at the end.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.KmlTagWriter
import geo2.RouteResult
import java.io.File
import java.io.FileWriter

class GpxRouteWriter
(creator: String): FileExporter() {
    private val coordAttributes = arrayOf("lat", "lon")
    private val gpxDocument = GpxDocument(creator)

    override fun export(ctx: Context, outFile: File, items: List<*>,
                        extra: String?): File {
        FileWriter(outFile).use { out ->
           // header
            out.write(gpxDocument.toGpx11(outFile.name))
            // route data
            val routes = items as List<RouteResult>
            for (route in routes) {
                // single route header
                out.write(KmlTagWriter.openTag("rte"))
                // route points
                val routePoints = route.waypoints.takeUnless { it.isNullOrEmpty() }  ?: route.routeSettlePoints
                for (point in routePoints) {
                    val coordinates = arrayOf(
                            GeoMath.formatCoord(point.latitude),
                            GeoMath.formatCoord(point.longitude))
                    out.write(KmlTagWriter.openTagWithAttributes("rtept", coordAttributes, coordinates))
                    out.write(KmlTagWriter.closeTag("rtept"))
                }
                // end of one route
                out.write(KmlTagWriter.closeTag("rte"))
            }
            // end of file
            out.write(KmlTagWriter.closeTag("gpx"))
        }
        return outFile
    }
}
