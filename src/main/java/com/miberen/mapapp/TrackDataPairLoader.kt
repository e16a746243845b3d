/*
 * Reads a track's info and its track data for the fragment's current segmentIndex from the
 * database. Both are returned as an untyped Pair, info first and track second, so callers must
 * cast each element.
 */
package com.miberen.mapapp

import app.bulkdownload.TrackDatabase

internal class TrackDataPairLoader internal constructor(private val database: TrackDatabase,
                                                        private val trackId: Long,
                                                        private val trackWalkFragment: TrackWalkFragment) {
    internal fun load(): Pair<*, *> {
        val info = database.getTrackInfo(trackId)
        val track = database.getTrack(trackId, trackWalkFragment.segmentIndex)

        return Pair(info, track)
    }
}
