package com.miberen.mapapp

import android.location.Location
import app.geo.DistanceCalculator
import app.geo.GeoMath
import app.geo.Logger
import geo2.GeoPoint

/**
 * Tracks a set of route points.
 */
class RouteTracker(private val route: ArrayList<GeoPoint>) {
    private val routeSize = route.size
    private val distanceCalc = DistanceCalculator()
    private var currentIndex = 0
    private var nextPoint: GeoPoint? = null
    /**
     * The route must hold at least one point; an empty list throws here and when endPoint is read.
     */
    var currentPoint: GeoPoint? = route[currentIndex]
        private set
    private val endPoint = route[route.size - 1]
    private var nearEnd = false
    private var finished = false
    private var trend: DistanceTrend? = null
    private var pendingTrend: DistanceTrend? = null
    private var lastLocation: Location? = null

    private class DistanceTrend {
        var direction = 0
            private set
        var streak = 0
            private set
        private var lastDistance = -1.0
        private var minDistance = 0.0

        fun update(distance: Double) {
            // -1.0 marks the first sample, which only seeds lastDistance and minDistance and sets
            // no direction.
            if (lastDistance == -1.0) {
                lastDistance = distance
                minDistance = lastDistance
            } else {
                val deltaDistance = lastDistance - distance
                Logger.logDebug("delta: $deltaDistance")
                // Changes of 10 or less leave lastDistance unchanged, so slow drift builds up
                // against the old value until it passes the 10 threshold.
                if (deltaDistance > 10) {
                    // Direction 2 means getting closer and 1 means moving away; a switch restarts
                    // the streak at 0, so three consecutive steps away are needed for a streak of
                    // 2.
                    if (direction != 2) {
                        direction = 2
                        streak = 0
                    } else streak++
                    lastDistance = distance
                } else if (deltaDistance < -10) {
                    if (direction != 1) {
                        direction = 1
                        streak = 0
                    } else streak++
                    lastDistance = distance
                }
                if (distance < minDistance) minDistance = distance
                Logger.logDebug(if (direction == 1) "moving away" else "moving towards")
            }
        }
    }

    /**
     * Gets the route point after the current one that is nearest to the given location.
     *
     * @return Returns the nearest point or null.
     */
    private fun findNearestPoint(location: Location): GeoPoint? {
        val lat = location.latitude
        val lon = location.longitude
        var minDistance = Int.MAX_VALUE.toDouble()
        var nearestPoint: GeoPoint? = null
        // Only points after the current index are searched, so jumping never moves backwards along
        // the route.
        for (i in currentIndex + 1 until routeSize) {
            val point = route[i]
            val distance = distanceCalc.distanceMeters(point, lat, lon)
            if (distance < minDistance) {
                minDistance = distance
                nearestPoint = point
            }
        }
        return nearestPoint
    }

    /**
     * If the current point is the last point of the route.
     */
    private fun isOnLastSegment(): Boolean {
        return currentIndex == routeSize - 1
    }

    /**
     * Updates the trend which tells if you're moving towards or away from the current point.
     *
     * @param loc The current GPS location.
     * @return `true` if the user has been moving away from the current point for a while.
     */
    private fun updateTrend(loc: Location, currentDistance: Double): Boolean {
        if (trend == null) trend = DistanceTrend()

        trend!!.update(currentDistance)

        return if (trend!!.direction == 1) // user is moving away
        {
            // Returns true only after repeated moves away, so a single noisy fix does not trigger
            // a jump.
            trend!!.streak >= 2
        } else false // user not moving away.
    }

    private var remaining: Double
    private fun advanceToNext(): Boolean {
        // Advancing stops at the last point, so currentIndex never passes routeSize - 1 here.
        if (currentIndex < routeSize - 1) {
            currentIndex++
            currentPoint = route[currentIndex]
            // Each new target starts a fresh trend, since distances to the old point say nothing
            // about the new one.
            trend = null
            pendingTrend = null
            nextPoint = if (currentIndex < routeSize - 2) route[currentIndex + 1] else null
            updateRemaining()
            return true
        }
        return false
    }

    private fun jumpToNearest(loc: Location): Boolean {
        val near = findNearestPoint(loc)
        if (near != null) {
            // indexOf returns the first equal point, which can lie before the nearest one if the
            // route repeats a point; the idx check then rejects the jump.
            val idx = route.indexOf(near)
            if (idx > currentIndex) {
                // Progress relative to current segment
                currentIndex = idx
                currentPoint = near
                trend = null
                pendingTrend = null
                nextPoint = if (currentIndex < routeSize - 2) route[currentIndex + 1] else null
                updateRemaining()
                return true
            }
        }
        return false
    }

    private fun updateRemaining() {
        remaining = GeoMath.calc.lengthFrom(route, currentIndex)
    }

    /**
     * Check the label of the point to track.
     */
    val currentLabel: String
        get() = if (currentPoint != null) currentPoint?.getExtra("label") ?: (currentIndex + 1).toString() else (currentIndex + 1).toString()
    val remainingDistance: Double
        get() = remaining
    val totalDistance: Double

    init {
        // the remaining distance starts with the whole route
        totalDistance = GeoMath.calc.pathLength(route)
        remaining = totalDistance
    }

    /**
     * Update our route by the new location.
     *
     * @return `true` if the current route target was reached otherwise `false`.
     */
    fun update(loc: Location): Boolean {
        if (finished) return false
        // Fixes with an accuracy worse than 150 m are ignored completely and do not become
        // lastLocation.
        if (loc.hasAccuracy() && loc.accuracy > 150f) return false

        if (lastLocation == null) {
            lastLocation = loc
            // The first usable fix only gets stored and is reported as true without checking any
            // distance.
            return true
        }
        var routeTargetReached = false

        // Current segment target
        val targetPt = currentPoint!!
        val distanceToTarget = distanceCalc.distanceMeters(targetPt, loc.latitude, loc.longitude)
        lastLocation = loc
        // Within 25 m the target counts as reached; once nearEnd was set by the previous update,
        // this finishes the route.
        if (distanceToTarget <= 25) {
            if (nearEnd) {
                finished = true
                return true
            }
            routeTargetReached = advanceToNext()
        } else {
            // When not moving away, the update ends here and nearEnd keeps its earlier value.
            if (!updateTrend(loc, distanceToTarget)) return false
            routeTargetReached = jumpToNearest(loc)
        }
        // nearEnd becomes true once the final point is the current target.
        nearEnd = isOnLastSegment()

        return routeTargetReached
    }

    val isFinished: Boolean
        get() = finished
}
