/*
 * Orders points by a greedy nearest-neighbour walk that keeps the first and last point fixed. The
 * inner points become candidates. Each round, the candidate nearest to the end of the front route
 * is appended to it, then the candidate nearest to the head of the back tail is put before it. The
 * two parts are joined at the end.
 */
package com.miberen.mapapp

import app.geo.DistanceCalculator
import geo2.GeoPoint

class NearestNeighborPath {
    private val candidates = ArrayList<GeoPoint>()
    private val route = ArrayList<GeoPoint>()
    private val tail = ArrayList<GeoPoint>()

    private val distanceCalculator = DistanceCalculator()

    private fun findNearest(point: GeoPoint): GeoPoint? {
        var nearest: GeoPoint? = null
        var nearestDist = Double.MAX_VALUE

        for (cp in candidates) {
            val dist = distanceCalculator.distanceMeters(cp, point)
            if (dist < nearestDist) {
                nearestDist = dist
                nearest = cp
            }
        }
        return nearest
    }

    fun sortByNearest(toSort: ArrayList<GeoPoint>?): ArrayList<GeoPoint> {
        // Lists of two or fewer points come back unchanged, as the same object.
        if (toSort != null && toSort.size <= 2) return toSort

        val tpsc = toSort!!.size
        route.add(toSort[0])
        tail.add(toSort[tpsc - 1])

        for (i in 1 .. tpsc - 2) {
            candidates.add(toSort[i])
        }

        while (candidates.size > 0) {
            var nearest = findNearest(route[route.size - 1])!!
            route.add(nearest)
            candidates.remove(nearest)
            // When the front takes the last candidate, the loop stops before the tail looks for
            // one.
            if (candidates.size > 0) {
                nearest = findNearest(tail[0])!!
                tail.add(0, nearest)
                candidates.remove(nearest)
            } else {
                break
            }
        }

        // The tail is already in forward order, since each pick was put at its head.
        route.addAll(tail)

        return route
    }
}
