/*
 * Route vertex that adds navigation state (cumulative distance, passed flag, route index) to a
 * GeoPoint2 position. Equality and hashing use only latitude, longitude and altitude, so that
 * state never affects HashMap keys or indexOf lookups in NavigableRoute.
 */
package app.navigation

import geo2.GeoPoint2

class RoutePoint(override val latitude: Double, override val longitude: Double, override var altitude: Float) :
    GeoPoint2 {

    internal constructor(gp: GeoPoint2) : this(gp.latitude, gp.longitude, gp.altitude)


   private val valid=true

    private  var snapped=false

    fun isValid() = valid

    fun isSnapped() = snapped

    override val isAltitudeSet get() = true

    private var timeMillis=0L

    override val time get() = timeMillis

    override val isTimeSet get() = timeMillis > 0

    private var cumulativeDistance: Double = 0.0

    fun getCumulativeDistance() = cumulativeDistance


    /**
     * Stays -1 until setRouteIndex is called.
     */
    private var routeIndex: Int = -1

    fun getRouteIndex() = routeIndex


      private var passed: Boolean = false

    fun isPassed() = passed


    /**
     * compareTo treats NaN as equal to itself and 0.0 as different from -0.0, which matches the
     * boxed hashCode used below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoutePoint) return false

        if (latitude.compareTo(other.latitude ) != 0) return false
        if (longitude.compareTo(other.longitude ) != 0) return false
        if (altitude.compareTo(other.altitude) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + altitude.hashCode()
        return result
    }

    fun setCumulativeDistance( distance: Double) {
        this.cumulativeDistance=distance
    }

    fun setRouteIndex( index: Int) {
        this.routeIndex= index
    }

    fun setPassed( passed: Boolean) {
        this.passed = passed
    }

    override fun toString(): String {
        return "RoutePoint(latitude=$latitude, longitude=$longitude, altitude=$altitude)"
    }




}
