/*
 * Derives cross-section and extension points along a polyline with the ellipsoidal geodesic.
 * perpendicularOffsets places two points half a width apart on each side of a point, along a
 * heading and its reverse. bisectorOffsets chooses that heading from the neighbouring points, and
 * extendBeyond continues a segment past its end. Each call creates new GeoPoints.
 */
package app.geo

import geo2.GeoLine
import geo2.GeoPoint
import geo2.GeoPoint2

class PointOffsetCalculator {

    private val geodesic = Geodesic.VincentyGeodesic()

    fun perpendicularOffsets(
        point: GeoPoint2,
        width: Double,
        heading: Double,
    ): GeoLine {
        val left = GeoPoint()
        val right = GeoPoint()
        val halfWidth = width / 2
        // The right point uses heading + 180, which can exceed 360. It is passed as is to the
        // trigonometric destination calculation.
        geodesic.destination(point, halfWidth, heading, left)
        geodesic.destination(point, halfWidth, heading + 180.0, right)
        return GeoLine(left, right)
    }

    fun bisectorOffsets(
        previousPoint: GeoPoint2?,
        current: GeoPoint2,
        nextPoint: GeoPoint2?,
        width: Double,
    ): GeoLine? {
        val heading: Double
        if (previousPoint == null && nextPoint != null) {
            // At an end of the line, the heading is the segment bearing plus 90, so the two
            // offsets straddle the point across the segment.
            heading = geodesic.inverse(current, nextPoint).initialBearing + 90
        } else if (previousPoint != null && nextPoint == null) {
            heading = geodesic.inverse(previousPoint, current).initialBearing + 90
        } else if (previousPoint != null && nextPoint != null) {
            val firstHeading = geodesic.inverse(previousPoint, current).finalBearing
            val secondHeading = geodesic.inverse(current, nextPoint).initialBearing
            // At an interior point, the incoming final bearing and the outgoing initial bearing
            // are averaged; for example, 80 and 100 give 180 after adding 90.
            heading = 90 + (firstHeading + secondHeading) / 2.0
        } else {
            // A point with no neighbours on either side has no direction, so null is returned.
            return null
        }
        return perpendicularOffsets(
            point = current,
            width = width,
            heading = heading
        )
    }

    fun extendBeyond(
        startPoint: GeoPoint2,
        endPoint: GeoPoint2,
        nodeDistance: Double,
    ): GeoPoint {
        val inverse = geodesic.inverse(startPoint, endPoint)
        val point = GeoPoint()
        // Uses the bearing on arrival at endPoint, so the new point lies nodeDistance further
        // along the direction the segment was travelling.
        geodesic.destination(
            start = endPoint,
            distance = nodeDistance,
            bearingDegrees = inverse.finalBearing,
            reuse = point
        )
        return point
    }
}
