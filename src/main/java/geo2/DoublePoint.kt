/*
 * Compares points by exact coordinate values and prints them for debugging.
 */
package geo2

/** A mutable pair of double coordinates (x, y), e.g. projected metres or lon/lat, reused to avoid allocations. */
class DoublePoint(var x: Double = 0.0, var y: Double = 0.0) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DoublePoint) return false

        // compareTo treats NaN as equal to NaN and 0.0 as apart from -0.0, which matches
        // Double.hashCode, so equal points hash alike.
        if (x.compareTo(other.x) != 0) return false
        return y.compareTo(other.y) == 0
    }

    override fun hashCode(): Int {
        return x.hashCode() * 31 + y.hashCode()
    }

    override fun toString(): String {
        return "APointD(x=$x, y=$y)"
    }
}
