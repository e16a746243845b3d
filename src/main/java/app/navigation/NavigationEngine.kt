/*
 * Moves a NavigableRoute cursor from location fixes and returns a NavigationState for each fix.
 * The first update picks a start point through findStartPoint and ClosestPointFinder. Later
 * updates advance once the current parting line is crossed or the point is within 2.5 m; reaching
 * the last point sets RouteEndReached. Each fix is also projected onto the current segment, and
 * its distance from that projection feeds a smoothed on-route or off-route status.
 */
package app.navigation

import android.content.Context
import android.location.Location
import app.geo.ElevationTrackInterpolator
import app.geo.AreaCalculator
import app.geo.DistanceCalculator
import app.geo.Geodesic
import app.geo.MovingAngleAverage
import app.geo.PathOperation
import app.geo.toGeoPoint
import geo2.GeoPoint
import geo2.PartingLine
import kotlin.math.pow
import kotlin.math.sqrt

class NavigationEngine( private val navigableRoute: NavigableRoute) {

    private var started = false

    private var arrived = false
    private var lastOnRouteLocation: Location? = null
    private var offRouteCount = 0

    private var status: NavigationStatus = NavigationStatus.NotStarted


    private val geometry = DistanceCalculator()
    private val projector = AreaCalculator()
    private val config = NavInstructionConfig()


    private val instructionBuilder = NavInstructionBuilder(config)

    private val smoother = MovingAngleAverage()

    private val offRouteThresholdMeters = 50.0

    private val offRouteTimeoutMillis = 15000L


    private val nearestPointFinder=ClosestPointFinder()

    /**
     * Reused and overwritten by every projectOntoRoute call.
     */
    private val projectedPoint=GeoPoint()

    private val geodesic = Geodesic.LocationGeodesic()

    private fun isPointReached(
        latitude: Double,
        longitude: Double,
        currentStep: PartingLine,
        currentPoint: RoutePoint
    ): Boolean {
        return currentStep.hasCrossed(latitude, longitude) ||
                geometry.distanceMeters(
                    latitude,
                    longitude,
                    currentPoint.latitude,
                    currentPoint.longitude
                ) <= 2.5
    }

    /**
     * Computes the projection of the current location onto the route
     */
    private fun projectOntoRoute(lat: Double, lng: Double): GeoPoint? {
        val currentPoint = navigableRoute.getCurrentPoint() ?: return null

        val previousPoint: RoutePoint? = navigableRoute.getPreviousPoint(currentPoint)

        // With a previous point, the fix is projected onto the segment that ends at the current
        // point. The first point has no segment, so the route start is returned.
        return if (previousPoint != null) {
            projectedPoint.set(lat,lng)
            val distToCurrentPoint=geodesic.distance(projectedPoint,currentPoint)
            val distToSegment= projector.distanceToSegment(projectedPoint,currentPoint,previousPoint)
            // Pythagoras gives the distance along the segment: with a hypotenuse of 5 and a
            // perpendicular of 3, it is 4. If rounding makes the perpendicular longer, the
            // difference is taken as zero.
            val alongSegment=    sqrt(((distToCurrentPoint).pow(2)-(distToSegment).pow(2)).coerceAtLeast(0.0))

            // The points run from the current point back to the previous one, matching
            // alongSegment, which is measured from the current point.
            val interpolator = ElevationTrackInterpolator(listOf(currentPoint, previousPoint))
            val operation= interpolator.getPointOnPath(alongSegment)

            operation.center
        } else {
            GeoPoint(navigableRoute.getFirstPoint())

        }
    }

    /**
     * Returns the route start if the location is on the expected side of its parting line,
     * otherwise the route point the location snaps to
     */
    fun findStartPoint(lat: Double, lng: Double, accuracy: Float): RoutePoint? {
        val start = navigableRoute.getFirstPoint()
        val currentStep = navigableRoute.computeStep(start)

        if (currentStep != null && currentStep.side == currentStep.sideOf(lat, lng)) {
            return start
        }
        return nearestPointFinder.snapToRoute( navigableRoute, lat, lng)
    }

    fun onLocationUpdate(ctx: Context, loc: Location): NavigationState {
        val latitude = loc.latitude
        val longitude = loc.longitude
        val accuracy = loc.accuracy
        var isFinished = false

        // Once arrived, the cursor no longer moves, but distances and a state are still produced.
        if (started) {
            if (!arrived) {
                val currentPoint = navigableRoute.getCurrentPoint()
                // A current step must exist here, which depends on advanceTo having received a
                // non-null step.
                val currentStep = navigableRoute.getCurrentStep() ?: throw IllegalStateException()
                if (isPointReached(latitude, longitude, currentStep, currentPoint)) {
                    // markPassed on the reached point flags the points before it; after advancing,
                    // markPassed on the next point also flags the reached point. isFinished
                    // reports that the cursor moved.
                    navigableRoute.markPassed(currentPoint)
                    val nextStep = navigableRoute.getNextStep(currentPoint)
                    if (!nextStep.isLast) {
                        val nextPoint = nextStep.nextPoint ?: throw IllegalStateException()
                        navigableRoute.advanceTo(nextPoint)
                        navigableRoute.markPassed(nextPoint)
                        isFinished = true
                    } else {
                        status = NavigationStatus.RouteEndReached
                        arrived = true
                    }
                }
            }
        } else {
            // OnRoute overwrites this status within the same call, so a returned state never
            // carries SearchingStart.
            status = NavigationStatus.SearchingStart
            val nearestPoint = findStartPoint(latitude, longitude, accuracy)

            // Fall back to the first point when no route point matches
            navigableRoute.advanceTo(nearestPoint ?: navigableRoute.getFirstPoint())

            // The result is discarded; the call only fills the step cache for the first point.
            navigableRoute.computeStep(navigableRoute.getFirstPoint())

            status = NavigationStatus.OnRoute
            started = true
            isFinished = true
        }

        val projectedPoint = projectOntoRoute(latitude, longitude)
        navigableRoute.setCurrentLocation(projectedPoint)


        // The smoother gets 1 for a fix within 50 m of its projection and 0 otherwise. Above 0.7
        // the status becomes OnRoute and below 0.3 OffRoute; in between the previous status stays.
        if (started&&!arrived&&projectedPoint!=null) {
            val isCorrect = geometry.distanceMeters(latitude,longitude,projectedPoint.latitude, projectedPoint.longitude) <= offRouteThresholdMeters

            val average = smoother.addAngle(if (isCorrect) 1f else 0f)
            if (average > 0.7f) {
                status = NavigationStatus.OnRoute
                lastOnRouteLocation = loc
                offRouteCount=0
            } else if (average < 0.3f) {
                status = NavigationStatus.OffRoute
                offRouteCount++
            }

        }

        val nextPoint = navigableRoute.getCurrentPoint()
        // Without a projection the raw fix is used.
        val currentPoint = projectedPoint?:GeoPoint(latitude,longitude)

        val distanceToNextPoint = geometry.distanceMeters(currentPoint, nextPoint.toGeoPoint()) 
        // The route length minus the next point's cumulative distance, plus the gap to that point:
        // for 1000, 600 and 40 m this gives 440 m.
        val distanceRemaining = if (!arrived) {
            navigableRoute.getRouteLength() - nextPoint.getCumulativeDistance() + distanceToNextPoint
        } else {
            0.0
        }

        val state = NavigationState(loc.toGeoPoint())

        state.setStatus(status)
        state.setFinished(isFinished)
        state.setDestination(projectedPoint)

        state.setRemainingDistance(distanceRemaining)

        return state
    }


}
