/*
 * Every public entry point leads to one of five open hooks (onContainerElement, onPlacemark,
 * onLineString, onFolder, onWaypoint) that do nothing here, so a subclass overrides only the hooks
 * it needs. Track calls become onPlacemark, point calls raise the point counter before
 * onLineString, and segment and lap calls become onFolder. This class never changes waypointTotal
 * or lineTotal itself; only callers or subclasses do.
 */
package app.kml

import geo2.NamedLocation
import java.util.Date

/**
 * Receives what a file reader parses (document name, tracks with their points and segments,
 * waypoints, referenced images); the readers call it in their own words, all of which lead to
 * the overridable calls below, so a subclass keeps ([TrackRecorder]) or counts ([TrackStats]) them.
 */
open class ActivityCollector {

    /** Number of waypoints seen. */
    var waypointTotal = 0

    /** Number of line points seen. */
    var lineTotal = 0

    /**
     * This is changed only through setPointCount. Each addPoint adds one, so after three points
     * pointCount() returns 3 unless setPointCount reset it in between.
     */
    private var points = 0

    /** Image paths named in the parsed descriptions (KMZ assets). */
    val imagePaths = ArrayList<String>()

    /**
     * setDocumentName and setCollectionName forward here, so overriding setName covers all three.
     */
    open fun setName(name: String?) {
        onContainerElement(name)
    }

    fun setDocumentName(name: String?) = setName(name)

    fun setCollectionName(name: String?) = setName(name)

    /** Ends the current track: the points added since the last call belong to it. */
    open fun startTrack(
        name: String?, color: String?, description: String?, visible: Boolean, selected: Boolean,
        locked: Boolean, favorite: Boolean
    ) {
        // The track colour goes into the styleUrlRef slot, and the flags report a line only. The
        // visible, selected, locked and favorite values are not passed on.
        onPlacemark(name, description, color, false, true, false, false)
    }

    fun addTrack(
        name: String?, color: String?, description: String?, visible: Boolean, selected: Boolean,
        locked: Boolean, favorite: Boolean
    ) = startTrack(name, color, description, visible, selected, locked, favorite)

    fun addActivity(
        name: String?, color: String?, description: String?, visible: Boolean, selected: Boolean,
        locked: Boolean, favorite: Boolean
    ) = startTrack(name, color, description, visible, selected, locked, favorite)

    open fun addPoint(
        lat: Double, lon: Double, hasAltitude: Boolean, alt: Double, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) {
        // The count rises before the hook runs, so an onLineString override already sees this
        // point included in pointCount().
        setPointCount(pointCount() + 1)
        onLineString(lat, lon, hasAltitude, alt, time, hasSpeed, speed, hasAccuracy, accuracy)
    }

    /**
     * Float altitude and speed are widened to Double, while accuracy is Double in every overload.
     */
    fun addPoint(
        lat: Double, lon: Double, hasAltitude: Boolean, alt: Float, time: Date?,
        hasSpeed: Boolean, speed: Float, hasAccuracy: Boolean, accuracy: Double
    ) = addPoint(lat, lon, hasAltitude, alt.toDouble(), time, hasSpeed, speed.toDouble(), hasAccuracy, accuracy)

    fun addTrackPoint(
        lat: Double, lon: Double, hasAltitude: Boolean, alt: Float, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) = addPoint(lat, lon, hasAltitude, alt.toDouble(), time, hasSpeed, speed, hasAccuracy, accuracy)

    fun addTrackpoint(
        lat: Double, lon: Double, hasAltitude: Boolean, alt: Double, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) = addPoint(lat, lon, hasAltitude, alt, time, hasSpeed, speed, hasAccuracy, accuracy)

    /** Starts a new segment in the current track ([TrackStats] counts it in onFolder). */
    open fun startSegment(segmentName: String? = null) = onFolder(segmentName)

    /** The end of a TCX lap starts a new segment. */
    fun endLap() = startSegment(null)

    open fun addWaypoint(waypoint: NamedLocation) {
        onWaypoint(waypoint)
    }

    fun pointCount(): Int = points

    fun setPointCount(count: Int) {
        points = count
    }

    /**
     * count, placeCount and assetNames are read-only aliases. placeCount reports waypointTotal,
     * which only a caller or subclass sets.
     */
    fun count(): Int = pointCount()

    fun placeCount(): Int = waypointTotal

    /**
     * Returns the same list object as imagePaths, so anything the caller adds to it shows up
     * there.
     */
    fun assetNames(): List<String> = imagePaths

    open fun onContainerElement(element: String?) {}

    open fun onPlacemark(
        name: String?, description: String?, styleUrlRef: String?, hasStyleGroup: Boolean,
        hasLine: Boolean, hasPolygon: Boolean, hasPoint: Boolean
    ) {}

    open fun onLineString(
        latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) {}

    open fun onFolder(name: String?) {}

    open fun onWaypoint(waypoint: NamedLocation) {}
}
