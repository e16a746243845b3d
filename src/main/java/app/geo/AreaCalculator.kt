/*
 * Computes polygon area, perimeter and point-to-segment distance for geographic points. Area and
 * segment distance first go through toUtmPoints, which picks the UTM zone shared by the most
 * points and re-projects every point in that one zone, so the planar math runs in a single
 * easting/northing frame. Perimeter skips the projection and sums geodesic distances around the
 * closed ring.
 */
package app.geo

import geo2.DoublePoint
import geo2.GeoPoint2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Polygon area by the shoelace formula on UTM coordinates.
 */
class AreaCalculator {
    private val geodesic = Geodesic.VincentyGeodesic()

    private fun toUtmPoints(list: List<GeoPoint2>): List<DoublePoint> {
        val utmPoints = ArrayList<DoublePoint>()

        // find out surveyed zones:
        val gridPosition = GridPosition()
        val utmConverter = UtmMgrsConverter()

        // Counts points per zone; UtmZone's equals and hashCode make zone number plus latitude
        // band one key, and max tracks the highest count.
        val map = HashMap<UtmZone, Int>()
        var max = Int.MIN_VALUE
        list.forEach { gp ->
            utmConverter.formatGeoPoint(gp, gridPosition)
            val utmZone = UtmZone(gridPosition.zoneNumber, gridPosition.latZone ?: "")

            map[utmZone] = (map[utmZone] ?: 0) + 1
            max = max(max, map[utmZone]!!)
        }

        var finalZone: UtmZone? = null
        // On a tie, the zone met last in HashMap iteration order wins, so tied zones give no fixed
        // choice.
        map.forEach { (zone, count) ->
            if (count == max) {
                finalZone = zone
            }
        }

        // normalize:
        Logger.logDebug("most used zone: $finalZone")
        // Throws on an empty list because no zone was counted; areaOf avoids this by requiring
        // three points.
        finalZone!!.let { zone ->
            gridPosition.latZone = zone.latZone
            gridPosition.zoneNumber = zone.longZone
        }

        // This second pass runs with gridPosition's zone fields already set to the chosen zone,
        // and reads easting and northing back after each call.
        list.forEach { gp ->
            utmConverter.formatGeoPointWith(gp, gridPosition, true)
            utmPoints.add(DoublePoint(gridPosition.easting, gridPosition.northing))
        }
        return utmPoints
    }

    // The shoelace algorithm returns area of GeoPoint2
    fun areaOf(points: ArrayList<GeoPoint2>): Double {
        if (points.isEmpty()) {
            return 0.0
        }
        if (points.size < 3) {
            return 0.0 /* at least 3 points needed */
        }
        return shoelaceArea(ArrayList(toUtmPoints(points)))
    }

    fun perimeterOf(points: ArrayList<GeoPoint2>): Double {
        /* At least 2 points expected */
        var p = points.first()
        val lastval = points.last()
        // Sums the legs between consecutive points, carrying the previous point in p, then adds
        // the closing leg from last back to first; an empty list throws from first().
        return points.run {
            (1 until size).fold(0.0) { acc, i ->
                get(i).let { nxt ->
                    (acc + geodesic.distance(p, nxt))
                            .also { p = nxt }
                }
            }
        } + geodesic.distance(lastval, points.first())
    }

    fun distanceToSegment(point: GeoPoint2, lineStart: GeoPoint2, lineEnd: GeoPoint2): Double  {
        val xyList: List<DoublePoint> = toUtmPoints(listOf(point, lineStart, lineEnd))
        val p: DoublePoint = xyList[0]
        val start: DoublePoint = xyList[1]
        val end: DoublePoint = xyList[2]

        val dx = end.x - start.x
        val dy = end.y - start.y

        val dot = (p.x - start.x) * dx + (p.y - start.y) * dy

        // parameter value of a normal projection to the line, clamped to the segment
        val s = (dot / (Math.pow(dx, 2.0) + Math.pow(dy, 2.0))).coerceIn(0.0, 1.0)

        val projPt1 = start.x + s * dx
        val projPt2 = start.y + s * dy

        return sqrt((p.x - projPt1) * (p.x - projPt1) + (p.y - projPt2) * (p.y - projPt2))
    }

    // The shoelace algorithm, needs sorted list
    fun shoelaceArea(xy: ArrayList<DoublePoint>): Double {
        val sz = xy.size
        var ret = 0.0
        // Each edge adds the cross term of its endpoints, wrapping the last point to the first.
        // The square (0,0),(2,0),(2,2),(0,2) sums 0+4+4+0 = 8, giving area 4, and abs makes either
        // winding positive.
        for (i in 0 until sz) {
            val p = xy[i]
            val q = if (i < sz - 1) xy[i + 1] else xy[0]
            ret += p.x * q.y - p.y * q.x
        }
        return abs(ret / 2.0)
    }

    // UTM zone key of the map:
    private class UtmZone(val longZone: Int,
                          val latZone: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UtmZone) return false

            if (longZone != other.longZone) return false
            if (latZone != other.latZone) return false

            return true
        }

        override fun hashCode(): Int {
            var result = longZone
            result = 31 * result + latZone.hashCode()
            return result
        }

        override fun toString(): String {
            return "UTMZone(longZone=$longZone, latZone=$latZone)"
        }
    }

}
