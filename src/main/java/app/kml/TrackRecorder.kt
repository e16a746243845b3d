/*
 * Builds tracks and waypoints in memory from callbacks. addPoint and startSegment fill the current
 * Track2, and startTrack attaches a TrackInfo to that track, appends it to the list and begins a
 * new one. So a track's points arrive before its startTrack call, and points added after the last
 * startTrack stay outside the returned list.
 */
package app.kml

import app.geo.DistanceCalculator
import app.geo.Logger
import app.geo.Measurement
import app.geo.TrackUtils
import app.geo.UnitFormatter
import geo2.NamedLocation
import geo2.Track2
import geo2.TrackInfo
import geo2.TrackPoint
import java.util.Date

/**
 * Collects the parsed tracks and waypoints in memory; persisting them is up to the caller.
 * [getTracks] is synchronized and removes empty segments on its first call.
 */
class TrackRecorder(private val computeSpeed: Boolean = false) : ActivityCollector() {

    /**
     * Null means the next addPoint opens a new segment. startTrack resets it, so every track
     * starts with a fresh segment.
     */
    private var currentSegment: Track2.TrackSegment? = null
    private var segmentCount = 0
    /**
     * Updated only when computeSpeed is on and the point has a time, so untimed points do not
     * break the chain of speed computations.
     */
    private var lastPoint: TrackPoint? = null

    private var name: String? = null

    private var finalized = false

    /**
     * Lazy, so a DistanceCalculator is created only when a speed is first computed.
     */
    private val distanceCalculatorLazy = lazy { DistanceCalculator() }
    private val distanceCalculator: DistanceCalculator by distanceCalculatorLazy

    private val tracks = ArrayList<Track2>()
    private var currentTrack: Track2? = Track2()
    private val waypoints = ArrayList<NamedLocation>()

    private val formatter = Measurement()

    override fun setName(name: String?) {
        this.name = name
    }

    override fun startTrack(
        name: String?, color: String?, description: String?, visible: Boolean, selected: Boolean,
        locked: Boolean, favorite: Boolean
    ) {
        val trackInfo = TrackInfo(name ?: "", description, color).apply {
            this.setVisible(visible)
            this.setSelected3(selected)
            this.setLocked(locked)
            this.setFavorite(favorite)
            this.setArchived(computeSpeed && visible)
        }

        // a visible track with a single segment whose first and last points are timed gets a duration
        val track = currentTrack
        if (visible && track != null && track.getSegmentCount() == 1) {
            val pointList = track.segments[0].points
            if (pointList != null && pointList.size > 1) {
                val first = pointList.first()
                val last = pointList.last()

                if (last.isTimeSet && first.isTimeSet) {
                    trackInfo.setDuration(TrackUtils.getDurationMillis(pointList))
                }
            }
        }
        currentTrack?.setInfo(trackInfo)

        // currentTrack always holds a Track2 here, since it starts as one and is replaced by a new
        // one right below.
        tracks.add(currentTrack!!)

        currentTrack = Track2()
        currentSegment = null
    }

    override fun addPoint(
        lat: Double, lon: Double, hasAltitude: Boolean, alt: Double, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) {
        val point = TrackPoint(lat, lon).apply {
            if (hasAltitude) altitude = alt.toFloat()
        }

        if (currentSegment == null) {
            currentSegment = Track2.TrackSegment().also {
                currentTrack?.addSegment(it)
                segmentCount++
            }
        }

        time?.also {
            point.time = time.time

            if (computeSpeed) {
                val last = lastPoint
                if (last != null && last.isTimeSet && time.time != last.time) {
                    // The time difference is in seconds; points with equal timestamps get no
                    // computed speed.
                    val td = (time.time - last.time) / 1000.0
                    // For example, last at 10000 ms and this point at 15000 ms, 20 m apart, gives
                    // td = 5 s and a speed of 4 m/s.
                    val speedMPerSecond = distanceCalculator.distanceMeters(last, point) / td

                    Logger.logDebug("Speed: ${UnitFormatter.formatSpeed(speedMPerSecond, formatter)}")

                    point.speed = speedMPerSecond.toFloat()
                }
                lastPoint = point
            }
        }

        // A speed reported with the point overrides the computed one, since it is assigned
        // afterward.
        if (hasSpeed) point.speed = speed.toFloat()
        if (hasAccuracy) point.accuracy = accuracy.toFloat()

        currentSegment?.also { seg ->
            seg.addPoint(point)
        }

        setPointCount(pointCount() + 1)
    }

    override fun startSegment(segmentName: String?) {
        // The name goes to the segment that is current before this call, the one being closed, not
        // the one opened below.
        segmentName?.also { currentSegment?.setName(segmentName) }
        currentSegment = Track2.TrackSegment().also {
            currentTrack?.addSegment(it)
            segmentCount++
        }
    }

    override fun addWaypoint(waypoint: NamedLocation) {
        waypoint.sourceType = 12
        waypoints.add(waypoint)
    }

    fun getTrackCount(): Int {
        // A single track with no segments counts as zero tracks.
        return if (tracks.size == 1 && !tracks[0].hasSegments()) 0 else tracks.size
    }

    @Synchronized
    fun getTracks(): List<Track2> {
        // Empty segments are removed once. While the list is empty the flag stays false, so a
        // later call still cleans up. The live list is returned, so later startTrack calls add to
        // it.
        if (tracks.isNotEmpty() && !finalized) {
            tracks.forEach { it.removeEmptySegments() }
            finalized = true
        }
        return tracks
    }

    fun getWaypoints(): ArrayList<NamedLocation> = waypoints

}
