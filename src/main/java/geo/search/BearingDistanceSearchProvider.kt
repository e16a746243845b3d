/*
 * Turns a search term made of two whole numbers into positions relative to the device's location.
 * It reads the pair once as bearing then distance, and once as distance then bearing. For each
 * reading whose bearing lies within ±360, search asks the Vincenty calculator for the destination,
 * which is written into the shared point. It then wraps that point as a SearchResult with a
 * description built from the distance, compass point and angle. Without a location, or when the
 * term does not match, the list comes back empty.
 */
package geo.search

import android.content.Context
import android.location.Location
import app.geo.Geodesic
import app.geo.Logger
import app.geo.Measurement
import app.geo.UnitFormatter
import geo2.BoundingBox
import geo2.GeoPoint
import java.util.regex.Matcher
import java.util.regex.Pattern
import resources.StringRes

/**
 * Search provider for positions entered as bearing and distance from the current location.
 *
 */
class BearingDistanceSearchProvider : SearchProvider {

    /**
     * Matches exactly two runs of digits separated by one or more spaces; signs, decimals and
     * other separators fail matches(), so both numbers are non-negative integers.
     */
    private val pairPattern: Pattern
    /**
     * Output buffer for computeDestination; each call overwrites it, so its latitude and longitude
     * are copied into locals before the next call.
     */
    private val point: GeoPoint = GeoPoint()
    private val measurement = Measurement()
    private val calculator = Geodesic.VincentyGeodesic()

    init {
        pairPattern = Pattern.compile("([0-9]+) +([0-9]+)")
    }

    private fun formatBearingDistance(ctx: Context, bearing: Double, dist: Double): String {
        val bearingF = bearing.toFloat()
        val dstStr = UnitFormatter.formatDistanceDefault(dist, measurement).formatWithValue(ctx)
        val cpStr = UnitFormatter.toCompassPoint(bearingF)
        val bearingStr = UnitFormatter.formatAngle(bearingF, measurement).formatWithValue(ctx)
        return "$dstStr / $cpStr ($bearingStr)"
    }

    private fun isInRange(d: Double): Boolean {
        // Both bounds are inclusive, so 360 passes and 361 fails.
        return d in -360.0..360.0
    }

    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {

        val searchResults = ArrayList<SearchResult>()

        if (location != null) {

            val m: Matcher = pairPattern.matcher(searchTerm)
            if (m.matches() && m.groupCount() >= 2) {
                try {
                    var bearing: Double
                    var dist: Double
                    var bearingStr: String
                    var distStr: String

                    bearingStr = m.group(1)
                    bearing = bearingStr.toDouble()

                    distStr = m.group(2)
                    dist = distStr.toDouble()

                    val startDescr = ctx.getString(StringRes.relativePositionTitle)
                    val lat = location.latitude
                    val lon = location.longitude

                    // either number may be the bearing, so both readings are offered
                    if (isInRange(bearing)) {
                        calculator.computeDestination(lat, lon, dist, bearing, point)
                        var pointLat = point.latitude
                        var pointLon = point.longitude
                        var descr = formatBearingDistance(ctx, bearing, dist)
                        SearchResult("RELATIVE", startDescr, pointLat, pointLon, descr).apply {
                            category = "Coordinate"
                            searchResults.add(this)
                        }
                    }

                    if (isInRange(dist)) {
                        // Second reading: the first number is the distance and the second is the
                        // bearing. For example "90 45" yields both results, while "45 1000" yields
                        // only the first, because 1000 fails isInRange.
                        calculator.computeDestination(lat, lon, bearing, dist, point)
                        var pointLat = point.latitude
                        var pointLon = point.longitude
                        var descr = formatBearingDistance(ctx, dist, bearing)
                        SearchResult("RELATIVE", startDescr, pointLat, pointLon, descr).apply {
                            category = "Coordinate"
                            searchResults.add(this)
                        }
                    }

                } catch (e: Exception) {
                    // A failure in either reading is logged, and any result already added is still
                    // returned.
                    Logger.logException(e)
                }
            }
        }

        return searchResults
    }

    companion object {
    }
}
