package com.miberen.mapapp

import android.content.Context

/**
 * Stand-in for the store's licensing service, which the app asks when its billing setup ended in an error. That
 * service can't be had here, so every check is refused: it never grants a licence.
 */
class LicenseChecker private constructor() {

    /** Asks the licensing service; refused here. */
    fun check(): Boolean = false

    companion object {
        private val instance = LicenseChecker()

        fun get(ctx: Context): LicenseChecker = instance

        fun checkLicense(ctx: Context): Boolean = get(ctx).check()
    }
}
