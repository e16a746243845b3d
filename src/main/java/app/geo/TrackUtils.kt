package app.geo

import geo2.Track2
import geo2.TrackPoint

/**
 * Collection of track processing util functions.
 */
object TrackUtils {

    /**
     * Accumulates all [TrackPoint]s from all segments into a list and returns the list or null.
     * This can be helpful for processing all points of a track in one go and display the result.
     * However this loses the information about segment beginnings and therefore contains the segment links.
     */
    fun getAllPoints(track: Track2): ArrayList<TrackPoint>? {
        val segments = track.segments
        // Returns null only when there are no segments; segments that all lack points yield an
        // empty list instead.
        return if (segments.size > 0) {
            val result = ArrayList<TrackPoint>()
            segments.forEach {
                val points = it.points
                if (!points.isNullOrEmpty()) {
                    result.addAll(points)
                }
            }
            result
        } else null
    }

    /**
     * Get a track's total length (calc'd over all segments).
     */
    fun getTotalLength(track: Track2?): Double {
        var result = 0.0

        // A null track or one without segments gives 0.0, not an error.
        if (null != track && track.hasSegments()) {
            track.segments.forEach { segment ->
                result += GeoMath.calc.pathLength(segment.points)
            }
        }

        return result
    }

    /**
     * Get the duration in millis by subtracting the time of the first [TrackPoint] from the one of the last.
     * The track points must be in order ascending from the earliest one to the latest one.
     */
    fun getDurationMillis(list: List<TrackPoint>?): Long {
        // Fewer than two points gives -1 as a sentinel; a single point cannot span a duration.
        return if (list != null && list.size >= 2) {
            // Unordered points can make this negative.
            list.last().time - list.first().time
        } else -1L
    }
}
