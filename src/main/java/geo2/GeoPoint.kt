/*
 * Mutable latitude and longitude point that implements GeoPosition and can pass through an Android
 * Parcel. It also carries an optional altitude with its own flag and an optional map of string
 * extras. writeToParcel and the Parcel constructor must use the same field order, and CREATOR
 * connects them for the platform. minus and scale return new points, while normalize and set
 * change this point and return it.
 */
package geo2

import app.geo.GeoMath

class GeoPoint(override var latitude: Double = 0.0, override var longitude: Double = 0.0) : GeoPosition, android.os.Parcelable {
    constructor(latitude: Double, longitude: Double, altitude: Float) : this(latitude, longitude) {
        this.altitude = altitude
        hasAltitude = true
    }

    private var cachedIndex = -1

    private var hasAltitude = false

    /**
     * Any assignment, including 0, marks the altitude as set, so the Parcel constructor has to
     * restore the stored flag after assigning the altitude.
     */
    override var altitude = 0.0f
        set(value) {
            field = value
            hasAltitude = true
        }
    override val isAltitudeSet: Boolean
        get() = hasAltitude

    /**
     * putExtra creates this map only when it is first needed, so it stays null for points with no
     * extras, and the methods here handle null.
     */
    private var extras: HashMap<String, String>? = null

    override fun describeContents(): Int = 0

    @Suppress("unused")
    companion object {
        @Suppress
        fun fromLocation(location: android.location.Location): GeoPoint {
            return GeoPoint(location.latitude, location.longitude)
        }

        @Suppress
        fun toMicroDegrees(degrees: Double): Int =
                (degrees * 1e6).toInt()
        fun fromMicroDegrees(u: Int): Double =
                u / 1e6

        @JvmField
        val CREATOR = object : android.os.Parcelable.Creator<GeoPoint> {
            override fun createFromParcel(p: android.os.Parcel): GeoPoint {
                return GeoPoint(p)
            }

            override fun newArray(size: Int): Array<GeoPoint?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Fields are read in the same order writeToParcel writes them: latitude, longitude, altitude,
     * altitude flag, extras flag, and then the bundle only when that flag is positive.
     */
    constructor(p: android.os.Parcel) : this(p.readDouble(), p.readDouble()) {
        altitude = p.readFloat()
        // This must come after the altitude assignment, because that setter forces the flag to
        // true.
        hasAltitude = p.readInt() > 0

        // extras
        val extrasCount = p.readInt()
        if (extrasCount > 0) {
            val extrasBundle = p.readBundle()

            if (extrasBundle != null) {
                extras = HashMap<String, String>()
                for (key in extrasBundle.keySet()) {
                    // getString returns null for keys whose bundle value is not a string, and
                    // those keys are skipped.
                    extrasBundle.getString(key)?.let { extras!!.put(key, it) }
                }


            }
        }
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeFloat(altitude)
        dest.writeInt(if (isAltitudeSet) 1 else 0)

        // Only a 1 or 0 marker is written, not the size, because the bundle itself carries the
        // entries.
        val extrasCount: Int = extras?.size?.coerceAtLeast(0) ?: 0
        dest.writeInt(if (extrasCount > 0) 1 else 0)
        if (extrasCount > 0) {
            val extrasBundle = android.os.Bundle()
            extras!!.run {
                for ((key, value) in this) {
                    extrasBundle.putString(key, value)
                }
            }
            dest.writeBundle(extrasBundle)
        }
    }

    /**
     * Altitude and extras are ignored, so points that differ only in those are equal and have the
     * same hash code.
     */
    override fun equals(other: Any?): Boolean {
        // compares coordinates only
        return other != null && other is GeoPoint && latitude == other.latitude && longitude == other.longitude
    }

    override fun hashCode(): Int {
        // adding 0.0 maps -0.0 to 0.0, which equals treats as equal
        return 31 * (latitude + 0.0).hashCode() + (longitude + 0.0).hashCode()
    }


    constructor(toCopy: GeoPoint) : this(toCopy.latitude, toCopy.longitude) {
        if (toCopy.isAltitudeSet) altitude = toCopy.altitude
        // The extras are copied into a new map, so later putExtra calls on either point do not
        // affect the other.
        toCopy.extras?.let { extras = HashMap(it) }
    }

    /**
     * Only a GeoPoint source has extras to copy; other GeoPosition types give only coordinates and
     * altitude.
     */
    constructor(toCopy: GeoPosition) : this(toCopy.latitude, toCopy.longitude) {
        if (toCopy.isAltitudeSet) altitude = toCopy.altitude
        if (toCopy is GeoPoint) {
            copyExtrasFrom(toCopy)
        }
    }

    fun copyExtrasFrom(toCopy: GeoPoint?) {
        if (toCopy != null) {
            toCopy.extras?.run {
                extras = clone() as HashMap<String, String>
            }
        }
    }

    /**
     * Dot product of location vectors of two points
     */
    fun dot(a: GeoPoint): Double = latitude * a.latitude + longitude * a.longitude

    @Suppress("unused")
    operator fun minus(a: GeoPoint): GeoPoint = GeoPoint(latitude - a.latitude, longitude - a.longitude)

    @Suppress("unused")
    fun normalize(): GeoPoint {
        latitude = GeoMath.calc.normalizeLatitude(latitude)
        longitude = GeoMath.calc.normalizeLongitude(longitude)
        return this
    }

    fun copyFrom(other: GeoPoint): GeoPoint {
        this.latitude = other.latitude
        this.longitude = other.longitude
        return this
    }

    fun copyFromPoint(other: GeoPosition): GeoPoint {
        this.latitude = other.latitude
        this.longitude = other.longitude
        return this
    }

    @Suppress("unused")
    fun putExtra(key: String, value: String): Unit {
        if (extras == null) extras = HashMap()
        extras!!.put(key, value)
    }

    fun getExtra(key: String): String? = extras?.get(key)

    operator fun set(newLatitude: Double, newLongitude: Double): GeoPoint {
        latitude = newLatitude
        longitude = newLongitude
        return this
    }

    fun scale(scale: Double): GeoPoint = GeoPoint(latitude * scale, longitude * scale)


    override fun toString(): String {
        return "lat: $latitude, lon: $longitude"
    }

    override val isTimeSet: Boolean = false
    override val time: Long = 0L
}
