package geo2

import app.geo.GeoMath

/**
 * Pair of [GeoPoint]s that represents a line
 */
data class AGeoLine(val p0: GeoPoint = GeoPoint(0.0, 0.0), val p1: GeoPoint = GeoPoint(0.0, 0.0)) {
    private var length = 0.0
    /**
     * Mutates the shared p0 and p1 objects in place rather than replacing them.
     */
    fun setCoordinates(startLat: Double, startLon: Double, endLat: Double, endLon: Double): AGeoLine {
        p0.set(startLat, startLon)
        p1.set(endLat, endLon)
        // Length is kept in a private field and recomputed only through this method.
        length = GeoMath.calc.totalLength(p0, p1)
        return this
    }

    fun set(other: AGeoLine) = setPoints(other.p0, other.p1)

    /**
     * Coordinates are copied; the arguments are not stored, so later changes to them are not seen.
     */
    fun setPoints(p0: GeoPoint, p1: GeoPoint) =
            setCoordinates(p0.latitude, p0.longitude, p1.latitude, p1.longitude)
}

/** The name the callers give the same line type. */
typealias GeoLine = AGeoLine
