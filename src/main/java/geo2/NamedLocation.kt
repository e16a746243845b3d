/*
 * Wraps an Android Location with a name, rank, flags and a source type, and exposes its
 * coordinates, altitude and time through the GeoPoint2 properties. The coordinate constructors
 * normalize latitude and longitude before storing them, while the Location constructor keeps the
 * given object as is. Instances travel through Parcels, so writeToParcel and the private Parcel
 * constructor must write and read the same fields in the same order. A GeoPoint copy is built on
 * first access to point and then reused.
 */
package geo2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import app.geo.GeoMath

class NamedLocation : StoredItem, GeoPoint2, Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NamedLocation> = object : Parcelable.Creator<NamedLocation> {
            override fun createFromParcel(source: Parcel): NamedLocation {
                return NamedLocation(source)
            }

            override fun newArray(size: Int): Array<NamedLocation?> {
                return arrayOfNulls(size)
            }
        }
    }

    override val latitude
        get() = location.latitude

    override val longitude
        get() = location.longitude

    val location: Location

    override var altitude: Float
        get() = location.altitude.toFloat()
        set(value) {
            location.altitude = value.toDouble()
        }

    override val time get() = location.time

    /**
     * A fix time of zero or below counts as unset.
     */
    override val isTimeSet get() = location.time > 0

    var rank = 0

    var selected2 = false

    var sourceType = 0

    val isEnabled2: Boolean = true

    var label2: String? = null

    override val isAltitudeSet get() = location.hasAltitude()

    private var cachedPoint: GeoPoint? = null

    /**
     * Built on first access and then returned unchanged; altitude and the name extra are copied
     * only if they are present at that moment.
     */
    val point: GeoPoint
        get() {
            if (cachedPoint == null) {
                val g = GeoPoint(location.latitude, location.longitude)
                if (location.hasAltitude()) {
                    g.altitude = location.altitude.toFloat()
                }
                if (label.isNotBlank()) {
                    g.putExtra("name", label)
                }
                cachedPoint = g
            }
            return cachedPoint!!
        }

    private var sequence = -1

    /**
     * @see StoredItem.StoredItem
     */
    constructor(id: Long, name: String, lat: Double, lon: Double,
                time: Long, sourceType: Int) : this(id, name, lat, lon, 0.0, false, time, sourceType)

    /**
     * Passing alt here always marks the altitude as set, so an alt of 0.0 is kept as a real
     * altitude.
     */
    constructor(id: Long, name: String, lat: Double, lon: Double,
                alt: Double, time: Long, sourceType: Int) : this(id, name, lat, lon, alt, true, time, sourceType)

    /**
     * @see StoredItem.StoredItem
     */
    constructor(id: Long, name: String, lat: Double, lon: Double, alt: Double, hasAlt: Boolean,
                time: Long, sourceType: Int) : super(id, name, false) {
        location = Location("Fieldmap").apply {
            // Coordinates go through GeoMath.calc normalization before they are stored, so
            // equality and isSameLocation compare the normalized values.
            latitude = GeoMath.calc.normalizeLatitude(lat)
            longitude = GeoMath.calc.normalizeLongitude(lon)

            // Altitude is assigned only when hasAlt is true; otherwise Location.hasAltitude stays
            // false and isAltitudeSet reports false.
            if (hasAlt) {
                altitude = alt
            }
            setTime(time)
        }

        this.sourceType = sourceType
    }

    /**
     * Constructors without an id use -1 as the id, and -1 as the sourceType where none is given.
     */
    constructor(name: String, lat: Double, lon: Double,
                time: Long) : this(-1L, name, lat, lon, 0.0, false, time, -1)

    constructor(name: String, lat: Double, lon: Double,
                time: Long, sourceType: Int) : this(-1L, name, lat, lon, 0.0, false, time, sourceType)

    constructor(name: String, lat: Double, lon: Double,
                alt: Double, time: Long) : this(-1L, name, lat, lon, alt, time, -1)

    /**
     * @see StoredItem.StoredItem
     */
    constructor(id: Long, name: String, location: Location, sourceType: Int) : super(id, name, false) {
        this.location = location
        this.sourceType = sourceType
    }

    /**
     * The super arguments are read in the order writeToParcel wrote id, label and the enabled
     * flag; any change to this order must be made on both sides.
     */
    private constructor(src: Parcel) : super(src.readLong(), src.readString(), src.readInt() > 0) {
        label2 = src.readString()
        rank = src.readInt()

        val classLoader = src.javaClass.classLoader
        // If the parcel holds no Location, an empty Location with a blank provider is used
        // instead.
        location = src.readParcelable<Location>(classLoader) ?: Location("")

        sourceType = src.readInt()

        // The flag written before the map tells whether extras follow; zero means nothing more was
        // written.
        if (src.readInt() > 0) {
            val map = HashMap<String, Any>()
            src.readMap(map, classLoader)
            extras = map
        }
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is NamedLocation) {
            return false
        }

        // The location is compared first; after that id, label, enabled, label2 and rank must all
        // match, while sourceType and selected2 are ignored.
        if (this.location != other.location) {
            return false
        }

        val eb = EqualsBuilder().apply {
            append(id, other.id)
            append(label, other.label)
            append(enabled, other.enabled)
            append(label2, other.label2)
            append(rank, other.rank)
        }

        return eb.isEquals
    }

    /**
     * Hashes the same fields that equals compares, so equal items get equal hashes.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder().append(id)
                .append(location)
                .append(label)
                .append(enabled)
                .append(label2)
                .append(rank)
                .toHashCode()
    }

    override fun toString() = label

    /**
     * The field order here defines the parcel layout that the private Parcel constructor reads
     * back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeLong(id)
            writeString(label)
            writeInt(if (enabled) 1 else 0)
            writeString(label2)
            writeInt(rank)
            writeParcelable(location, 0)
            writeInt(sourceType)
            // A presence flag comes before the map so the reader knows whether to read one.
            writeInt(if (extras != null) 1 else 0)
            extras?.run {
                writeMap(this)
            }
        }
    }

    fun setCoordinates(lat: Double, lon: Double) {
        // These raw values are stored without the normalization the constructors apply.
        location.latitude = lat
        location.longitude = lon
    }

    /**
     * Null never matches; otherwise latitude, longitude and fix time must be exactly equal.
     */
    fun isSameLocation(other: NamedLocation?): Boolean {
        if (other == null) {
            return false
        }

        return matchesLocation(other.location, false)
    }

    /**
     * Compares the coordinates with those of [loc]; the fix time is compared as well unless [ignoreTime] is set.
     */
    private fun matchesLocation(loc: Location?, ignoreTime: Boolean): Boolean {
        if (loc == null) {
            return false
        }
        // Doubles are compared exactly, so any difference at all counts as a mismatch.
        var result = location.latitude == loc.latitude
        result = result && (location.longitude == loc.longitude)
        if (result && !ignoreTime) {
            result = location.time == loc.time
        }
        return result
    }
}
