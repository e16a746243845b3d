package app.navigation

import app.geo.Geodesic
import kotlin.math.max

/**
 * Snaps a location to the unpassed part of a route.
 */
class ClosestPointFinder() {


    private val distanceCalculator=Geodesic.LocationGeodesic()

    /**
     * Finds the closest not yet passed route point and returns it if the given location lies on
     * the expected side of its parting line; otherwise checks the following point the same way.
     *
     * @param route the navigable route
     * @param lat the latitude of the target location
     * @param lng the longitude of the target location
     * @return the matching route point, or null if none matches
     */
    fun snapToRoute( route: NavigableRoute, lat: Double, lng: Double):RoutePoint? {

        val closestPoint = findClosestPoint( route, lat, lng)?:return null
        val step = route.computeStep(closestPoint)
        if(step!=null&&step.side==step.sideOf(lat,lng)){
            return closestPoint
        }
        val closestIndex= route.getRoutePoints().indexOf(closestPoint)
        // Checks the following point whenever one exists; the size-1 bound keeps closestIndex+1
        // within the route, including the final index.
        if(closestIndex!=-1&&closestIndex<route.getRoutePoints().size-1){
            val nextPoint= route.getRoutePoints()[closestIndex+1]
            val nextStep=route.computeStep(nextPoint)
            if(nextStep!=null&&nextStep.side==nextStep.sideOf(lat,lng)){
                return nextPoint
            }
        }
        return null
    }

    /**
     * Finds the route point closest to the given latitude and longitude, starting after the
     * last passed point.
     *
     * @param route the navigable route
     * @param lat the latitude of the target location
     * @param lng the longitude of the target location
     * @return the closest point on the route, or null if no point is found
     */

    fun findClosestPoint(route: NavigableRoute, lat: Double, lng: Double): RoutePoint? {
        // Resumes after the last passed point; max also guards against -1+1 going negative.
        val startIndex = max(0,route.findLastPassedIndex()+1)
        var closestPoint: RoutePoint? = null
        var minDistance = Double.MAX_VALUE

        val routePoints = route.getRoutePoints()

        for (index in startIndex  until routePoints.size ){
            val point=routePoints[index]
            val distance = distanceCalculator.distanceMeters(
                lat,
                lng,
                point.latitude,
                point.longitude
            )
            if (distance < minDistance) {
                minDistance = distance
                closestPoint = point
            }
        }

        return closestPoint
    }


}
