/*
 * Converts between point lists and compact polyline text. Each coordinate is scaled to an integer
 * (×1e5 for latitude and longitude, ×100 for altitude), stored as a delta from the previous point,
 * and written as 5-bit chunks in printable characters. Encoding and decoding mirror each other
 * when both use the same hasZ setting.
 */
package app.geo

import geo2.GeoPoint
import geo2.GeoPoint2
import kotlin.math.floor

/**
 * Helper class for Polyline de/encoding.
 */
class PolylineCodec {

    companion object {
        private val ops = DistanceCalculator()
    }

    fun decodePolyline(encoded: String, hasZ: Boolean = false): ArrayList<GeoPoint> {
        val poly = ArrayList<GeoPoint>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        var alt = 0
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character minus 63 gives 5 data bits plus a 0x20 continuation flag, with
                // the lowest chunk first. A string that ends mid-value makes the index run past
                // the end and throw.
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // A set low bit means the value is negative. For example, '@' gives 1, which decodes
            // to -1, while 'A' gives 2, which decodes to 1.
            val dlat: Int = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // The running sum turns deltas back into absolute scaled values.
            lat += dlat
            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            if (hasZ) {
                shift = 0
                result = 0
                do {
                    b = encoded[index++].code - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20)
                val altInCM = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                alt += altInCM

                // Altitude integers are divided by 100, matching the ×100 used when encoding.
                poly.add(GeoPoint(lat.toDouble() /1E5, lng.toDouble() /1E5, alt.toFloat() /100))
            }
            else {
                poly.add(GeoPoint(lat.toDouble() /1E5, lng.toDouble() /1E5))
            }
        }
        return poly
    }

    /**
     * Encode the poly as a String.
     *
     * @return The String for the Poly vertices.
     */
    fun encodePolyline(poly: List<GeoPoint2>): String {
        return if (poly.isEmpty()) "" else encodePolylineWithZ(poly, false)
    }

    /**
     * Encode the poly as a String. Optionally takes altitude into account.
     *
     * @return The String for the Poly vertices.
     */
    fun encodePolylineWithZ(poly: List<GeoPoint2>, hasZ: Boolean): String {
        // Previous scaled latitude, longitude and altitude for delta coding; starting at zero
        // makes the first point's values absolute.
        val lastPt = intArrayOf(0, 0, 0)
        val sb = StringBuilder()
        for (gp in poly) {
            // floor rounds toward negative infinity, so 0.000015 becomes 1 and -0.000015 becomes
            // -2.
            var llv = floor(gp.latitude * 1e5).toInt()
            appendEncodedValue(sb, llv - lastPt[0])
            lastPt[0] = llv
            llv = floor(gp.longitude * 1e5).toInt()
            appendEncodedValue(sb, llv - lastPt[1])
            lastPt[1] = llv
            // Altitude is written only when requested and set on this point, and its delta is
            // taken against the last point that wrote one.
            if (hasZ && gp.isAltitudeSet) {
                llv = floor(gp.altitude * 100).toInt()
                appendEncodedValue(sb, llv - lastPt[2])
                lastPt[2] = llv
            }
        }
        return sb.toString()
    }

    private fun appendEncodedValue(sb: StringBuilder, latLng: Int) {
        var v = latLng
        // Doubling and then inverting negatives moves the sign into the low bit. For example, -1
        // becomes -2 and then 1, which is written as '@'; 1 becomes 2, written as 'A'.
        v = v shl 1
        if (v < 0) v = v.inv()
        while (v >= 0x20) {
            sb.append(((0x20 or (v and 0x1F)) + 63).toChar())
            v = v shr 5
        }
        sb.append((v+63).toChar())
    }
}
