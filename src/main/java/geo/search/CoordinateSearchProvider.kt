/*
 * Recognises a plain decimal latitude/longitude pair and returns it as a single coordinate result.
 * The pattern must match the whole term: a latitude from -90 to 90 and a longitude from -180 to
 * 180, each with an optional sign and fraction, separated by a space or comma plus optional
 * whitespace. Any other term yields null.
 */
package geo.search

import android.content.Context
import android.location.Location
import app.geo.Logger
import geo2.BoundingBox
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Search provider for decimal geo-coordinates (lat,lon or lat lon).
 *
 */
class CoordinateSearchProvider : SearchProvider {

    override val isEnabled = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val m: Matcher = coordinatePattern.matcher(searchTerm)
        if (m.matches() && m.groupCount() >= 2) {
            try {
                val strLat = m.group(1)
                val strLon = m.group(2)
                if (strLat != null && strLon != null) {
                    val lat = strLat.toDouble()
                    val lon = strLon.toDouble()
                    // The title echoes the raw term, so "48.1, 11.5" is shown as "Lat, Lon: 48.1,
                    // 11.5".
                    val title = "Lat, Lon: $searchTerm"
                    val sr = SearchResult("Coordinate Lat/Lon", title, lat, lon)
                    sr.category = "Coordinate"
                    return listOf(sr)
                }
            } catch (e: NumberFormatException) {
                Logger.logException(e)
            }

        }
        return null
    }

    companion object {
        private val coordinatePattern: Pattern = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")
    }
}
