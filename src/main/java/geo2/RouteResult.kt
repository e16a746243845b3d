/*
 * Holds a route result: its route info, settle points and optional waypoints, alternatives and
 * bounding box; the box is widened at construction to include start.
 */
package geo2

class RouteResult(
    var routeInfo: RouteInfo,
    val routeSettlePoints: List<GeoPoint>,
    val waypoints: List<GeoPoint>? = null,
    val alternatives: List<RouteInstruction>? = null,
    val listener: BoundingBox? = null
) {
    val start = GeoPoint()

    var segments: List<Any>? = null
        private set

    var steps: List<Any>? = null
        private set

    var name: String? = null
        private set

    var distance = 0.0

    var duration = 0.0

    /**
     * Runs after start is set above; with no box nothing is widened.
     */
    init {
        listener?.extendTo(start.latitude, start.longitude)
    }

    fun hasAlternatives(): Boolean = alternatives?.isNotEmpty() == true

    fun hasWaypoints(): Boolean= waypoints?.isNotEmpty() == true

    fun hasSettlePoints(): Boolean = routeSettlePoints.isNotEmpty()
}
