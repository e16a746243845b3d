/*
 * Builds a RouteMeasure for each chosen segment and folds the results into running totals
 * inherited from GeoRecord. With one chunk, the lines, points, polygons and getPoints3 views
 * return that measure's lists directly. With several chunks, they return lists merged in segment
 * order.
 */
package geo2

import android.graphics.PointF
import java.util.ArrayList

class TrackStats @JvmOverloads constructor(track: Track2, oneSegmentIndex: Int, config: GeoRecord.Options) : GeoRecord() {
    val chunks = ArrayList<RouteMeasure>()
    private val allPoints = ArrayList<Any>()
    private val allTurns = ArrayList<PointF>()
    private val allElevations = ArrayList<PointF>()
    private val allDistances = ArrayList<Any>()

    constructor(track: Track2, config: GeoRecord.Options = GeoRecord.Options()) : this(track, -1, config)

    override val lines: ArrayList<PointF> get() = if (chunks.size == 1) (chunks.last().lines) else allTurns

    override val points: ArrayList<PointF> get() = if (chunks.size == 1) (chunks.last().points) else allElevations

    override val polygons: ArrayList<Any> get() = if (chunks.size == 1) (chunks.last().polygons) else allDistances

    fun getPoints3(): ArrayList<*>? = if (chunks.size == 1) (chunks.last().points2) else allPoints

    init {
        // An oneSegmentIndex of -1 takes all segments. Any other value must be a valid index, or
        // track.segments[oneSegmentIndex] throws.
        val segments = if (oneSegmentIndex == -1) track.segments else arrayListOf(track.segments[oneSegmentIndex])
        var firstTime = true
        for (ts in segments) {
            val points = ts.points
            // Each measure receives the minLat total accumulated so far.
            val measure = RouteMeasure(points, minLat, config)
            count = (points?.size ?: 0) + count
            minLat = measure.minLat + minLat
            maxLat = measure.maxLat.coerceAtLeast(maxLat)
            minLon = measure.duration + minLon
            duration = minLon.toLong()
            if (firstTime) {
                startTime = measure.startTime
            }
            maxLon = measure.maxLon.coerceAtLeast(maxLon)
            // per-second rate over the accumulated totals (minLon is in milliseconds)
            averageSpeed = if (minLon > 0L) minLat / (minLon / 1000.0) else 0.0
            // After two segments with minLat 300 and 150 and durations 60000 and 30000,
            // averageSpeed is 450 / 90.0 = 5.0.
            chunks.add(measure)
            // The merged lists fill only when there is more than one segment, so with zero
            // segments every merged view is empty. The config flags choose which per-measure lists
            // are merged.
            if (segments.size > 1) {
                points?.let { allPoints.addAll(it) }
                if (config.third) {
                    allTurns.addAll(measure.lines)
                }
                if (config.second) {
                    allElevations.addAll(measure.points)
                }
                if (config.fourth) {
                    allDistances.addAll(measure.polygons)
                }
            }
            firstTime = false
        }
    }
}
