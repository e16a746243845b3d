/*
 * Describes one file transfer from a url to a destination Uri as a Parcelable, so it can pass
 * through intents and arguments. The five constructor values form its identity: equals and
 * hashCode use only these. Status fields such as time, the notified, cancelled and finished flags,
 * and the pending intent travel through parcels but do not affect equality. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.miberen.mapapp.download

import android.app.PendingIntent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.geo.readBooleanCompat
import app.geo.writeBooleanCompat

/**
 * A <code>Parcelable</code> class holding the information needed to download a file to a destination [Uri].
 *
 * @param url The url of the file to download.
 * @param destUri The destination that the file is to be saved to.
 * @param title The title of the download.
 * @param contentTypeId An id declaring the content type.
 * @param type Whether the file is downloaded or copied.
 */
class DownloadRequest(
    val url: String,
    val destUri: Uri,
    val title: String,
    val contentTypeId: String,
    private val type: DownloadType = DownloadType.Download
) : Parcelable {

    /**
     * code is the stable integer written to parcels.
     */
    enum class DownloadType(val code: Int) {
        Download(0), Copy(1);

        companion object {
            /**
             * Only 1 maps to Copy. Every other value, including unknown ones, falls back to
             * Download.
             */
            fun fromCode(i: Int): DownloadType = if (i == 1) Copy else Download
        }
    }

    private var id: Long = -1

    /**
     * -1 unless a parcel supplies a value, because the setter is private.
     */
    var time: Long = -1
        private set

    var notified: Boolean = false
    var isCancelled: Boolean = false
    var isFinished: Boolean = false

    /**
     * Can only be filled from a parcel, since its setter is private.
     */
    var pendingIntent: PendingIntent? = null
        private set

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The !! calls throw if a
     * string or the Uri comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        DownloadType.fromCode(parcel.readInt())
    ) {
        time = parcel.readLong()
        notified = parcel.readBooleanCompat()
        isCancelled = parcel.readBooleanCompat()
        isFinished = parcel.readBooleanCompat()
        pendingIntent = parcel.readParcelable(PendingIntent::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares the same five fields as hashCode, which keeps the two consistent for hash
     * collections.
     */
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is DownloadRequest -> return false
            else -> return (url == other.url)
                && (destUri == other.destUri)
                && (title == other.title)
                && (contentTypeId == other.contentTypeId)
                && (type == other.type)
        }
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + destUri.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + contentTypeId.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "ARequest(url=$url, destUri=$destUri, title=$title, contentTypeID=$contentTypeId, type=$type)"
    }

    /**
     * url and the other constructor values come first, then the status fields. Changing this order
     * requires the same change in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeParcelable(destUri, 0)
        dest.writeString(title)
        dest.writeString(contentTypeId)
        // The enum is stored as its code, and DownloadType.fromCode turns it back on read.
        dest.writeInt(type.code)
        dest.writeLong(time)
        dest.writeBooleanCompat(notified)
        dest.writeBooleanCompat(isCancelled)
        dest.writeBooleanCompat(isFinished)
        dest.writeParcelable(pendingIntent, 0)
    }

    /**
     * Android looks up Parcelable factories through a static field named CREATOR, which this named
     * companion provides.
     */
    companion object CREATOR : Parcelable.Creator<DownloadRequest> {
        override fun createFromParcel(parcel: Parcel): DownloadRequest {
            return DownloadRequest(parcel)
        }

        override fun newArray(size: Int): Array<DownloadRequest?> {
            return arrayOfNulls(size)
        }
    }
}
