/*
 * Writes NamedLocation items to a semicolon-separated file whose first row holds the column
 * labels, in the same column order that CsvReader reads. Each item becomes one row. The delimiter
 * follows every column but the last, which is followed by the platform line separator.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.GridPosition
import app.geo.IsoDates
import app.geo.UtmMgrsConverter
import geo2.NamedLocation
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class CsvWriter : FileExporter() {
    private val lineSeparator: String = System.getProperty("line.separator") ?: "\n"
    private val delimiter = ";"
    private val columns = ColumnLayout.allColumns
    private val utmConverter = UtmMgrsConverter()
    /**
     * Reused for every UTM cell, so each value is turned into a string right after formatInto
     * fills it.
     */
    private val utmBuffer = GridPosition()

    override fun export(ctx: Context, outFile: File, items: List<*>, extra: String?): File {
        BufferedWriter(FileWriter(outFile)).use { out ->
            val lastColumn = columns.size - 1
            for (i in columns.indices) {
                val column = columns[i]
                out.write(ColumnLayout.label(ctx, column))
                out.write(if (i < lastColumn) delimiter else lineSeparator)
            }
            for (element in items) {
                // Every element must be a NamedLocation; any other type throws ClassCastException
                // and ends the export.
                val location = element as NamedLocation
                for (i in columns.indices) {
                    val column = columns[i]
                        val value = when (column) {
                        ColumnLayout.Column.IconId -> location.rank.toString()
                        ColumnLayout.Column.Name -> location.label
                        // A missing description is written as an empty field, so the row still has
                        // all eight columns.
                        ColumnLayout.Column.Description -> location.label2 ?: ""
                        ColumnLayout.Column.Latitude -> GeoMath.formatCoord(location.latitude)
                        ColumnLayout.Column.Longitude -> GeoMath.formatCoord(location.longitude)
                        ColumnLayout.Column.Altitude -> GeoMath.formatDistance(location.altitude.toDouble())
                        // Time is written with IsoDates.formatIso, and CsvReader reads this column
                        // with IsoDates.parseIso.
                        ColumnLayout.Column.Time -> IsoDates.formatIso(location.time)
                        ColumnLayout.Column.UTM -> {
                            val latLon = location.point
                            utmConverter.formatInto(latLon.latitude, latLon.longitude, utmBuffer)
                            utmBuffer.toString()
                        }
                    }
                    out.write(value)
                    out.write(if (i < lastColumn) delimiter else lineSeparator)
                }
            }
        }
        return outFile
    }
}
