/*
 * Keeps a track as an ordered list of point segments, with an optional TrackInfo, and caches
 * bounding boxes at two levels. Each segment caches the box of its own points, and the track
 * caches the union of those boxes. Both recompute when their dirty flag is set or no box is cached
 * yet. Access to the segment list in removeEmptySegments and getBbox is synchronized on that list.
 */
package geo2

import java.util.ArrayList

class Track2 {
    val segments = ArrayList<TrackSegment>()
    private var info: TrackInfo? = null
    private var bbox: BoundingBox? = null
    private var bboxDirty = false

    constructor() {}
    constructor(trackInfo: TrackInfo) {
        info = trackInfo
    }

    fun addSegment(trackSegment: TrackSegment) {
        segments.add(trackSegment)
        bboxDirty = true
    }

    /**
     * A segment with a null or one-point list is dropped, which matches the segments whose getBbox
     * returns null.
     */
    fun removeEmptySegments() {
        synchronized(segments) {
            segments.removeAll { trackSegment: TrackSegment ->
                val points = trackSegment.points
                points == null || points.size < 2
            }
        }
    }

    fun getBbox(): BoundingBox? {
        var i = 0
        synchronized(segments) {
            if (segments.isEmpty()) {
                return null
            }
            // If every segment is boxless, the cache stays null, so the next call scans again.
            if (bbox == null || bboxDirty) {
                var bbox: BoundingBox? = null
                var i2 = -1
                // Finds the first segment that has a box. Its index seeds the union loop below, so
                // earlier boxless segments are not revisited.
                while (i < segments.size) {
                    val bbox2 = segments[i].getBbox()
                    if (bbox2 != null) {
                        bbox = BoundingBox(bbox2)
                        i2 = i
                        break
                    } else {
                        i++
                    }
                }
                if (i2 != -1) {
                    var i3 = i2 + 1
                    while (i3 < segments.size) {
                        val bbox3 = segments[i3].getBbox()
                        if (bbox3 != null) {
                            // The track's own copy of the first box is extended; the segments'
                            // cached boxes stay as they are.
                            bbox!!.union(bbox3)
                        }
                        i3++
                    }
                }
                this.bbox = bbox
                bboxDirty = false
            }
            return bbox
        }
    }

    fun hasSegments(): Boolean {
        return segments.isNotEmpty()
    }

    fun getPointCount(): Int {
        var result = 0
        for (segment in segments) {
            // Segments whose points list is null add 0.
            result += segment.points?.size ?: 0
        }
        return result
    }

    fun getSegmentCount(): Int {
        return segments.size
    }

    fun getInfo(): TrackInfo? {
        return info
    }

    fun setInfo(info: TrackInfo?) {
        this.info = info
    }

    class TrackSegment {
        /**
         * Assigning a new list, including null, marks the cached box stale.
         */
        var points: ArrayList<TrackPoint>? = ArrayList()
            set(value) {
                field = value
                bboxDirty = true
            }
        private var name: String? = null
        private var bbox: BoundingBox? = null
        private var bboxDirty = false

        fun setName(name: String?) {
            this.name = name
        }

        fun addPoint(trackPoint: TrackPoint) {
            points?.add(trackPoint)
            bboxDirty = true
        }

        fun getBbox(): BoundingBox? {
            val pointList = points
            // Fewer than two points yield null, and any box cached earlier is left as it is.
            if (pointList == null || pointList.size < 2) {
                return null
            }
            synchronized(pointList) {
                if (bbox == null || bboxDirty) {
                    bbox = BoundingBox.fromPointList(pointList)
                    bboxDirty = false
                }
            }
            return bbox
        }

        companion object
    }
}
