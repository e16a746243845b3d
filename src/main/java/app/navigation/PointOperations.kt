package app.navigation

import app.geo.GeoOps
import app.geo.PathSimplifier

internal class PointOperations : PathSimplifier.PointOps<RoutePoint> {

    /**
     * Multiplies latitude and longitude as a plain vector; altitude is kept unchanged so the point
     * keeps its height.
     */
    override fun scale(v: RoutePoint, d: Double): RoutePoint =
        RoutePoint(v.getLatitude() * d, v.getLongitude() * d, v.getAltitude())


    override fun subtract(o1: RoutePoint, o2: RoutePoint): RoutePoint =
        RoutePoint(o1.getLatitude() - o2.getLatitude(), o1.getLongitude() - o2.getLongitude(), 0F)

    private val geometry=GeoOps()

    /**
     * Squares the geodesic distance, so the result is in square metres rather than square degrees
     * like dot.
     */
    override fun squaredDistance(o1: RoutePoint, o2: RoutePoint): Double {
        val distance = geometry.distanceBetween(o1, o2)
        return distance * distance
    }

    override fun dot(o1: RoutePoint, o2: RoutePoint): Double =
    o1.getLatitude() * o2.getLatitude() + o1.getLongitude() * o2.getLongitude()

}
