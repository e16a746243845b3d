package app.navigation

import geo2.GeoPoint2

/**
 * A route point whose equality and hash depend only on its coordinates and altitude.
 */
class RoutePoint(private val latitude: Double, private val longitude: Double, private var altitude: Float) :
    GeoPoint2 {

    internal constructor(gp: GeoPoint2) : this(gp.getLatitude(), gp.getLongitude(), gp.getAltitude())


   private val valid=true

    private  var snapped=false

    override fun isValid() = valid

    override fun isSnapped() = snapped

    /**
     * Altitude is part of equals and hashCode, so changing it on a point that is already a map
     * key, as in the step cache, makes that entry unreachable.
     */
    override fun setAltitude(altitude: Float) {
        this.altitude=altitude
    }

    override fun getLatitude() = latitude

    override fun getLongitude() = longitude

    override fun getAltitude() = altitude

    private var timeMillis=0L

    override fun getTime()=timeMillis

    private var cumulativeDistance: Double = 0.0

    fun getCumulativeDistance() = cumulativeDistance


    private var routeIndex: Int = -1

    fun getRouteIndex() = routeIndex


      private var passed: Boolean = false

    fun isPassed() = passed


    /**
     * Uses compareTo, so NaN equals NaN and 0.0 differs from -0.0, consistent with hashCode.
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
