package com.miberen.mapapp

import app.geo.DistanceCalculator
import geo2.GeoPoint
import java.util.Comparator
import kotlin.math.max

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
        // The result carries the larger distance with its sign, not just -1/0/1; distances below 1
        // still give 0 after toInt, so such points compare as equal.
        val max = max(distA, distB).toInt()
        return when {
            distA > distB -> max
            distA < distB -> -max
            else -> 0
        }
    }

}
