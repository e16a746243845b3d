/*
 * Turns a tracking service state value into log text by testing it against a fixed table of
 * single-bit flags and listing the names of the bits that are set.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * Names of the tracking service state bits, for log output.
 */
object TrackingStates {

    /**
     * A linked map keeps this insertion order in the output, so names appear grouped by feature
     * rather than by bit value. Bits not in the table, such as 1, never appear in the list.
     */
    private val NAMES = linkedMapOf(
        2 to "track record waiting",
        128 to "track record active",
        256 to "track record paused",
        4 to "locate me waiting",
        4096 to "locate me active",
        16 to "goto waiting",
        512 to "goto active",
        32 to "routing waiting",
        1024 to "routing active",
        64 to "navigation waiting",
        2048 to "navigation active"
    )

    /** The set bits of [state] by name, e.g. 130 gives "130 [track record waiting, track record active]". */
    fun describe(context: Context, state: Int): String {
        val names = ArrayList<String>()
        for ((bit, name) in NAMES) {
            if (state and bit != 0) names.add(name)
        }
        // A state of 0 gives "0 []".
        return "$state $names"
    }
}
