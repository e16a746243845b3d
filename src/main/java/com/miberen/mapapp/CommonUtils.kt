/*
 * Turns raw keys and provider names into display text, changing only underscores and the first
 * letter; both helpers are static for Java callers.
 */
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

    /**
     * A location provider's name as shown beside a value: "gps" gives "GPS", other names start upper case
     * (e.g. "network" gives "Network"); null gives an empty string.
     */
    @JvmStatic
    fun getProviderName(provider: String?): String = when (provider) {
        // Null is matched first, so the else branch always has a non-null name; an empty name
        // stays empty.
        null -> ""
        "gps" -> "GPS"
        else -> provider.replaceFirstChar { it.titlecase() }
    }
}
