package app.geo

import geo2.ElevationProfile
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Maps a distance along the path to a position, bearing and optional extra values in a
 * MapViewState.
 */
class ElevationTrackInterpolator(private val path: List<GeoPoint2>) : PathOperation() {

    /**
     * Provides a custom way to compute the altitude for the interpolated location.
     */
    interface ElevationInterpolator {

        /**
         * fraction is the 0..1 position inside the segment pre→cur; distance is measured from the
         * start of the path.
         */
        fun computeElevation(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, fraction: Double, distance: Double): Double
    }

    /**
     * [ElevationInterpolator] which takes the altitude at the given distance from an elevation data set.
     */
    class DataSetElevationInterpolator(private val elevationDataSet: ElevationProfile) : ElevationInterpolator {

        override fun computeElevation(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, fraction: Double, distance: Double): Double {
            return elevationDataSet.getElevationAt(distance)
        }
    }

    /**
     * Implementation of the [ElevationInterpolator] which does a simple linear interpolation based on position on
     * the line between the 2 provided alt values.
     */
    class SimpleElevationInterpolator : ElevationInterpolator {

        override fun computeElevation(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, fraction: Double, distance: Double): Double {
            // Falls back to 0.0 when either end has no altitude, so a missing value cannot be told
            // apart from sea level.
            if (pre.isAltitudeSet && cur.isAltitudeSet) {
                val diff = cur.altitude - pre.altitude
                return pre.altitude + diff * fraction
            }

            return 0.0
        }
    }

    private val distanceCalculator = DistanceCalculator()

    init {
        // Needs at least two points so there is always one segment to interpolate on.
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }
    }

    /**
     * Computed once here; a later change to the contents of path is not reflected in it.
     */
    val length: Double = distanceCalculator.pathLength(path)

    /**
     * opLen must be a Number, otherwise the cast throws ClassCastException.
     */
    override fun getPointOnPath(opLen: Any, outState: MapViewState?) = interpolateAtDistance((opLen as Number).toDouble(), outState)

    /**
     * Computes the position on the path at the given [distance].
     *
     * @param distance The distance on the path to compute the position for. If `distance >= length` the position of the last point
     * gets computed, if 0, the position of the first point.
     * @param state The optional [MapViewState] to use. If `null`, a new MapViewState instance is created and returned.
     * @return A [MapViewState] containing the interpolated position and track details
     */
    fun interpolateAtDistance(distance: Double, state: MapViewState? = null) = interpolateAt(path, length, distance, state)

    private fun interpolateAt(list: List<GeoPoint2>, totalLen: Double, distance: Double, state: MapViewState?): MapViewState {
        val mvs = state ?: MapViewState()

        // Exactly zero returns the first point; a negative distance goes on to the segment search
        // instead.
        if (distance == 0.0) {
            if (list.isNotEmpty()) {
                fillFromPoint(mvs, list[0], 0.0)
            }
            return mvs
        }

        val pointsSize = list.size
        // Clamps to the last point with bearing 0 rather than extrapolating past the end.
        if (distance >= totalLen) {
            fillFromPoint(mvs, list[pointsSize - 1], 0.0)
            return mvs
        }

        var cumulative = 0.0
        var distBetween = 0.0
        var sIdx = 1

        while (sIdx < pointsSize) {
            val p1 = list[sIdx - 1]
            val p2 = list[sIdx]

            // Segment lengths come from GeoMath.calc, whereas length uses distanceCalculator; if
            // the two disagree, the search near the end can overrun and is clamped below.
            distBetween = GeoMath.calc.distanceBetween(p1, p2)
            cumulative += distBetween

            if (cumulative >= distance) {
                break
            }
            sIdx++
        }

        // Keeps the index on the last segment when the loop ran out without reaching distance.
        if (sIdx > pointsSize - 1) sIdx = pointsSize - 1
        // Position inside the segment, e.g. distance 150 with segments 100 and 100 gives (150 −
        // 100) / 100 = 0.5. A zero-length segment divides by zero.
        val d = (distance - (cumulative - distBetween)) / distBetween

        val p1 = list[sIdx - 1]
        val p2 = list[sIdx]

        // Interpolates in raw degrees, treating latitude and longitude as planar.
        applyPosition(p1.latitude, p1.longitude, p2.latitude, p2.longitude, d, mvs)

        // Time is advanced only when both ends carry a timestamp; otherwise animation is switched
        // off.
        if (p1.isTimeSet && p2.isTimeSet) {
            val duration = p2.time - p1.time
            val millis = (duration * d).toLong()
            advance(mvs, p1.time + millis)
        } else {
            mvs.setAnimating(false)
        }

        if (active && p1 is TrackPoint) {
            val ts = p1.speed
            // p2 is cast to TrackPoint on the assumption that it has the same type as p1.
            mvs.tilt = ts + ((p2 as TrackPoint).speed - ts) * d
            mvs.setFollowingLocation(true)

        } else {
            mvs.setFollowingLocation(false)
        }

        if (paused && p1 is TrackPoint && p1.isAccuracySet) {
            val x = p1.accuracy
            mvs.zoom = (x + ((p2 as TrackPoint).accuracy - x) * d).toFloat()
            mvs.setLocked(true)
        } else {
            mvs.setLocked(false)
        }

        // elevation
        val interpolator = listener
        if (interpolator != null) {
            // The elevation result is stored in scale, and rotationEnabled marks that it was set.
            mvs.scale = interpolator.computeElevation(mvs.center, p1, p2, d, distance)
            mvs.isRotationEnabled = true
        } else {
            mvs.isRotationEnabled = false
        }

        return mvs
    }

    private fun applyPosition(p1Lat: Double, p1Lon: Double, p2Lat: Double, p2Lon: Double, fraction: Double, mvs: MapViewState) {
        // Planar length in degrees; the bearing is measured clockwise from north because atan2
        // takes the longitude difference first.
        val distance = sqrt((p1Lat - p2Lat).pow(2.0) + (p1Lon - p2Lon).pow(2.0))
        val theta = atan2((p2Lon - p1Lon), (p2Lat - p1Lat))

        val dist = distance * fraction
        val newX = p1Lat + dist * cos(theta)
        val newY = p1Lon + dist * sin(theta)

        mvs.setCenterAndBearing(newX, newY, theta * (180.0 / PI))
    }

    private fun fillFromPoint(mvs: MapViewState, point: GeoPoint2, bearing: Double) {
        mvs.center.copyFromPoint(point)
        mvs.setBearing(bearing)
        if (point.isTimeSet) advance(mvs, point.time)
        if (point.isAltitudeSet) mvs.scale = point.altitude.toDouble()
    }
}
