package com.miberen.mapapp

import app.geo.DistanceCalculator
import geo2.GeoPoint
import java.util.Comparator

/**
 * Compare 2 GeoPoints by the distance to a reference point.
 */
class DistanceComparator : Comparator<GeoPoint> {

    private val dc = DistanceCalculator()

    /**
     * Set these before sorting; changing them during a sort breaks the ordering.
     */
    var refLat: Double = 0.0
    var refLon: Double = 0.0

    /**
     * Compare 2 [GeoPoint]s.
     */
    override fun compare(lhs: GeoPoint, rhs: GeoPoint): Int {
        val distA = dc.distanceMeters(lhs, refLat, refLon)
        val distB = dc.distanceMeters(rhs, refLat, refLon)
        // Returns a plain -1/0/1 from comparing the distances directly, so distances below 1 are
        // still ordered.
        return distA.compareTo(distB)
    }

}
