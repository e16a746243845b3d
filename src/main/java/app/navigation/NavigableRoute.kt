/*
 * Wraps an ordered list of RoutePoints with the cursor that NavigationEngine moves along it.
 * create builds the points with cumulative distances. computeStep builds and caches a PartingLine
 * per point. advanceTo sets the current point, step and segment. markPassed sets passed flags,
 * which findLastPassedIndex reads back for ClosestPointFinder. Lookups use indexOf, so points with
 * identical coordinates resolve to the first occurrence.
 */
package app.navigation

import app.geo.DistanceCalculator
import app.geo.PointOffsetCalculator
import geo2.BoundingBox
import geo2.GeoLine
import geo2.GeoPoint2
import geo2.PartingLine
import geo2.RouteInfo
import geo2.RouteResult

class NavigableRoute(
    private val routeInfo: RouteInfo,
    private val boundingBox: BoundingBox,
    private val routePoints: List<RoutePoint>,
    private val routeLength: Double,
    private val waypoints: List<Any>?
) {
    fun getBoundingBox(): BoundingBox = boundingBox
    fun getCurrentStep(): PartingLine? = currentStep
    fun getCurrentPoint(): RoutePoint = currentPoint
    fun getRouteLength(): Double = routeLength
    fun getLastPoint(): RoutePoint = routePoints.last()

    /**
     * Gives -1 when no point is passed, so callers adding one start at index 0; indexOf may map a
     * repeated coordinate to an earlier index.
     */
    fun findLastPassedIndex(): Int {
        val lastPassed = routePoints.findLast { it.isPassed() }
        return lastPassed?.let { routePoints.indexOf(it) } ?: -1
    }

    private fun findSegment(routePoint: RoutePoint): GeoLine? =
        getPreviousPoint(routePoint)?.let { prev ->
            GeoLine(prev.toGeoPoint(), routePoint.toGeoPoint())
        }




    fun getNextStep(currentPoint: RoutePoint): NextPointResult {
        val index = routePoints.indexOf(currentPoint)
        // The range excludes the final index and -1. With 5 points, index 3 yields point 4, while
        // index 4 or a point not in the list yields isLast.
        return if (index in 0..<(this.routePoints.size - 1)) {
            NextPointResult().also {
                it.nextPoint = this.routePoints[index + 1]
            }
        } else {
            NextPointResult(isLast = true)
        }
    }

    private val segmentBuilder=PointOffsetCalculator()

    /**
     * Keyed by RoutePoint equality. Only non-null results are stored, so a point whose line cannot
     * be built is recomputed on each call.
     */
    private val stepCache = HashMap<RoutePoint, PartingLine>()


    /**
     * Builds the line from bisectorOffsets over the point and its neighbours with 20.0, then
     * orients it with updateFromPoint using the previous point. The first point has none, so it
     * uses extendBeyond on the following point and itself. Returns null for points not in the list
     * or when bisectorOffsets gives null.
     */
    fun computeStep(routePoint: RoutePoint): PartingLine? {

        if (stepCache.containsKey(routePoint)) {
            return stepCache[routePoint]
        }
        val index = routePoints.indexOf(routePoint)
        val size = routePoints.size
        if (index !in 0..<size) return null

        val previousPoint = if (index > 0) routePoints[index - 1] else null
        val followingPoint = if (index < size - 1) routePoints[index + 1] else null

        segmentBuilder.bisectorOffsets(previousPoint,routePoint,followingPoint,20.0)?.let {

       // The instance is cached before it is oriented; the cache holds this same object, so the
       // orientation also applies to later cache hits.
       return PartingLine(it).also { t ->
           stepCache[routePoint]=t
                if (previousPoint == null) {
                    val extendedPoint = segmentBuilder.extendBeyond(followingPoint!!, routePoint, 20.0)
                    t.updateFromPoint(extendedPoint)
                } else {
                    t.updateFromPoint(previousPoint)
                }

            }
        }
        return null

    }


    fun getPreviousPoint(routePoint: RoutePoint): RoutePoint? {
        val index = routePoints.indexOf(routePoint)
        return if (index > 0) routePoints[index - 1] else null
    }

    fun getCurrentLocation(): GeoPoint2? = currentLocation
    fun getRouteInfo(): RouteInfo = routeInfo
    fun getRoutePoints(): List<RoutePoint> = routePoints
    fun getFirstPoint(): RoutePoint = routePoints.first()

    /**
     * Marks the points before the given one as passed, walking backwards until an
     * already passed point is met.
     */
    fun markPassed(  point: RoutePoint) {
        val index = routePoints.indexOf(point)
        if (index == -1) return

        var i = index - 1
        if (i > 0) {
            do {
                val prevPoint = routePoints[i]
                prevPoint.setPassed(true)
                i--
            } while (i >= 0 && !routePoints[i].isPassed())
        }
    }
    private var currentStep: PartingLine? = null
    private var currentSegment: GeoLine? = null

    /**
     * Sets step, segment and point together. NavigationEngine throws on its next update if the
     * step computed here is null.
     */
    fun advanceTo(routePoint: RoutePoint) {
        currentStep = this.computeStep(routePoint)
        currentSegment = this.findSegment(routePoint)
        currentPoint=routePoint

    }

    private var currentLocation: GeoPoint2? = null
    private var currentPoint: RoutePoint=routePoints.first()

    init {
        if (routePoints.isEmpty()) {
            throw java.lang.IllegalArgumentException("The given route is empty !")
        }
    }
    fun setCurrentLocation(location: GeoPoint2?) {
        currentLocation = location
    }

    /**
     * isLast true means there is no following point and nextPoint stays null.
     */
    class NextPointResult(val isLast: Boolean = false) {
        var nextPoint: RoutePoint? = null
    }

    companion object {
        /**
         * The bounding box comes from route.listener if set, else from the waypoints, else from
         * the settle points; the point list prefers waypoints the same way.
         */
        fun create(  route: RouteResult): NavigableRoute {
            val boundingBox =
                route .listener
                    ?: (route.waypoints?.let(BoundingBox::fromPointList)
                        ?: BoundingBox.fromPointList(route.routeSettlePoints))

           val  points=route.waypoints?:route.routeSettlePoints


                val segments=  buildSegments(
                    points,
                DistanceCalculator())
            return NavigableRoute(
                route.routeInfo,
                boundingBox,
                 segments.first,
                segments.second,
                route.alternatives,
            )
        }

        /**
         * The first point keeps 0.0. For three points 100 m apart the stored values are 0, 100 and
         * 200, and 200 is returned as the route length.
         */
        private fun buildSegments( points: List<GeoPoint2>, geometry: DistanceCalculator): Pair<List<RoutePoint>, Double> {

            val result = mutableListOf<RoutePoint>()
            var previousPoint: RoutePoint? = null
            var cumulativeDistance = 0.0

            points.forEach { point ->
                val currentPoint = RoutePoint(point)
                previousPoint?.let { prev ->
                    cumulativeDistance += geometry.distanceMeters(prev, currentPoint)
                    currentPoint.setCumulativeDistance(cumulativeDistance)
                }
                result.add(currentPoint)
                previousPoint = currentPoint
            }
            return Pair(result, cumulativeDistance)
        }



    }
}
