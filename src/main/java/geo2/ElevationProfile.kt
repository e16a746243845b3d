package geo2

import android.content.Context
import app.geo.DistanceCalculator
import com.miberen.mapapp.CM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes

/**
 * Holds an elevation profile. Normally one for a whole route / track.
 */
class ElevationProfile {

    /**
     * Interface to feed back the loading process of an elevation profile.
     */
    interface ProfileLoadCallback {
        fun onLoaded(profile: ElevationProfile)
        fun onFailed()
    }

    /**
     * A point in an elevation profile.
     */
    class ProfilePoint private constructor(
        private val gp: GeoPoint2?,
        val elevation: Double, var distance: Double
    ) {
        constructor(elevation: Double, distance: Double) : this(null, elevation, distance)

        constructor(gp: GeoPoint2, distanceFromStart: Double) : this(gp, gp.altitude.toDouble(), distanceFromStart)
    }

    var points: ArrayList<ProfilePoint>? = null
        private set
    var totalDistance: Double = 0.toDouble()
        private set
    var minElevation: Double = 0.toDouble()
        private set
    var maxElevation: Double = 0.toDouble()
        private set

    var ascent: Double = 0.toDouble()
        private set
    var descent: Double = 0.toDouble()
        private set

    private var hasElevation = false

    /** distance (s) marks from joined profiles */
    val distanceMarks = ArrayList<Double>()

    /**
     * Append 'toAppend' to this instance.
     * Will only append if 'toAppend' has elvation data.
     *
     * @param toAppend The profile to append.
     */
    fun append(toAppend: ElevationProfile) {
        if (toAppend.hasElevation) {
            distanceMarks.add(totalDistance)
            // Each appended point has its distance shifted by the current total, e.g. a point at
            // 200 appended after a 1500 total sits at 1700; the same point objects are moved, so
            // the source profile's distances change too.
            if (points == null) points = ArrayList()
            val items = toAppend.points?.size ?: 0
            for (i in 0 until items) {
                val b = toAppend.points!![i]
                b.distance += totalDistance
                // The list is created above when this profile had none, so every point is stored.
                points?.add(b)
            }
            hasElevation = true
            totalDistance += toAppend.totalDistance
            // minElevation starts at 0 for a fresh instance, so a first append of a profile lying
            // wholly above 0 still leaves the minimum at 0.
            minElevation = Math.min(minElevation, toAppend.minElevation)
            maxElevation = Math.max(maxElevation, toAppend.maxElevation)
            ascent += toAppend.ascent
            descent += toAppend.descent
        }
    }

    /**
     * The source of the elevation profile.
     */
    var source = -1

    /**
     * @return The name of the source.
     */
    fun getSourceName(ctx: Context): String {
        return when (source) {
            0 -> ctx.getString(StringRes.unknown)
            1 -> CM.translate("gps")
            2 -> "SRTM/Acme"
            3 -> "Import"
            4 -> "Graphhopper"
            else -> ctx.getString(StringRes.unknown)
        }
    }

    private val distanceCalculator: DistanceCalculator = DistanceCalculator()

    /**
     * Calculate and load elevation values from the given 'gPoints'.
     *
     * @param gPoints List of points with valid elevation values.
     * @param cb Callback to be notified.
     * @return this instance.
     */
    fun load(gPoints: List<GeoPoint2>, cb: ProfileLoadCallback): ElevationProfile {
        loadElevations(gPoints, cb)
        return this
    }

    /**
     * To quickly create an instance of an elevation profile.
     *
     * @param gPoints List of points with valid elevation values.
     * @param distances Optional list of distances for the points. If omitted calculate the distance.
     * @return this instance.
     */
    fun fromGeoPoints(gPoints: List<GeoPoint2>, distances: ArrayList<Double>? = null): ElevationProfile {
        points = computePoints(gPoints, distances)
        return this
    }

    /**
     * If the times ascents, distances and so on have been calculated in another process (server) simply feed them
     * in.
     */
    fun fromValues(
        alts: ArrayList<Double>,
        distances: ArrayList<Double>,
        totalDistance: Double,
        minElevation: Double,
        maxElevation: Double,
        ascent: Double,
        descent: Double
    ): ElevationProfile {
        val list = ArrayList<ProfilePoint>()
        val items = alts.size
        for (i in 0 until items) {
            list.add(ProfilePoint(alts[i], distances[i]))
        }
        hasElevation = items > 0
        this.totalDistance = totalDistance
        points = list
        this.minElevation = minElevation
        this.maxElevation = maxElevation
        this.ascent = ascent
        this.descent = descent

        return this
    }

