package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

/** A module whose label, summary and icon follow the result of its check against the app's data folder. */
interface StorageTarget : ComponentLifeCycleAware<FragmentActivity> {

    /** A name to show, with an optional technical one. */
    class NamePair(val publicName: String, val privateName: String? = null)

    /** The outcome of [checkAccess]. */
    enum class ResultStatus { Ok, Error }

    fun getLabel(ctx: Context): String

    fun getSummary(ctx: Context): String

    fun getIconRes(removable: Boolean): Int

    fun isMounted(): Boolean

    fun isRemovable(): Boolean

    fun isSupported(): Boolean

    fun checkAccess(ctx: FragmentActivity, cacheRootDir: File): ResultStatus
}
