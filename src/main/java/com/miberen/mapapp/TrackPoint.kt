package com.miberen.mapapp

import android.location.Location
import geo2.ListItem

/**
 * Data for a single point of a track.
 */
class TrackPoint(
    itemId: Long,
    name: String,
    val time: Long,
    val source: String?,
    enabled: Boolean
) : ListItem(itemId, name, enabled) {
    /**
     * Null until a location is assigned; the constructor never sets it.
     */
    var location: Location? = null

    /** Whether this record stands for a single waypoint rather than a shape or a folder of shapes. */
    var isWaypoint: Boolean = false
}
