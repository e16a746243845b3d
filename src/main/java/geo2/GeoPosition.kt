/*
 * Declares read access to a position, with altitude the only writable value; check isAltitudeSet
 * and isTimeSet before relying on altitude and time.
 */
package geo2

/**
 * A position on the earth: latitude and longitude in degrees (WGS84), altitude in metres and the time of the fix
 * in milliseconds, each with a flag telling whether it is set.
 */
interface GeoPosition {
    val latitude: Double
    val longitude: Double
    var altitude: Float
    val isAltitudeSet: Boolean
    val isTimeSet: Boolean
    val time: Long
}

/** The name the older code gives the same type. */
typealias GeoPoint2 = GeoPosition
