/*
 * Defines the fixed column order that CsvWriter uses for output and CsvReader uses to assign
 * fields by position, plus the header label for each column.
 */
package app.kml

import android.content.Context
import res.StringRes

object ColumnLayout {
    enum class Column { Name, Description, Latitude, Longitude, Altitude, Time, IconId, UTM }
    val allColumns = arrayOf(Column.Name, Column.Description,
            Column.Latitude, Column.Longitude, Column.Altitude, Column.Time,
            Column.IconId, Column.UTM)
    val coreColumns = arrayOf(Column.Latitude, Column.Longitude, Column.Altitude, Column.Time)
    fun label(ctx: Context, column: Column): String {
        val resId = when (column) {
            Column.Name -> StringRes.name
            Column.Description -> StringRes.description
            Column.Latitude -> StringRes.latitude
            Column.Longitude -> StringRes.longitude
            Column.Altitude -> StringRes.altitude
            Column.Time -> StringRes.time
            // IconId and UTM headers are fixed text rather than string resources.
            Column.IconId -> return "IconId"
            Column.UTM  -> return "UTM"
        }
        return ctx.getString(resId)
    }
}
