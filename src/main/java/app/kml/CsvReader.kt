/*
 * Parses semicolon-separated text into NamedLocation objects, one line at a time, assigning each
 * field to the column at the same position in ColumnLayout.allColumns. Each line fills a fresh
 * PointBuilder. A line becomes a location only if it yields a name, latitude and longitude, so a
 * header row like the one CsvWriter writes is dropped because its latitude label does not parse. A
 * failure on one line is logged and reading continues with the next line.
 */
package app.kml

import app.geo.IsoDates
import app.geo.Logger
import geo2.NamedLocation
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParseException

class CsvReader {
    private val separator = ";"
    private val columns = ColumnLayout.allColumns

    fun read(inStream: InputStream): ArrayList<NamedLocation> {
        val locations = ArrayList<NamedLocation>()
        // readLines loads the whole stream into memory before any parsing starts; an IOException
        // from reading propagates, and use closes the reader either way.
        BufferedReader(InputStreamReader(inStream)).use { r -> r.readLines().forEach { line ->
            try {
                val pointData = PointBuilder()
                var abort = false
                for ((i, field) in line.split(separator).withIndex()) {
                    // Fields past the last known column are ignored, while a short line simply
                    // leaves the later columns unset.
                    if (i >= columns.size) continue
                    val column = columns[i]
                    when (column) {
                        ColumnLayout.Column.Name -> pointData.setName(field.trim())
                        ColumnLayout.Column.Description -> pointData.setDescription(field.trim())
                        ColumnLayout.Column.Latitude -> try {
                            pointData.setLatitude(field.toDouble())
                        } catch (e: NumberFormatException) {
                            // we can't even parse the location
                            abort = true
                        }
                        ColumnLayout.Column.Longitude -> try {
                            pointData.setLongitude(field.toDouble())
                        } catch (e: NumberFormatException) {
                            // we can't even parse the location
                            abort = true
                        }
                        ColumnLayout.Column.Altitude -> try {
                            pointData.setElevation(field.toFloat())
                        } catch (e: NumberFormatException) {
                            // Setting abort stops reading the rest of the line but does not
                            // discard it: in "Home;;52.5;13.4;x" the altitude fails after name and
                            // coordinates were set, so a location is still added with no
                            // elevation, time 0 and icon 0.
                            abort = true
                        }
                        ColumnLayout.Column.Time -> try {
                            val time = IsoDates.parseIso(field).time
                            pointData.setTime(time)
                        } catch (e: ParseException) {
                            // An unparseable time does not reject the row; the point gets the
                            // current clock time instead.
                            val time = System.currentTimeMillis()
                            pointData.setTime(time)
                        }
                        ColumnLayout.Column.IconId -> try {
                            pointData.setIconId(field.toInt())
                        } catch (e: NumberFormatException) {
                            abort = true
                        }
                        else -> { /* the UTM column is not read */
                        }
                    }
                    if (abort) break
                }
                if (pointData.isComplete()) {
                    locations.add(pointData.build())
                }
            } catch (e1: Exception) {
                Logger.logException(e1)
            }
        }}
        return locations
    }

    private class PointBuilder {
        private var name: String? = null
        private var description: String? = null
        /**
         * NaN marks a coordinate that was never set, which is what isComplete checks.
         */
        private var latitude = Double.NaN
        private var longitude = Double.NaN
        private var hasElevation = false
        private var elevation = 0f
        private var time = 0L
        private var iconId = 0
        fun isComplete() = name != null && !latitude.isNaN() && !longitude.isNaN()
        fun setElevation(newValue: Float) {
            hasElevation = true
            elevation = newValue
        }
        fun setDescription(description: String) {
            this.description = description
        }
        fun setIconId(newValue: Int) {
            iconId = newValue
        }
        fun setLatitude(newValue: Double) {
            latitude = newValue
        }
        fun setLongitude(newValue: Double) {
            longitude = newValue
        }
        fun setName(name: String) {
            this.name = name
        }
        fun setTime(newValue: Long) {
            time = newValue
        }
        /**
         * Description and elevation are applied only when they were read, otherwise those
         * properties stay as the constructor left them; the icon id goes to rank and is 0 when
         * absent.
         */
        fun build() = NamedLocation(name ?: "", latitude, longitude, time).also {
            if (description != null) it.label2 = description!!
            if (hasElevation) it.altitude = elevation
            it.rank = iconId
        }
    }
}
