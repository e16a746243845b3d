/*
 * Parcelable record of an id, a geometry type and an optional point. writeToParcel writes the id,
 * the type's code, a 0/1 presence flag and then the point. The Parcel constructor reads them back
 * in that same order, so both sides must change together.
 */
package app.overlay

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.drawing.objects.GeometryType
import geo2.GeoPoint

open class Location2(val id: Long, val type: GeometryType) : Parcelable {

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Location2> = object : Parcelable.Creator<Location2> {
            override fun createFromParcel(parcel: Parcel): Location2 {
                return Location2(parcel)
            }

            override fun newArray(size: Int): Array<Location2?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(parcel: Parcel) : this(parcel.readLong(), GeometryType.fromCode(parcel.readInt())) {
        if (parcel.readInt() > 0) {
            setLocation(parcel.readParcelable(GeoPoint::class.java.classLoader))
        }
    }

    open fun getDisplayName(ctx: Context): String? {
        return ""
    }

    /**
     * This is the location of this point.
     */
    private var location: GeoPoint? = null

    /**
     * Stores a new GeoPoint filled by copyFrom rather than the caller's instance. A null argument
     * leaves any earlier point in place.
     */
    fun setLocation(point: GeoPoint?) {
        if (point != null) {
            val location2 = GeoPoint(0.0, 0.0)
            location2.copyFrom(point)
            this.location = location2
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(type.code)
        parcel.writeInt(if (location == null) 0 else 1)
        location?.also {
            parcel.writeParcelable(it, 0)
        }
    }

}
