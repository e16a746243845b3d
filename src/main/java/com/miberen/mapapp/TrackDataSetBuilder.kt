/*
 * Builds TrackStats for a track. The record options passed in carry the info's locked and
 * favourite flags between two fixed true values.
 */
package com.miberen.mapapp

import geo2.Track2
import geo2.TrackInfo
import geo2.TrackStats
import geo2.GeoRecord

internal class TrackDataSetBuilder internal constructor(private val track: Track2, private val info: TrackInfo) {

    internal fun build(): TrackStats {
        val recOptions = GeoRecord.Options(true, info.isLocked(), info.isFavorite(), true)
        return TrackStats(track, recOptions)
    }
}
