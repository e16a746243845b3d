/*
 * Gathers the points of every track in items, in order, and writes them as a CSV file. The first
 * row holds the column labels, and each later row holds one point with its latitude, longitude,
 * altitude and time in the layout's column order. Every cell but the last in a row is followed by
 * a semicolon, and the last is followed by the platform line separator, so each row has as many
 * fields as the header.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.IsoDates
import app.geo.TrackUtils
import app.kml.ColumnLayout.Column
import geo2.Track2
import geo2.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/** Exports tracks to a semicolon-separated CSV file. */
class CsvExporter : FileExporter() {
    private val columns = ColumnLayout.coreColumns
    private val lineSeparator = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"

    override fun export(context: Context, outFile: File, items: List<*>, extra: String?): File {
        val points = ArrayList<TrackPoint>()
        for (t in items) {
            // Each item is cast to Track2, so any other type throws ClassCastException. A track
            // whose getAllPoints returns null adds no rows.
            val all = TrackUtils.getAllPoints(t as Track2)
            if (all != null) points.addAll(all)
        }
        // use closes the writer, and through it the FileWriter, even when a write throws.
        BufferedWriter(FileWriter(outFile)).use { writer ->
            for (i in columns.indices) {
                writer.write(ColumnLayout.label(context, columns[i]))
                // With four columns the header reads "a;b;c;d" followed by the line separator.
                writer.write(if (i < columns.size - 1) separator else lineSeparator)
            }
            for (p in points) {
                for (i in columns.indices) {
                    // A column outside these four cases writes an empty cell but still gets its
                    // separator, so the fields stay aligned with the header.
                    when (columns[i]) {
                        Column.Latitude -> writer.write(GeoMath.formatCoord(p.latitude))
                        Column.Longitude -> writer.write(GeoMath.formatCoord(p.longitude))
                        Column.Altitude -> GeoMath.formatDistance(p.altitude.toDouble()).let(writer::write)
                        Column.Time -> writer.write(IsoDates.formatIso(p.time))
                        else -> {}
                    }
                    writer.write(if (i < columns.size - 1) separator else lineSeparator)
                }
            }
        }
        return outFile
    }
}
