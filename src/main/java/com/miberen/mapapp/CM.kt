package com.miberen.mapapp

import app.geo.Logger
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Looks up translations in the ResourceBundle com.miberen.mapapp.CM.
 */
object CM {

    /**
     * Stays null if the bundle failed to load. translate then returns every key unchanged.
     */
    private var bundle: ResourceBundle? = null

    init {
        try {
            bundle = ResourceBundle.getBundle("com.miberen.mapapp.CM")
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Use the key to get a value. If this fails, the key itself will be used as translation.
     * A null key gives an empty string.
     */
    fun translate(key: String?): String {
        if (key == null) return ""

        return try {
            // A key missing from the bundle also falls back to the key itself.
            bundle?.getString(key) ?: key
        } catch (mre: MissingResourceException) {
            key
        }
    }
}
