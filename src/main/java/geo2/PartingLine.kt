package geo2

/**
 * Defines a parting line to find out on which side of the line a point lies.
 */
class PartingLine(val start: GeoPoint, val end: GeoPoint) {
    constructor(geoLine: GeoLine) : this(geoLine.p0, geoLine.p1)

    private var locked = false

    var side = 0
        private set

    /**
     * @param [lat, lon]
     * @return the side of this line the point goes.
     * - 0 on the line
     * - 1 aka 'positive' left side of the line
     * - -1 aka 'negative' right side of the line
     */
    fun sideOf(lat: Double, lon: Double): Int {
        // Cross product of the line direction and the vector from start to the point, using lon as
        // x and lat as y; its sign gives the side.
        val v = (end.longitude - start.longitude) * (lat - start.latitude) -
                (end.latitude - start.latitude) * (lon - start.longitude)
        return Math.signum(v).toInt()
    }

    fun updateSide(lat: Double, lon: Double) {
        // Setting a new reference side clears locked, so crossing is judged afresh from this
        // point.
        locked = false
        side = sideOf(lat, lon)
    }

    fun updateFromPoint(startPoint: GeoPoint2) {
        updateSide(startPoint.latitude, startPoint.longitude)
    }

    /**
     * Let's see if the provided point if it is still/again or on opposite side of the line.
     */
    fun hasCrossed(lat: Double, lon: Double): Boolean {
        // Once locked, every point counts as crossed until updateSide is called again.
        if (locked) return true

        // Moving onto the line itself, side 0, also counts as a crossing when the reference side
        // was not 0.
        return sideOf(lat, lon) != side
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartingLine) return false
        if (start != other.start) return false
        if (end != other.end) return false
        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }

    override fun toString(): String {
        return "PartingLine(p0=$start, p1=$end)"
    }
}
