package app.geo

import android.os.Build
import android.os.Parcel

/**
 * Compatibility function for reading a boolean from a parcel, stored as int below API 29.
 */
fun Parcel.readBooleanCompat(): Boolean {
    // Reader and writer must take the same branch; a parcel written as int and read with
    // readBoolean would misalign on the same API level otherwise.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        readBoolean()
    } else {
        // Any positive int counts as true, matching the 1/0 written below.
        readInt() > 0
    }
}

/**
 * Compatibility function for writing a boolean to a parcel, stored as int below API 29.
 */
fun Parcel.writeBooleanCompat(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        writeBoolean(value)
    } else {
        writeInt(if (value) 1 else 0)
    }
}
