package app.geo

import geo2.BoundingBox
import geo2.GeoPoint
import geo2.GeoPoint2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import java.lang.Math.rint
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Provides math and various misc coordinate based calculations
 */
class GeoMath
{
    /* Checks if a line intersects a bounding box.
     * This is a variation of the Cohen–Sutherland algorithm
     *
     * lineStart    The start point
     * lineEnd      The end point
     * bbox         The bounding box to test bounds against
     *
     * @return true if the line segment intersects the bounding box, false otherwise
     */
    fun segmentIntersectsBbox(lineStart:GeoPoint2, lineEnd: GeoPoint2, bbox: BoundingBox) : Boolean
    {
        // Bits are 8 north, 4 south, 2 east, 1 west; 0 means the point lies inside the box, so
        // both codes are needed before any clipping.
        var outcode0 = outcodeOf(lineStart, bbox)
        var outcode1 = outcodeOf(lineEnd, bbox)

        val north = bbox.north
        val south = bbox.south
        val east = bbox.east
        val west = bbox.west

        // After the last clipping pass the segment is accepted
        var accept = true
        // At most three clipping passes are made; if the loop runs out without a trivial accept or
        // reject, accept stays true and the segment counts as intersecting.
        var attempts = 0
        while (attempts <= 2)
        {
            // Both ends inside the box, so the segment intersects without further work.
            if ((outcode0 or outcode1) == 0)
            {
                // Bitwise OR is 0.Trivially accept and get out of loop
                accept = true
                break
            }
            else if (outcode0 and outcode1 != 0)
            {
                // Bitwise AND is not 0. (implies both end points are in the same region outside the Bbox)
                accept = false
                break
            }

            // Pick an end point that lies outside the box
            val outcodeOut = if (outcode0 > 0) outcode0 else outcode1
            var x = 0.0
            var y = 0.0
            // Only one edge is clipped per pass, north first; a corner code such as 9 is clipped
            // against north now and west on a later pass.
            if (outcodeOut and 8 > 0)
            {
                //top
                x = lineStart.longitude + (lineEnd.longitude - lineStart.longitude) * (north - lineStart.latitude) / (lineEnd.latitude - lineStart.latitude)
                y = north
            }
            else if (outcodeOut and 4 > 0)
            {
                //bottom
                x = lineStart.longitude + (lineEnd.longitude - lineStart.longitude) * (south - lineStart.latitude) / (lineEnd.latitude - lineStart.latitude)
                y = south
            }
            else if (outcodeOut and 2 > 0)
            {
                //right
                y = lineStart.latitude + (lineEnd.latitude - lineStart.latitude) * (east - lineStart.longitude) / (lineEnd.longitude - lineStart.longitude)
                x = east
            }
            else if (outcodeOut and 1 > 0)
            {
                //left
                y = lineStart.latitude + (lineEnd.latitude - lineStart.latitude) * (west - lineStart.longitude) / (lineEnd.longitude - lineStart.longitude)
                x = west
            }

            // Now we move outside point to intersection point to clip & get ready for next pass.
            if (outcodeOut == outcode0)
            {
                outcode0 = outcode(x, y, bbox)
            }
            else
            {
                outcode1 = outcode(x, y, bbox)
            }

            ++attempts
        }
        return accept
    }

