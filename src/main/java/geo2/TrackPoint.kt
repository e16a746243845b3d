/*
 * Track sample implementing GeoPosition that adds speed, bearing, accuracy and time, with flags
 * telling whether altitude, accuracy and time hold real values. The init block sets those flags
 * first, and the secondary constructors then override them. Assigning altitude, accuracy or time
 * later sets the matching flag again. toGeoPoint converts the point lazily.
 */
package geo2

import android.location.Location

class TrackPoint(
        override var latitude: Double,
        longitude: Double,
        altitude: Float,
        speed: Float,
        bearing: Float,
        accuracy: Float,
        time: Long)
    : GeoPosition {

    /**
     * All three flags end up false here: hasTime is cleared first, so the next two lines copy
     * false along.
     */
    constructor(latitude: Double, longitude: Double) : this(latitude, longitude, 0.0f, 0L) {
        hasTime = false;
        hasAltitude = isTimeSet;
        hasAccuracy = isAltitudeSet;
    }

    /**
     * Accuracy is passed as -1, and the altitude and accuracy flags both end up false, while
     * hasTime depends on whether time is positive.
     */
    constructor(latitude: Double, longitude: Double, bearing: Float, time: Long) : this(latitude, longitude, 0.0f, 0.0f, bearing, -1.0f, time) {
        hasAltitude = false;
        hasAccuracy = isAltitudeSet;
    }

    constructor(loc: Location, bearing: Float) : this(loc.latitude, loc.longitude, loc.altitude.toFloat(), loc.speed, bearing, loc.accuracy, loc.time) {
        hasAltitude = loc.hasAltitude()
        hasAccuracy = loc.hasAccuracy()
        hasTime = true
    }

    override var longitude: Double = 0.0

    override var altitude: Float = 0.0f
        set(value) {
            field = value
            hasAltitude = true
        }

    var speed: Float = 0.0f
    var bearing: Float = 0.0f
    var accuracy: Float = 0.0f
        set(value) {
            field = value
            hasAccuracy = true
        }

    var elapsed: Long = 0
    override var time: Long = 0
        set(value) {
            field = value
            hasTime = true
        }

    private var hasAltitude = false
    private var hasAccuracy = false
    private var hasTime = false

    /**
     * This runs after the property initializers, and the explicit flag values replace those the
     * setters set, so time counts as set only when it is greater than zero.
     */
    init {
        this.longitude = longitude
        this.altitude = altitude
        hasAltitude = true
        this.speed = speed
        this.bearing = bearing
        this.accuracy = accuracy
        hasAccuracy = true
        this.time = time
        hasTime = time > 0
    }

    override val isAltitudeSet: Boolean
        get() = hasAltitude

    val isAccuracySet: Boolean
        get() = hasAccuracy

    override val isTimeSet: Boolean
        get() = hasTime

    /**
     * Dot product of location vectors of two points
     */
    fun dot(a: TrackPoint): Double = latitude * a.latitude + longitude * a.longitude

    operator fun minus(a: TrackPoint) =
            TrackPoint(latitude - a.latitude, longitude - a.longitude)

    fun scale(scale: Double) = TrackPoint(latitude * scale, longitude * scale)

    // caching of GeoPoint conversion result
    private var cachedIndex = -1
    private var cachedPoint: GeoPoint? = null

    /**
     * The GeoPoint is built once, from the coordinates at the first call, and the same instance is
     * returned afterwards even if latitude or longitude change.
     */
    fun toGeoPoint(): GeoPoint {

        if (cachedPoint == null)
            cachedPoint = GeoPoint(latitude, longitude)

        return cachedPoint!!
    }


    override fun toString(): String {
        return StringBuilder().apply {
            append("lat: $latitude, lon: $longitude")
            if (isTimeSet) append(", time: $time")
        }.toString()
    }
}
