/*
 * Declares a storage check contract: support, mount and removable flags, an icon, label and
 * summary for display, and an access check on a path yielding an Ok, Warn or Error status, or
 * null.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

interface SystemCheck {

    enum class ResultStatus {
        Ok, Warn, Error;

        /**
         * Each constant maps to text equal to its own name.
         */
        override fun toString(): String {
            return when (this) {
                Warn -> "Warn"
                Error -> "Error"
                else -> "Ok"
            }
        }
    }

    val isSupported: Boolean

    val isMounted: Boolean

    val isRemovable: Boolean

    fun getIconRes(large: Boolean): Int

    fun getLabel(ctx: Context): String

    fun getSummary(ctx: Context): String

    fun checkAccess(activity: FragmentActivity, sdcardPath: File): ResultStatus?

    class NamePair(val `public`: String, val intern: String = `public`)
}
