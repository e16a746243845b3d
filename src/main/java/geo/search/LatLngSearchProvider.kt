/*
 * Matches the whole search term against one pattern, parses the latitude and longitude parts with
 * DmsAngle, and answers a single result or null.
 */
package geo.search

import android.content.Context
import android.location.Location
import app.geo.DmsAngle
import app.geo.Logger
import geo2.BoundingBox
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Search provider for latitude and longitude in degrees, minutes and seconds with their hemisphere letters,
 * e.g. "N48 8 12.5 E11 34 30" or "48°8'12\"N, 11°34'30\"E".
 */
class LatLngSearchProvider : SearchProvider {

    override val isEnabled = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val m = latLonPattern.matcher(searchTerm)
        // A term that is not a full coordinate pair gives null.
        if (!m.matches()) return null
        try {
            val lat = DmsAngle.parse(m.group(1)!!).getDecimalDegrees()
            val lon = DmsAngle.parse(m.group(2)!!).getDecimalDegrees()
            // Values beyond 90 or 180 in either direction give null; abs makes the check hold
            // whatever sign DmsAngle gives southern or western values.
            if (abs(lat) > 90.0 || abs(lon) > 180.0) return null
            val sr = SearchResult("Coordinate Lat/Lon", "Lat, Lon: ${searchTerm.trim()}", lat, lon)
            sr.category = "Coordinate"
            return listOf(sr)
        } catch (e: NumberFormatException) {
            Logger.logException(e)
        }
        return null
    }

    companion object {
        private const val PART = "[\\d°'\"\\s.,]"
        /**
         * Latitude comes first, with N or S before or after its numbers, then an optional comma,
         * semicolon or slash, then longitude with E or W. Letters match in either case.
         */
        private val latLonPattern: Pattern = Pattern.compile(
            "^\\s*([NS]\\s*$PART+?|$PART+?\\s*[NS])\\s*[,;/]?\\s*([EW]\\s*$PART+?|$PART+?\\s*[EW])\\s*$",
            Pattern.CASE_INSENSITIVE
        )
    }
}
