/*
 * Base for a background job exposed as a StorageTarget. checkAccess runs the subclass's
 * doInBackground, and the running, succeeded and failure state it leaves behind drives getLabel
 * and getSummary. isSupported reports whether a run is in progress, and isRemovable reports
 * whether the last completed run returned something other than Error. Because running starts as
 * true, the labels show the progress text until the first checkAccess finishes.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File
import res.CommonStrings
import res.IntIds
import app.geo.getMessageOr
import app.geo.Logger.logException

abstract class BaseTask(
    ctx: Context,
    val label: StorageTarget.NamePair,
    private val progressLabel: String = ctx.getString(CommonStrings.b0)
) : StorageTarget {

    private var running = true

    open fun setSucceeded(done: Boolean) {
        succeeded = done
    }

    private var succeeded = false
    private var cancelled = false

    private var elapsedMillis = 0L

    /**
     * Set only when doInBackground throws, to the exception message or a fallback string. Nothing
     * in this class clears it, so once set it takes precedence in getSummary over the success or
     * failure text.
     */
    var failure: StorageTarget.NamePair? = null

    open fun setRunning(running: Boolean) {
        this.running = running
    }

    abstract fun doInBackground(fa: FragmentActivity, cacheRootDir: File): StorageTarget.ResultStatus

    /**
     * Hook for subclasses; does nothing by default.
     */
    open fun onFinished(ctx: FragmentActivity, cacheRootDir: File) {
    }

    /**
     * Three cases: while running the label is "name : progress", after a successful run it is the
     * bare name, and otherwise it is the name plus the z string and "!".
     */
    override fun getLabel(ctx: Context): String {
        return if (isSupported()) {
            "${label.publicName} : $progressLabel"
        } else {
            if (isRemovable()) {
                label.publicName
            } else {
                "${label.publicName} : ${ctx.getString(CommonStrings.z)}!"
            }
        }
    }

    override fun isMounted(): Boolean {
        return cancelled
    }

    override fun isRemovable(): Boolean {
        return succeeded
    }

    /**
     * Runs on the caller's thread. The finally block clears running on both the normal and the
     * exception path, so the labels always leave the progress state.
     */
    override fun checkAccess(ctx: FragmentActivity, cacheRootDir: File): StorageTarget.ResultStatus {
        setRunning(true)
        var result: StorageTarget.ResultStatus = StorageTarget.ResultStatus.Error

        try {
            val start = System.currentTimeMillis()
            result = doInBackground(ctx, cacheRootDir)
            // Any status other than Error counts as success. If doInBackground throws, this line
            // is skipped and succeeded keeps its previous value.
            setSucceeded(result != StorageTarget.ResultStatus.Error)
            elapsedMillis = System.currentTimeMillis() - start
        } catch (e: Exception) {
            logException(e)
            val whichMsg = e.getMessageOr(ctx.getString(CommonStrings.x))
            failure = StorageTarget.NamePair(whichMsg)
            result = StorageTarget.ResultStatus.Error
        } finally {
            setRunning(false)
        }
        return result
    }

    override fun isSupported(): Boolean {
        return running
    }

    override fun getIconRes(removable: Boolean): Int {
        return if (removable) IntIds.t else IntIds.e
    }

    override fun getSummary(ctx: Context): String {
        return if (isSupported()) progressLabel else {
            failure?.publicName ?: ctx.getString(
                if (isRemovable()) CommonStrings.y0 else CommonStrings.z
            )
        }
    }
}
