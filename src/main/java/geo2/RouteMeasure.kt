/*
 * When config.first is set, builds summary figures and chart series in one pass over a list of
 * TrackPoints and stores them in inherited GeoRecord fields.
 */
package geo2

import android.graphics.PointF
import app.geo.DistanceCalculator

open class RouteMeasure(val points2: ArrayList<TrackPoint>?, minLon: Double, config: GeoRecord.Options) : GeoRecord() {
    private val distanceCalculator = DistanceCalculator()

    init {
        this.minLon = minLon
        if (config.first) {
            if (!points2.isNullOrEmpty()) {
                val pointsCount = points2.size
                var maxSpeed = 0.0
                var totalDist = 0.0
                var lastPoint: TrackPoint = points2.first()


                // Distance is summed between consecutive points, so each point's x position is the
                // running distance from the first point plus minLon.
                points2.forEachIndexed { index: Int, thisPoint: TrackPoint ->

                    if (index > 0) {
                        totalDist += distanceCalculator.distanceMeters(lastPoint.latitude, lastPoint.longitude, thisPoint.latitude, thisPoint.longitude)
                        lastPoint = thisPoint
                    }

                    maxSpeed = Math.max(maxSpeed, thisPoint.speed.toDouble())
                    val pos = (totalDist + minLon).toFloat()
                    if (config.second) points.add(PointF(pos, thisPoint.speed))
                    if (config.third) lines.add(PointF(pos, thisPoint.accuracy))
                    if (config.fourth) polygons.add(totalDist + minLon)

                }


                // minLat receives the total distance, maxLat the highest speed, and maxLon the
                // average speed.
                minLat = totalDist
                maxLat = maxSpeed
                startTime = if (pointsCount > 0) points2.first().time else 0L
                endTime = if (pointsCount > 0) points2.last().time else 0L
                duration = endTime - startTime

                // Total distance divided by duration over 1000: 1500 over 300000 gives 5.0, and a
                // duration of zero or less gives 0.0 instead of dividing.
                maxLon =
                        if (duration > 0) totalDist / (duration / 1000.0)
                        else 0.0

                count = points2.size
            }
        }
    }
}