    /**
     * Calculates the points (similar to a graph) for different altitude and (time) related values.
     *
     * @param gPoints List of points with valid elevation values.
     * @param distances Optional list of distances for the points. If omitted calculate the distance.
     */
    private fun computePoints(gPoints: List<GeoPoint2>, distances: ArrayList<Double>?): ArrayList<ProfilePoint> {
        val l = ArrayList<ProfilePoint>()
        descent = 0.0
        ascent = 0.0
        totalDistance = 0.0
        // Min and max start at the opposite extremes so the first point sets both.
        maxElevation = -Double.MAX_VALUE
        minElevation = Double.MAX_VALUE

        var last: GeoPoint2? = null
        var i = 0

        // Given distances are used only when there is exactly one per point; otherwise distances
        // are measured between neighbours.
        val useDistances = (distances != null && distances.size == gPoints.size)

        for (gp in gPoints) {
            val alt = gp.altitude.toDouble()
            if (last != null) {
                if (useDistances && distances != null) {
                    // Given distances are taken as running totals from the start, not as step
                    // lengths.
                    totalDistance = distances[i]
                } else {
                    totalDistance += distanceCalculator.distanceMeters(last, gp)
                }

                // Ascent and descent sum every positive and negative step, e.g. altitudes 100,
                // 120, 110 give ascent 20 and descent 10.
                val d = alt - last.altitude
                if (d > 0) {
                    ascent += d
                } else if (d < 0) descent += -d
            }
            maxElevation = Math.max(maxElevation, alt)
            minElevation = Math.min(minElevation, alt)

            l.add(ProfilePoint(gp, totalDistance))

            last = gp
            i++
        }
        // A profile where all points share one altitude counts as having no elevation, as does an
        // empty one.
        hasElevation = (l.isNotEmpty()) && maxElevation != minElevation
                && maxElevation != -Double.MAX_VALUE && minElevation != Double.MAX_VALUE

        return l
    }

    private fun loadElevations(gPoints: List<GeoPoint2>, cb: ProfileLoadCallback?) {
        // The result is stored and the callback run on the main dispatcher, while the point
        // computation runs on IO; onFailed is never called here.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val ppList: ArrayList<ProfilePoint> = withContext(Dispatchers.IO) {
                computePoints(gPoints, null)
            }
            points = ppList
            cb?.onLoaded(this@ElevationProfile)
        }
    }

    /**
     * For a given distance [0...this.]totalDistance] get the elevation at this point, if possible.
     *
     * @param distance For a distance between [0...this.]totalDistance]
     * @return The elevation for this point. If between two points the elevation gets interpolated. If there are no points return 0
     */
    fun getElevationAt(distance: Double): Double {
        val points = this.points
        if (points.isNullOrEmpty()) {
            return 0.0
        }

        val elevation: Double
        // Without the start check a distance of 0 would pick the first segment, which gives the
        // same value.
        if (distance == 0.0 && points.size > 0) {
            elevation = points.first().elevation
        } else {
            if (distance >= totalDistance) {
                elevation = points.last().elevation
            } else {
                val size = points.size
                var b: ProfilePoint? = null
                var indx = 1
                // Finds the first point at or past the distance, starting at index 1 so that indx
                // - 1 is always valid.
                while (indx < size) {
                    b = points[indx]
                    if (b.distance >= distance) {
                        break
                    }
                    indx++
                }

                val a = points[indx - 1]
                val d = distance - a.distance
                // Linear interpolation, e.g. a at 100 m/200 m elevation and b at 300 m/240 m give
                // 220 at 200 m. Two points at the same distance make the divisor zero.
                val dRes = d / (b!!.distance - a.distance)
                elevation = a.elevation + dRes * (b.elevation - a.elevation)
            }
        }
        return elevation
    }

    fun hasElevationData(): Boolean {
        return hasElevation
    }

    companion object
}
