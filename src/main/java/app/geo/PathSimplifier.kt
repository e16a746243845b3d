/*
 * Simplifies a polyline in two passes. The first pass drops points that lie closer than the
 * tolerance to the last kept point. The second pass, a Ramer-Douglas-Peucker recursion, keeps only
 * points farther than the tolerance from the chord between kept neighbours. All point arithmetic
 * goes through a PointOps, so the same code runs over GeoPoint2, GeoPoint or TrackPoint elements
 * held as Any?. simplify owns a marks array that simplifySegment fills recursively, and the result
 * is every marked vertex in input order.
 */
package app.geo

import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.TrackPoint

/**
 * Ramer-Douglas-Peucker Algorithm for polyline simplification.
 */
class PathSimplifier(
    private val pointOps: PointOps,
    fillValue: Any?
) {

    /**
     * Placeholder written into every slot of the working list so that the indexed assignments in
     * simplify overwrite existing positions instead of appending.
     */
    private val fillValue: Any?

    interface PointOps {

        fun subtract(o1: Any?, o2: Any?): Any

        fun squaredDistance(o1: Any?, o2: Any?): Double

        fun dot(o1: Any?, o2: Any?): Double

        /**
         * Scale the Object-Vector.
         */
        fun scale(v: Any?, scale: Double): Any

        class XYPointOps : PointOps {

            private val ops = DistanceCalculator()

            /**
             * Each untyped override casts both arguments to GeoPoint2 and calls the typed
             * overload, so an element of another type, or null, makes the cast throw.
             */
            override fun subtract(o1: Any?, o2: Any?): Any {
                return subtract(o1 as GeoPoint2, o2 as GeoPoint2)
            }

            override fun squaredDistance(o1: Any?, o2: Any?): Double {
                return squaredDistance(o1 as GeoPoint2, o2 as GeoPoint2)
            }

            override fun dot(o1: Any?, o2: Any?): Double {
                return dot(o1 as GeoPoint2, o2 as GeoPoint2)
            }

            override fun scale(v: Any?, scale: Double): Any {
                return this.scale(v as GeoPoint2, scale)
            }

            /**
             * Squares the value from ops.distanceMeters, so callers compare against a squared
             * tolerance without taking a square root.
             */
            fun squaredDistance(o1: GeoPoint2, o2: GeoPoint2): Double {
                val dist = ops.distanceMeters(o1, o2)
                return dist * dist
            }
            
            fun dot(o1: GeoPoint2, o2: GeoPoint2): Double {
                return (o1.latitude * o2.latitude) + (o1.longitude * o2.longitude)
            }
            
            fun subtract(o1: GeoPoint2, o2: GeoPoint2): GeoPoint {
                return GeoPoint(o1.latitude - o2.latitude, o1.longitude - o2.longitude)
            }
            
            fun scale(v: GeoPoint2, scale: Double): GeoPoint {
                return GeoPoint(v.latitude * scale, v.longitude * scale)
            }
        }

        class LatLngPointOps : PointOps {

            private val ops = DistanceCalculator()

            /**
             * Same delegation pattern as XYPointOps, but every argument must be a GeoPoint.
             */
            override fun subtract(o1: Any?, o2: Any?): Any {
                return subtract(o1 as GeoPoint, o2 as GeoPoint)
            }

            override fun squaredDistance(o1: Any?, o2: Any?): Double {
                return squaredDistance(o1 as GeoPoint, o2 as GeoPoint)
            }

            override fun dot(o1: Any?, o2: Any?): Double {
                return dot(o1 as GeoPoint, o2 as GeoPoint)
            }

            override fun scale(v: Any?, scale: Double): Any {
                return this.scale(v as GeoPoint, scale)
            }

            fun squaredDistance(o1: GeoPoint, o2: GeoPoint): Double {
                val dist = ops.distanceMeters(o1, o2)
                return dist * dist
            }

            fun dot(o1: GeoPoint, o2: GeoPoint): Double {
                return (o1.dot(o2))
            }


            fun subtract(o1: GeoPoint, o2: GeoPoint): GeoPoint {
                return o1.minus(o2)
            }

            fun scale(v: GeoPoint, scale: Double): GeoPoint {
                return v.scale(scale)
            }
        }

        class VectorPointOps : PointOps {

            private val ops = DistanceCalculator()

            /**
             * Same delegation pattern, but every argument must be a TrackPoint.
             */
            override fun subtract(o1: Any?, o2: Any?): Any {
                return subtract(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun squaredDistance(o1: Any?, o2: Any?): Double {
                return squaredDistance(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun dot(o1: Any?, o2: Any?): Double {
                return dot(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun scale(v: Any?, scale: Double): Any {
                return this.scale(v as TrackPoint, scale)
            }

            fun squaredDistance(o1: TrackPoint, o2: TrackPoint): Double {
                val dist = ops.distanceMeters(o1, o2)
                return dist * dist
            }

            fun dot(o1: TrackPoint, o2: TrackPoint): Double {
                return (o1.dot(o2))
            }


            fun subtract(o1: TrackPoint, o2: TrackPoint): TrackPoint {
                return o1.minus(o2)
            }

            fun scale(v: TrackPoint, scale: Double): TrackPoint {
                return v.scale(scale)
            }
        }
    }

    init {
        this.fillValue = fillValue
    }

    private fun newFilledList(size: Int): ArrayList<Any?> {
        val result: ArrayList<Any?> = ArrayList<Any?>(size)
        for (i in 0 until size) result.add(fillValue)
        return result
    }

    /**
     * Finds the vertex strictly between first and last that lies farthest from the segment
     * first→last. If its squared distance exceeds tolerance², it marks that vertex and recurses on
     * both halves, writing into the caller's shared marks array; the caller marks the two
     * endpoints.
     */
    private fun simplifySegment(
        tolerance: Float,
        vertices: List<Any?>,
        first: Int,
        last: Int,
        marks: IntArray
    ) {
        // No interior vertex remains, so there is nothing to test.
        if (last <= first + 1) return
        val l: Any = pointOps.subtract(vertices.get(last), vertices.get(first))
        // Squared chord length. If first and last coincide, dot below is 0 for every point, so the
        // dot<=0 branch is taken and nothing divides by zero.
        val lsq = pointOps.dot(l, l)
        var maxDsq = 0.0
        var maxi = first
        for (i in first + 1 until last) {
            var dsq: Double
            val p = pointOps.subtract(vertices.get(i), vertices.get(first))
            // dot/lsq is the position of the projection along the chord. At or below 0 the closest
            // chord point is first, at or above 1 it is last, and in between it is first +
            // l·(dot/lsq).
            val dot = pointOps.dot(p, l)
            if (dot <= 0.0) dsq = pointOps.squaredDistance(
                vertices.get(i),
                vertices.get(first)
            ) else if (lsq <= dot) {
                dsq = pointOps.squaredDistance(vertices.get(i), vertices.get(last))
            } else {
                // Subtracting l scaled by -(dot/lsq) adds t·l to first. For example, dot 2 and lsq
                // 8 give t = 0.25, a point a quarter of the way along the chord.
                val v = pointOps.subtract(vertices.get(first), pointOps.scale(l, -(dot / lsq)))
                dsq = pointOps.squaredDistance(vertices.get(i), v)
            }
            // The comparison is strict, so among equal distances the earliest index wins. If every
            // distance is 0, maxi stays at first and the check below marks nothing.
            if (dsq > maxDsq) {
                maxi = i
                maxDsq = dsq
            }
        }
        // Example: tolerance 2 gives a threshold of 4. A farthest squared distance of 9 marks that
        // vertex and splits the segment, while 3 ends this branch and leaves its interior vertices
        // unmarked.
        if (maxDsq > tolerance * tolerance) {
            marks[maxi] = 1
            simplifySegment(tolerance, vertices, first, maxi, marks)
            simplifySegment(tolerance, vertices, maxi, last, marks)
        }
    }

    /**
     * Always returns a new list; null input gives an empty one.
     */
    fun simplify(tolerance: Float, input: List<Any?>?): ArrayList<Any?> {
        if (input == null) return ArrayList<Any?>()
        // Lists with fewer than two elements are returned as a copy in a new ArrayList.
        if (input.size < 2) return ArrayList<Any?>(input)

        val vcount = input.size
        // Squared so it compares directly with squaredDistance results.
        val tol = tolerance * tolerance

        // Sized to the input because the first pass may keep every point; only indices below i
        // hold kept vertices afterwards.
        val vertexList = newFilledList(vcount)
        val marks = IntArray(vcount)

        var i = 0
        val ret = arrayListOf<Any?>()

        for (k in 0 until vcount) {
            marks[k] = 0
        }

        // first pass: drop vertices closer than the tolerance to the previously kept one
        vertexList[i++] = input.get(0)
        // Index in input of the most recently kept point.
        var prev = 0
        for (idx in 1 until vcount) {
            val dist = pointOps.squaredDistance(input.get(idx), input.get(prev))
            // Each point is measured against the last kept point, not its immediate predecessor,
            // so a run of small steps is dropped until the offset from the kept point reaches the
            // tolerance.
            if (dist >= tol) vertexList[i++] = input.get(idx).also { prev = idx }
        }
        // Appends the input's last point even when it fell inside the tolerance, so the output
        // always ends where the input ends.
        if (prev < vcount - 1) vertexList[i++] = input.get(vcount - 1)

        // At least two vertices are kept by now, the first and the appended or kept last, so last
        // is at least 1.
        val last = i - 1
        marks[last] = 1
        marks[0] = 1

        // marks indexes vertexList positions, not input positions.
        simplifySegment(tolerance, vertexList, 0, last, marks)
        for (k in 0 until i) {
            if (marks[k] == 1) ret.add(vertexList[k])
        }

        return ret
    }
}
