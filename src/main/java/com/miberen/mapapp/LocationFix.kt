/*
 * Holds one location fix: a validity flag, wall-clock and elapsed-realtime timestamps, and an
 * accuracy class. The CREATOR companion lets it pass through Android Parcels.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a location fix.
 */
class LocationFix() : Parcelable {

    enum class Accuracy {
        NORMAL,
        LOW,
        INACCURATE
    }

    var accuracy: Accuracy = Accuracy.INACCURATE
    /**
     * -1 marks a timestamp that has not been set.
     */
    var time: Long = -1L
    var elapsedRealtime: Long = -1L
    var valid = false

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side alone
     * misaligns every value that follows.
     */
    constructor(parcel: Parcel) : this() {
        // writeToParcel stores the flag as byte 1 or 0; any non-zero byte reads back as true.
        valid = parcel.readByte() != 0.toByte()
        time = parcel.readLong()
        elapsedRealtime = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (valid) 1 else 0)
        parcel.writeLong(time)
        parcel.writeLong(elapsedRealtime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocationFix> {
        override fun createFromParcel(parcel: Parcel): LocationFix {
            return LocationFix(parcel)
        }

        override fun newArray(size: Int): Array<LocationFix?> {
            return arrayOfNulls(size)
        }
    }
}
