/*
 * Implements PathSimplifier.PointOps for RoutePoint. Each Any-typed override casts its arguments
 * to RoutePoint and calls the typed overload, so any other type fails with ClassCastException.
 * scale, subtract and dot treat latitude and longitude as vector components, and subtract sets
 * altitude to 0. squaredDistance squares a DistanceCalculator distance in meters, so 3 m gives 9.
 */
package app.navigation

import app.geo.DistanceCalculator
import app.geo.PathSimplifier

internal class PointOperations : PathSimplifier.PointOps {

    override fun scale(v: Any?, scale: Double): Any = scale(v as RoutePoint, scale)

    fun scale(v: RoutePoint, d: Double): RoutePoint =
        RoutePoint(v.latitude * d, v.longitude * d, v.altitude)


    override fun subtract(o1: Any?, o2: Any?): Any = subtract(o1 as RoutePoint, o2 as RoutePoint)

    fun subtract(o1: RoutePoint, o2: RoutePoint): RoutePoint =
        RoutePoint(o1.latitude - o2.latitude, o1.longitude - o2.longitude, 0F)

    private val geometry=DistanceCalculator()

    override fun squaredDistance(o1: Any?, o2: Any?): Double = squaredDistance(o1 as RoutePoint, o2 as RoutePoint)

    fun squaredDistance(o1: RoutePoint, o2: RoutePoint): Double {
        val distance = geometry.distanceMeters(o1, o2)
        return distance * distance
    }

    override fun dot(o1: Any?, o2: Any?): Double = dot(o1 as RoutePoint, o2 as RoutePoint)

    fun dot(o1: RoutePoint, o2: RoutePoint): Double =
    o1.latitude * o2.latitude + o1.longitude * o2.longitude

}
