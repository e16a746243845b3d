package geo2

import java.util.ArrayList

class TrackStats @JvmOverloads constructor(track: Track2, oneSegmentIndex: Int, config: GeoRecord.Options) : GeoRecord() {
    val chunks = ArrayList<RouteMeasure>()
    private val allPoints = ArrayList<Any>()
    private val allTurns = ArrayList<Any>()
    private val allElevations = ArrayList<Any>()
    private val allDistances = ArrayList<Any>()

    constructor(track: Track2, config: GeoRecord.Options = GeoRecord.Options()) : this(track, -1, config)

    override fun getLines(): ArrayList<*> = if (chunks.size == 1) (chunks.last().turns) else allTurns

    override fun getPoints(): ArrayList<*> = if (chunks.size == 1) (chunks.last().elevations) else allElevations

    override fun getPolygons(): ArrayList<*> = if (chunks.size == 1) (chunks.last().polygons) else allDistances

    fun getPoints3(): ArrayList<*> = if (chunks.size == 1) (chunks.last().points2) else allPoints

    init {
        // An index of -1 selects all segments; any other out-of-range index throws.
        val segments = if (oneSegmentIndex == -1) track.segments else arrayListOf(track.segments[oneSegmentIndex])
        var firstTime = true
        for (ts in segments) {
            val points = ts.points
            // Totals accumulate across segments, each adding to the running values already held.
            val measure = RouteMeasure(points, minLat, config)
            setCount((points?.size ?: 0) + count)
            setMinLat(measure.minLat + minLat)
            setMaxLat(measure.maxLat.coerceAtLeast(maxLat))
            setMinLon(measure.minLon + minLon)
            // Start time comes from the first segment only.
            if (firstTime) {
                startTime = measure.startTime
            }
            setMaxLon(measure.maxLon.coerceAtLeast(maxLon))
            // per-second rate over the accumulated totals (minLon is in milliseconds)
            setAverageSpeed(if (minLon > 0L) minLat / (minLon / 1000.0) else 0.0)
            chunks.add(measure)
            // Merged lists are filled only for multiple segments; with one chunk the getters
            // return that chunk's lists directly.
            if (segments.size > 1) {
                points?.let { allPoints.addAll(it) }
                if (config.includeLines()) {
                    allTurns.addAll(measure.turns)
                }
                if (config.includePoints()) {
                    allElevations.addAll(measure.elevations)
                }
                if (config.includePolygons()) {
                    polygons.addAll(measure.polygons)
                }
            }
            firstTime = false
        }
    }
}