    /**
     * Misc coordinate and coordinate based calcuations
     *
     * +N = North, -S, +E, -W
     */
    companion object calc
    {

        /**
         * Calculates the size of a pixel (in meters) for the given latitude, zoom level, and scale. Zoom level
         * and scale must match, or be treated propertionally
         *
         * @param lat  The latitude of the map center
         * @param zoom The zoom level of the map
         * @param scale The scalew value of the map (1x, 150%...)
         * @param tileSize The size of the tile (default 256x256)
         */
        private fun groundResolution(lat: Double, zoom: Int, scale:Float, tileSize:Long = 256): Double
        {
            // 4.007501668557849E7 = circumference of the earth at the equator in meters
            return cos(lat * 0.017453292519943295) * 4.007501668557849E7 / ((tileSize shl zoom) * scale)
        }

        /**
         * Moves a point in the direction of a second point, traveling the given fraction
         * of the distance between them
         *
         * @param lat0 Start point lat
         * @param lng0 Start point lng
         * @param lat1 End point lat
         * @param lng1 End point lng
         * @param fraction The fraction (0-1) of the distance to move the point.
         * @param reuse Receives the moved point
         */
        private fun movePoint(lat0:Double, lng0: Double, lat1: Double, lng1: Double,
                              fraction:Double, reuse: GeoPoint){

            // This is a flat straight-line move in degree space, not a great-circle one; fraction
            // 0.5 lands halfway between the raw coordinates.
            val distance = sqrt((lat0 - lat1).pow(2.0) + (lng0 - lng1).pow(2.0))
            val angle = atan2(lng1 - lng0, lat1 - lat0)
            val scaledDist = distance * fraction

            val outX = lat0 + scaledDist * cos(angle)
            val outY = lng0 + scaledDist * sin(angle)

            // The first value is a latitude and the second a longitude, since angle is measured
            // from the latitude axis.
            reuse.set(outX, outY)
        }

        /**
         * Calculates if the given lat/lng is inside, outside, left, right, etc of the
         * viewport bounds.
         */
        fun outcode(lng: Double, lat: Double, bbox: BoundingBox): Int
        {
            // Check if x (long) and y (lat) is within the bounding box.
            // The order/value is important!
            if (!bbox.containsCoordinate(lat, lng))
            {
                // The coordinate is outside the box bounds.. but where!?
                // 8 = north, 4 = south, 2 = east, 1 = west
                var outcode = 0x00

                // Look if vertical direction (Latitude) matters
                if (lat > bbox.north)
                    outcode = outcode or 8
                else if (lat < bbox.south)
                    outcode = outcode or 4

                // Look if the horizontal direction (Longitude) matters
                if (lng > bbox.east)
                    outcode = outcode or 2
                else if (lng < bbox.west)
                    outcode = outcode or 1

                // If containsCoordinate rejects a point that none of the four comparisons flag, 0
                // is returned, the same as inside.
                return outcode
            }
            return 0
        }

        fun outcodeOf(p: GeoPoint2, bbox: BoundingBox) = outcode(p.longitude, p.latitude,bbox)

        /**
         * Calculate the distance between two points on a spherical body
         */
        fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double
        {
            return helper.distanceMeters(lat1, lng1, lat2, lng2)
        }

        /**
         * Calculate the distance between two points on a spherical body
         */
        fun distanceBetween(gp0:GeoPoint2, gp1: GeoPoint2): Double
        {
            return distance(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)
        }

        fun formatDistance(d: Double):String{return distanceFormat.format(d)}
        fun formatCoord(d: Double):String{return coordFormat.format(d)}
        fun formatDistanceShort(d: Double):String{return distanceFormat.format(d)}

        /**
         * Calculate the path length starting at a specific index
         */
        fun lengthFrom(points: ArrayList<GeoPoint>?, index: Int): Double
        {
            // Null, empty or single-point paths have no length.
            if (points == null || points.size < 2)
                return 0.0

            var length = 0.0
            val count = points.size

            // An index past the end gives 0; a negative index is not checked here.
            if(index >= count)
                return 0.0

            var last = points[index]
            (index+1 until count).forEach { it->
                val pt = points[it]
                val distance = helper.distanceMeters(last, pt)
                last = pt
                length += distance //accumulate for final length
            }
            return length
        }

        /**
         * Calculates the length of the given path
         *
         * @param path the path to calculate the length from
         */
        fun pathLength(path: List<GeoPoint2>?): Double
        {
            // Fewer than two points give no segment, so the length is 0.
            if (path == null || path.size < 2)
                return 0.0

            var length = 0.0
            var last = path[0]

            (1 until path.size).forEach{ it ->
                val pt = path[it]
                val distance = helper.distanceMeters(last, pt)

                length += distance //accumulate for final length
                last = pt
            }
            return length
        }

        fun totalLength(vararg gPoints: GeoPoint): Double
        {
            if (gPoints.size < 2)
                return 0.0

            var sum = 0.0
            var last = gPoints[0]

            for (n in 1 until gPoints.size)
            {
                val pt = gPoints[n]
                val distance = helper.distanceMeters(last, pt)

                sum += distance
                last = pt
            }
            return sum
        }

        /**
         * Attempts to find the optimal map zoom level to display all the points in a bounding box.
         *
         * @param bbox The geolocation point bounding box. This is the area to find zoom level for.
         * @param screenWidth The drawn width of the map
         * @param screenHeight The drawn height of the map
         * @param screenScale The screen scale
         * @param maxZoom The max confiugrable zoom level
         *
         * @return The maximum zoom level, or -1 if no zoom level fits
         */
        fun findZoom(bbox: BoundingBox, screenWidth: Int, screenHeight: Int,
                     screenScale: Float = 1f, maxZoom: Int = 19, tileSize: Int = 256): Int
        {
            // The box size is compared against screen size times meters per pixel, so maxWidth and
            // maxHeight must be in meters.
            val width = bbox.maxWidth()
            val height = bbox.maxHeight()

            // The ground resolution depends on the latitude, so use the center of the box
            val gp = bbox.center()

            // Try and fit the zoom level based on the furthest distance between points
            for (zoom in maxZoom downTo 1)
            {
                val resolution = groundResolution(gp.latitude, zoom, screenScale, tileSize.toLong())

                // Take the highest zoom level at which the screen covers the whole box
                if (screenWidth * resolution > width && resolution * screenHeight > height)
                    return zoom
            }
            return -1
        }

        /**
         * Takes two points representing a line and two points representing another line,
         * and finds out if they intersect and if so finds the intersection point.
         */
        fun intersect(start0:GeoPoint2, end0:GeoPoint2, start1: GeoPoint2, end1: GeoPoint2,
                      useInfinite:Boolean, intersectionPointReuse:GeoPoint): Boolean
        {
            // A zero denominator means the lines are parallel or collinear, and no single
            // intersection point exists.
            var denom = (end1.latitude - start1.latitude) * (end0.longitude - start0.longitude) -
                        (end1.longitude - start1.longitude) * (end0.latitude - start0.latitude)
            if (denom == 0.0)
                return false

            var ua = ((end1.longitude - start1.longitude) * (start0.latitude - start1.latitude) -
                      (end1.latitude - start1.latitude) * (start0.longitude - start1.longitude)) / denom

            var ub = ((end0.longitude - start0.longitude) * (start0.latitude - start1.latitude) -
                      (end0.latitude - start0.latitude) * (start0.longitude - start1.longitude)) / denom

            // check if line segments if above (only segments are not line infinites)
            if (!useInfinite && (ua !in 0.0..1.0 || ub !in 0.0..1.0))
                return false

            // get the intersection point.
            val px = start0.longitude + ua * (end0.longitude - start0.longitude)
            val py = start0.latitude + ua * (end0.latitude - start0.latitude)

            // set takes latitude first, then longitude.
            intersectionPointReuse.set(py, px)
            return true
        }

        /**
         * Find a coordinate (based on the real earth size) that falls on a path at the given distance.
         *
         * @param points   The coordinate path
         * @param totalDistance Total path length
         * @param distance Distance to travel to find the coord
         * @param reuse Receives the found coordinate
         */
        fun pointAlongPath(points: List<GeoPoint2>, totalDistance: Double, distance: Double, reuse: GeoPoint)
        {
            var total = 0.0
            var distance = distance

            // fast short cut (return first position)
            if (distance == 0.0)
            {
                if (points.isNotEmpty())
                    reuse.copyFromPoint(points[0])

                return
            }

            // second fast shortcut (return last position)
            val count = points.size
            // distance is measured with distanceBetween while totalDistance comes from the caller;
            // both must use the same units.
            if (distance >= totalDistance)
            {
                // set the return result to the last point in life
                if (count > 0)
                    reuse.copyFromPoint(points[count - 1])
                return
            }

            // long way: search the desired point
            var index = 1
            var segmentDistance = 0.0

            while (index < count)
            {
                segmentDistance = distanceBetween(points[index - 1], points[index])
                total += segmentDistance

                if (total >= distance)
                    break

                index++
            }

            // If rounding keeps total below distance, the loop ends with index = count, so it is
            // clamped to the last segment.
            if (index > count - 1)
                index = count - 1

            // we found our path segment, take the remaining distance inside it
            distance -= total - segmentDistance
            val start = points[index - 1]
            val end = points[index]
            // A zero-length segment makes the fraction divide by zero.
            movePoint(start.latitude, start.longitude, end.latitude, end.longitude, distance / segmentDistance, reuse)
        }

        /**
         * Helper that determines if two points cross the dateline. This is any points that go from
         * +179 -> -179
         */
        fun crossesDateline(p0:GeoPoint2, p1:GeoPoint2):Boolean
        {
            val a = p0.longitude
            val b = p1.longitude
            // Only points on opposite sides of the prime meridian or the dateline can cross the
            // dateline.
            val oppositeSigns = MathUtils.INSTANCE.haveOppositeSigns(a, b)
            return when
            {
                // Points with the same sign cannot cross the dateline
                !oppositeSigns -> false
                else ->
                {
                    // The absolute distance between the points,
                    val directDistance = abs(a - b)

                    val lowerPoint = min(a, b)
                    val upperPoint = max(a, b)

                    // The distance going the other way around the globe
                    val distanceRemainder = abs(lowerPoint + 360 - upperPoint)

                    // Check if our distance to close the gap is less then going the other direction
                    distanceRemainder < directDistance
                }
            }
        }

        /**
         * Normalizes an angle (0 - 359). If angle is -10, then 10 will be returned
         * @param degrees Angle to normalize
         * @return normalized angle
         */
        fun normalizeDegrees(degrees: Float): Float
        {
            return MathUtils.INSTANCE.wrapFloatDegrees(degrees, 360)
        }

        fun normalizeDegreesInt(degrees:Int):Int {
            return MathUtils.INSTANCE.wrapDegrees(degrees, 360)
        }

        /**
         * Generic range wrapper that convers -1 -> wrapValue, or 'abs' to wrap around. This is
         * used for remainder/degree wrapping and has various behavior.
         *
         * @param n The value to wrap
         * @param min The min to wrap it, if lower than
         * @param max The max to wrap it, if greater than
         * @return The wrapped value
         */
        fun wrapRange(n: Double, min: Double, max: Double): Double
        {
            val range = (max - min)
            return when
            {
                // e.g. wrapRange(-100, -90, 90): (100 + 90) / 180 truncates to 1, so -100 + 180 =
                // 80.
                n < min -> n + ((rint(abs(n)) + max) / range).toInt() * range
                // e.g. wrapRange(190, -180, 180): (190 + 180) / 360 truncates to 1, so 190 - 360 =
                // -170.
                n > max -> n - ((rint(abs(n)) + max) / range).toInt() * range
                else -> n
            }
        }

        fun normalizeLatitude(lat:Double):Double
        {
            return wrapRange(lat, -90.0, 90.0)
        }

        fun normalizeLongitude(lng:Double):Double
        {
            return wrapRange(lng, -180.0, 180.0)
        }

        // GEO Units/Helpers
        internal val helper = DistanceCalculator()

        // Built lazily on first access, not when the companion is created.
        private val calcLazy: Geodesic.SphericalGeodesic
                by lazy { Geodesic.SphericalGeodesic() }

        // Locale.US pins the decimal separator to a dot whatever the device locale.
        val coordFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))
        val distanceFormat = DecimalFormat("#####.#", DecimalFormatSymbols(Locale.US))
    }
}
