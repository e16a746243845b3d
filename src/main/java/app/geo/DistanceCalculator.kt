/*
 * Provides great-circle bearing and Android Location distance for coordinate pairs. Overloads
 * unpack Location and GeoPoint2 into latitude and longitude and delegate to the two Double-based
 * methods. Distances reuse two Location instances whose fields are overwritten on every call.
 */
package app.geo

import android.location.Location
import geo2.GeoPoint2
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

@Suppress("MemberVisibilityCanBePrivate")
internal class DistanceCalculator {
    private val startLoc = Location("")
    private val endLoc = Location("")

    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // degrees to radians
        val la1 = lat1 * 0.017453292519943295
        val lo1 = lon1 * 0.017453292519943295
        val la2 = lat2 * 0.017453292519943295
        val lo2 = lon2 * 0.017453292519943295

        // This is the initial bearing from point 1 to point 2, and atan2 gives -180 to 180
        // degrees. For example, (0,0) to (0,1) yields y of about 0.0175 and x of 0, so 90 (east);
        // going westward gives -90.
        val y = sin(lo2 - lo1) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(lo2 - lo1)
        // radians to degrees
        return atan2(y, x) * 57.29577951308232
    }

    fun bearingDegrees(loc0: Location, loc1: Location): Double {
        return bearingDegrees(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)
    }

    fun bearingDegrees(loc0: Location, gp1: GeoPoint2): Double {
        return bearingDegrees(loc0.latitude, loc0.longitude, gp1.latitude, gp1.longitude)
    }

    fun bearingDegrees(gp0: GeoPoint2, gp1: GeoPoint2): Double {
        return bearingDegrees(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)
    }

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        startLoc.latitude = lat1
        startLoc.longitude = lon1
        endLoc.latitude = lat2
        endLoc.longitude = lon2
        // distanceTo returns metres as a Float, which is widened here.
        return startLoc.distanceTo(endLoc).toDouble()
    }

    fun distanceMeters(loc0: Location, loc1: Location): Double {
        return distanceMeters(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)
    }

    fun distanceMeters(loc0: Location, p1: GeoPoint2): Double {
        return distanceMeters(loc0.latitude, loc0.longitude, p1.latitude, p1.longitude)
    }

    fun distanceMeters(p0: GeoPoint2, lat: Double, lon: Double): Double {
        return distanceMeters(p0.latitude, p0.longitude, lat, lon)
    }

    fun distanceMeters(gp0: GeoPoint2, loc1: Location): Double {
        return distanceMeters(gp0.latitude, gp0.longitude, loc1.latitude, loc1.longitude)
    }

    fun distanceMeters(p0: GeoPoint2, p1: GeoPoint2): Double {
        return distanceMeters(p0.latitude, p0.longitude, p1.latitude, p1.longitude)
    }

    /**
     * Sums the consecutive legs of an open path with no closing leg. Fewer than two points give 0,
     * and three points A, B, C give AB plus BC.
     */
    fun pathLength(gPoints: List<GeoPoint2>): Double {
        if (gPoints.size < 2)
            return 0.0

        var length = 0.0
        var lPoint = gPoints[0]

        for (idx in 1 until gPoints.size) {
            val cPoint = gPoints[idx]
            length += distanceMeters(lPoint, cPoint)
            lPoint = cPoint
        }
        return length
    }
}
