/*
 * Maps map modes to fixed key strings, falling back to a caller-given default when a mode has no
 * key.
 */
package com.miberen.mapapp

/**
 * Map modes and the respective keys.
 */
class MapModeKeys {
    enum class Mode {
        Undefined, Track, Goto, Route, LocateMe
    }

    fun keyForModeOrDefault(mode: Mode, defKey: String): String {
        val modeKey = keyForMode(mode)
        return modeKey ?: defKey
    }

    /**
     * Undefined falls to the else branch and yields null, so keyForModeOrDefault returns defKey
     * for it.
     */
    fun keyForMode(mode: Mode): String? {
        return when (mode) {
            Mode.Goto -> "cb.df.goto"
            Mode.Route -> "cb.df.route"
            Mode.Track -> "cb.df.record"
            Mode.LocateMe -> "cb.df.locate_me"
            else -> null
        }

    }

    companion object
}
