package app.overlay

import geo2.GeoPoint2

/**
 * Holds a point together with its index.
 */
class PointState(val point: GeoPoint2) {
    /**
     * Default to 0; index starts at -1 until a position is assigned.
     */
    var startIndex: Int = 0
    var endIndex: Int = 0
    var index = -1
}
