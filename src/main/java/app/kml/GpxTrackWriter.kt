/*
 * Writes Track2 items as a GPX 1.0 file with one trk per track, one trkseg per non-empty segment
 * and one trkpt per point. The document header names a single track by its label, falling back to
 * "Track", and names several tracks by their count. Each point always gets ele and speed elements,
 * while time is added only when positive.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.IsoDates
import app.geo.KmlTagWriter
import geo2.Track2
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class GpxTrackWriter(creator: String?) : FileExporter() {
    private val gpxDocument = GpxDocument(creator)

    override fun export(ctx: Context, outFile: File, items: List<*>,
                        extra: String?): File {
        // An empty list is rejected before the FileWriter is created, so no file is created or
        // truncated.
        if (items.isEmpty()) {
            throw IllegalArgumentException("Track must not be null!")
        }
        BufferedWriter(FileWriter(outFile)).use { out ->
            if (items.size == 1) {
                val trackInfo = (items.last() as Track2).getInfo()
                out.write(gpxDocument.toGpx10(trackInfo?.label ?: "Track"))
            } else {
                // For three tracks the header name is "3 Tracks".
                out.write(gpxDocument.toGpx10("${items.size} Tracks"))
            }
            // Items are cast unchecked to Track2, so every element must be one.
            for (track in items as List<Track2>) {
                out.write(KmlTagWriter.openTag("trk"))
                val meta = track.getInfo()
                if (meta != null) {
                    // Name, description and type are written trimmed and only when not blank; a
                    // track with null info gets none of them.
                    if (!meta.label.isBlank()) {
                        out.write(KmlTagWriter.textElement("name", meta.label.trim()))
                    }
                    if (!meta.getDescription().isBlank()) {
                        out.write(KmlTagWriter.textElement("desc", meta.getDescription().trim()))
                    }
                    if (!meta.getLabel3().isBlank()) {
                        out.write(KmlTagWriter.textElement("type", meta.getLabel3().trim()))
                    }
                }
                for (segment in track.segments) {
                    val points = segment.points
                    // Null or empty segments are skipped, so no empty trkseg is written.
                    if (points.isNullOrEmpty()) continue
                    out.write(KmlTagWriter.openTag("trkseg"))
                    val coordAttributes = arrayOf("lat", "lon")
                    for (location in points) {
                        val coordinates = arrayOf(
                                GeoMath.formatCoord(location.latitude),
                                GeoMath.formatCoord(location.longitude))
                        out.write(KmlTagWriter.openTagWithAttributes("trkpt", coordAttributes, coordinates))
                        // elevation tag
                        out.write(KmlTagWriter.textElement("ele",
                                GeoMath.formatDistance(location.altitude.toDouble())))
                        // time
                        val time = location.time
                        // A time of 0 or below is treated as absent, and the time element is left
                        // out.
                        if (time > 0) out.write(KmlTagWriter.textElement("time", IsoDates.formatIso(time)))
                        // speed
                        out.write(KmlTagWriter.textElement("speed",
                                GeoMath.formatDistanceShort(location.speed.toDouble())))
                        // end of point
                        out.write(KmlTagWriter.closeTag("trkpt"))
                    }
                    // end of segment
                    out.write(KmlTagWriter.closeTag("trkseg"))
                }
                // end of track
                out.write(KmlTagWriter.closeTag("trk"))
            }
            out.write(KmlTagWriter.closeTag("gpx"))
        }
        return outFile
    }
}
