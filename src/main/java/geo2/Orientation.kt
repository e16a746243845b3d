package geo2

import android.content.Context
import android.hardware.SensorManager
import android.os.Parcel
import android.os.Parcelable
import res.StringRes

open class Orientation(): Parcelable {

    enum class OrientationSource {
        MAG_SENSOR,
        GPS_DELTA;
    }

    /** angle in degrees > [-360, 360] like geoPoint.bearing */
    open var azimuth: Float = 0f
    /**
     * Starts as unreliable until a sensor reading sets an accuracy.
     */
    var accuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE
    var source = OrientationSource.MAG_SENSOR

    constructor(azimuth: Float, accuracy: Int, source: OrientationSource) : this() {
        update(azimuth, source, accuracy)
    }

    constructor(source: OrientationSource) : this() {
        this.source = source
    }

    /**
     * Fields are read in the exact order writeToParcel writes them: azimuth, accuracy, then
     * source.
     */
    constructor(parcel: Parcel) : this() {
        azimuth = parcel.readFloat()
        accuracy = parcel.readInt()
        source = parcel.readSerializable() as OrientationSource
    }

    /**
     *
     * @return The source of the orientation data.
     */
    fun getSourceName(ctx: Context): String {
        // Every source other than the magnetic sensor is reported as GPS.
        return when (source) {
            OrientationSource.MAG_SENSOR -> ctx.getString(StringRes.magSensor)
            else -> "GPS"
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Set the new orientation accuracy value while leaving the other settings as is.
     *
     * @param azimuth The new bearing value.
     * @param accuracy the accuracy from the sensor.
     * @return The instance.
     */
    fun withAccuracy(azimuth: Float, accuracy: Int): Orientation {
        // The source stays as it was, unlike update which also replaces it.
        this.azimuth = azimuth
        this.accuracy = accuracy
        return this
    }

    /**
     * Updates the orientation set with the parameters.
     *
     * @param azimuth The new bearing.
     * @param source The sources for the bearing update.
     * @param accuracy The accuracy provided by the sensor.
     * @return The instance.
     */
    fun update(azimuth: Float, source: OrientationSource, accuracy: Int): Orientation {
        this.azimuth = azimuth
        this.source = source
        this.accuracy = accuracy
        return this
    }

    /**
     * Update the data in this instance with the data from the given instance.
     * @param other The new data.
     * @return Tje instance.
     */
    fun copyFrom(other: Orientation): Orientation {
        return update(other.azimuth, other.source, other.accuracy)
    }

    /**
     * The write order must match the parcel constructor; changing one requires changing the other.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(azimuth)
        dest.writeInt(accuracy)
        // The enum goes through Java serialization, so renaming its constants breaks reading
        // parcels written before.
        dest.writeSerializable(source)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Orientation> {
            override fun createFromParcel(parcel: Parcel): Orientation {
                return Orientation(parcel)
            }

            override fun newArray(size: Int): Array<Orientation?> {
                return arrayOfNulls(size)
            }
        }

    }
}
