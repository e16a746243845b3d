package app.kml

import android.os.Parcel
import android.os.Parcelable
import app.geo.Logger
import geo2.NamedLocation
import java.util.Date

/**
 * Use this activity collector to scan or test for the content of a KML file
 * and make the results easily available.
 */
class TrackStats() : ActivityCollector(), Parcelable {

    private var containerElement: String? = null

    private var waypointName: String? = null
    private var hasWaypoints: Boolean = false

    private var placemarkName: String? = null

    private var folderCount: Int = 0

    private var waypointCount: Int = 0

    private var hasStyleGroup: Boolean = false
    private var hasLine = false
    private var hasPolygon = false
    private var hasPoint = false

    constructor(parcel: Parcel) : this() {
        containerElement = parcel.readString()
        waypointName = parcel.readString()
        placemarkName = parcel.readString()
        // Fields must be read in exactly the order writeToParcel writes them, or values shift into
        // the wrong fields.
        waypointTotal = parcel.readInt()
        // Booleans travel as ints, with 1 for true and 0 for false.
        hasWaypoints = parcel.readInt() > 0
        folderCount = parcel.readInt()
        lineTotal = parcel.readInt()
        waypointCount = parcel.readInt()
        hasStyleGroup = parcel.readInt() > 0
        hasLine = parcel.readInt() > 0
        hasPolygon = parcel.readInt() > 0
        hasPoint = parcel.readInt() > 0
    }

    /**
     * Returns the last reported container element.
     */
    fun getContainerElement(): String? {
        return containerElement
    }

    override fun onContainerElement(element: String?) {
        Logger.logMessage("containerElementParsed:$element")

        containerElement = element
    }

    /**
     * Returns true, if the last waypoint read has an altitude.
     */
    fun hasNamedWaypoints(): Boolean {
        return hasWaypoints
    }

    /**
     * Returns the name of the last waypoint.
     */
    fun getWaypointName(): String? {
        return waypointName
    }

    /**
     * Returns the name of the last placemark.
     */
    fun getPlacemarkName(): String? {
        return placemarkName
    }

    fun hasStyleGroup(): Boolean {
        return hasStyleGroup
    }

    fun hasLine(): Boolean {
        return hasLine
    }

    fun hasPolygon(): Boolean {
        return hasPolygon
    }

    fun hasPoint(): Boolean {
        return hasPoint
    }

    /**
     * Number of placemarks read.
     */
    fun getFolderCount(): Int{
        return folderCount
    }
    /**
     * Callback when reading `Placemark` elements.
     */
    override fun onPlacemark(name: String?, description: String?, styleUrlRef: String?, hasStyleGroup: Boolean, hasLine: Boolean, hasPolygon: Boolean, hasPoint: Boolean) {
        // folderCount counts placemarks, not folders; the getters are named the other way round.
        this.folderCount++
        this.placemarkName = name
        // The flags reflect only the most recent placemark, not all placemarks read.
        this.hasStyleGroup = hasStyleGroup
        this.hasLine = hasLine
        this.hasPolygon = hasPolygon
        this.hasPoint = hasPoint
    }

    /**
     * Number of folders read.
     */
    fun getWaypointCount(): Int{
        return waypointCount
    }

    override fun onLineString(
        latitude: Double,
        longitude: Double,
        hasAltitude: Boolean,
        altitude: Double,
        time: Date?,
        hasSpeed: Boolean,
        speed: Double,
        hasAccuracy: Boolean,
        accuracy: Double
    ) {
        this.lineTotal++
    }

    override fun onFolder(name: String?) {
        // waypointCount counts folders, not waypoints; waypointTotal holds the waypoint count.
        this.waypointCount++
    }

    override fun onWaypoint(waypoint: NamedLocation) {
        waypointTotal++
        this.waypointName = waypoint.label

        // The flag ends up true only if the last waypoint read has an altitude; one without
        // altitude clears it again.
        if (!hasWaypoints && waypoint.isAltitudeSet) hasWaypoints = true
        if (!waypoint.isAltitudeSet)  hasWaypoints = false
    }

    /**
     *
     * @return Returns true, if this KML file has importable items.
     */
    fun hasItems(): Boolean {
        // Folders alone do not count as importable items here, although getKind counts them as
        // other items.
        return folderCount > 0 || lineTotal > 0 || waypointTotal > 0
    }

    /**
     * Returns a suggested value type.
     *
     * @return 0 if nothing was found, 1 if only placemarks, lines or folders were found,
     * 2 if only waypoints were found, 3 if both were found.
     */
    fun getKind(): Int {
        val hasWaypointItems = waypointTotal > 0
        // waypointCount is included here, so a file with only folders yields kind 1.
        val hasOtherItems = folderCount > 0 || lineTotal > 0 || waypointCount > 0

        return when {
            // Example: two waypoints and one line give 3; two waypoints alone give 2.
            hasWaypointItems && hasOtherItems -> 3
            hasOtherItems -> 1
            hasWaypointItems -> 2
            else -> 0
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(containerElement)

        dest.writeString(waypointName)

        dest.writeString(placemarkName)

        // Order here must match the Parcel constructor field by field.
        dest.writeInt(waypointTotal)
        dest.writeInt(if (hasWaypoints) 1 else 0)

        dest.writeInt(folderCount)

        dest.writeInt(lineTotal)
        dest.writeInt(waypointCount)

        dest.writeInt(if (hasStyleGroup) 1 else 0)
        dest.writeInt(if (hasLine) 1 else 0)
        dest.writeInt(if (hasPolygon) 1 else 0)
        dest.writeInt(if (hasPoint) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackStats> = object : Parcelable.Creator<TrackStats> {
            override fun createFromParcel(source: Parcel): TrackStats = TrackStats(source)

            // This returns null instead of an array, so arrays of TrackStats cannot be created
            // from a Parcel.
            override fun newArray(size: Int): Array<TrackStats>? {
                return null
            }
        }
    }
}
