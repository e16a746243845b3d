package com.miberen.mapapp

/**
 * Small text helpers shared by several screens.
 */
object CommonUtils {

    /**
     * An OpenStreetMap key or value as a label: underscores become spaces and the first letter is upper case,
     * e.g. "fast_food" gives "Fast food".
     */
    @JvmStatic
    fun formatLabel(key: String): String = key.replace('_', ' ').replaceFirstChar { it.titlecase() }
}
