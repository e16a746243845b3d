package app.geo

import geo2.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Interpolates along a track of multiple segments, where each segment has a duration and a length.
 *
 * @constructor Creates a new instance of [TimeTrackInterpolator].
 * @param path A List of points forming a track.
 */
class TimeTrackInterpolator(private val path: List<TrackPoint>) : PathOperation() {

    /**
     * Interpolates by timestamp, so points are expected in ascending time order.
     */
    val totalLength: Double
    val startTime: Long
    val endTime: Long
    val duration: Long

    private val distanceCalculator = DistanceCalculator()

    init {
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalLength = distanceCalculator.pathLength(path)
        startTime = path[0].time
        endTime = path[path.size - 1].time
        // duration in the timestamps' unit, end minus start.
        duration = endTime - startTime
    }

    override fun getPointOnPath(opLen: Any, outState: MapViewState?) = interpolateAt((opLen as Number).toLong(), outState)

    /**
     * Computes the position on the path at the given [time].
     *
     * @param time The time on the path to compute the position for. If `time >= endTime` the position of the last point
     * gets computed, if `time <= startTime`, the position of the first point.
     * @param state The optional [MapViewState] to use. If `null`, a new MapViewState instance is created and returned.
     * @return A [MapViewState] containing the interpolated position and track details
     */
    fun interpolateAt(time: Long, state: MapViewState? = null) = interpolateSegment(path, time, state)

    private fun interpolateSegment(list: List<TrackPoint>, time: Long, state: MapViewState?): MapViewState {
        val mvs = state ?: MapViewState()

        // Times at or before the start clamp to the first point; speed carries distance travelled,
        // 0 here.
        if (time <= startTime) {
            if (list.isNotEmpty()) {
                fillFromPoint(mvs, list[0], 0.0)
                mvs.speed = 0.0
                mvs.setVisible(true)
            }
            return mvs
        }

        val pointsSize = list.size
        if (time >= endTime) {
            fillFromPoint(mvs, list[pointsSize - 1], 0.0)
            // At the end the travelled distance is the whole path length.
            mvs.speed = totalLength
            mvs.setVisible(true)
            return mvs
        }

        var elapsedTime = startTime
        var segmentTime = 0L

        var sIdx = 1
        var completedDistance = 0.0
        var distBetween = 0.0

        while (sIdx < pointsSize) {
            val p1 = list[sIdx - 1]
            val p2 = list[sIdx]

            segmentTime = segmentDuration(p1, p2)
            elapsedTime += segmentTime

            // Stops in the segment containing time; the distance of earlier segments is added
            // after this check.
            if (elapsedTime >= time) {
                break
            }
            distBetween = distanceCalculator.distanceMeters(p1, p2)
            completedDistance += distBetween
            sIdx++
        }

        // Time elapsed inside the current segment.
        var d = (time - (elapsedTime - segmentTime))

        val p1 = list[sIdx - 1]
        val p2 = list[sIdx]

        // Segment fraction, e.g. 30 of 60 gives 0.5; two equal timestamps give segmentTime 0 and a
        // non-finite fraction.
        val b = d.toDouble() / segmentTime
        applyPosition(p1.latitude, p1.longitude, p2.latitude, p2.longitude, b, mvs)

        // Travelled distance is the completed segments plus the part already covered in this one.
        mvs.speed = completedDistance + distanceCalculator.distanceMeters(p1, mvs.center)
        mvs.setVisible(true)

        val duration = p2.time - p1.time
        d = (duration * b).toLong()
        advance(mvs, p1.time + d)

        if (active) {
            val ts = p1.speed
            mvs.tilt = ts + (p2.speed - ts) * b
            mvs.setFollowingLocation(true)

        } else {
            mvs.setFollowingLocation(false)
        }

        if (paused && p1.isAccuracySet) {
            val x = p1.accuracy
            mvs.zoom = (x + (p2.accuracy - x) * b).toFloat()
            mvs.setLocked(true)
        } else {
            mvs.setLocked(false)
        }

        // elevation
        val interpolator = listener
        if (interpolator != null) {
            // The elevation callback gets the distance before this segment, not the exact
            // interpolated distance.
            mvs.scale = interpolator.computeElevation(mvs.center, p1, p2, b, completedDistance)
            mvs.isRotationEnabled = true
        } else {
            mvs.isRotationEnabled = false
        }

        return mvs
    }

    private fun applyPosition(p1Lat: Double, p1Lon: Double, p2Lat: Double, p2Lon: Double, fraction: Double, mvs: MapViewState) {
        val distance = sqrt((p1Lat - p2Lat).pow(2.0) + (p1Lon - p2Lon).pow(2.0))
        val theta = atan2((p2Lon - p1Lon), (p2Lat - p1Lat))

        val dist = distance * fraction
        val newX = p1Lat + dist * cos(theta)
        val newY = p1Lon + dist * sin(theta)

        mvs.setCenterAndBearing(newX, newY, theta * (180.0 / PI))

    }

    private fun segmentDuration(p1: TrackPoint, p2: TrackPoint): Long {
        return p2.time - p1.time
    }

    private fun fillFromPoint(mvs: MapViewState, point: TrackPoint, bearing: Double) {
        mvs.center.copyFromPoint(point)
        mvs.setBearing(bearing)
        advance(mvs, point.time)
        if (point.isAltitudeSet) mvs.scale = point.altitude.toDouble()
    }
}
