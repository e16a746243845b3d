package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * A base class for overlays.
 *
 * @param modesFlags The supported modes.
 * @param readFlags The supported modes for reading data.
 * @param writeFlags The supported modes for writing data.
 */
abstract class MapOverlay(
    private val modesFlags: Int,
    private val readFlags: Int,
    private val writeFlags: Int
) {

    companion object

    /** Callback for the result of [initialize]. */
    fun interface ResultCallback {
        fun onResult(result: OverlayResult)
    }

    /**
     * Callback receiving a pair of int values.
     */
    fun interface IntPairCallback {
        fun onResult(first: Int, second: Int)
    }

    /**
     * Returns true if licensed.
     *
     * @param ctx the context
     */
    abstract fun isLicensed(ctx: Context): Boolean

    /**
     * Returns true if the feature is a pro feature.
     *
     * @param ctx the context
     */
    abstract fun isPro(ctx: Context): Boolean

    /**
     * Whether the given flags are supported; false by default.
     *
     * @param ctx the context
     * @param flags the flags
     */
    open fun isSupported(ctx: Context, flags: Int): Boolean {
        // Subclasses must override to report any support.
        return false
    }

    /**
     * Place to do your initializations. The result is passed to the callback.
     */
    abstract fun initialize(app: Application, callback: ResultCallback)

    /**
     * Check if a new mode can be started for this overlay; false by default.
     */
    open fun canStart(ctx: Context, flags: Int): Boolean {
        // Overlays that never override this cannot be started.
        return false
    }

    /**
     * Is the given flag set in the mode flags?
     */
    open fun isEnabled(ctx: Context, flags: Int): Boolean {
        return hasFlag(modesFlags, flags)
    }

    protected fun hasFlag(flags: Int, flag: Int): Boolean {
        // A flag counts only if its bits overlap; with a flag using the sign bit the result is
        // negative and reads as not set.
        return  (flags and flag) > 0
    }

    /**
     * Is the given flag set in the read or write flags?
     */
    fun matchesAnyFlag(flags: Int): Boolean {
        // True when the bits match either the read or the write flags; both need not match.
        return (hasFlag(readFlags, flags) || hasFlag(writeFlags, flags))
    }

    /**
     * Called to attach this overlay to an activity.
     *
     * @param act The activity
     * @param flags The mode flags
     */
    open fun onAttach(act: FragmentActivity, flags: Int) {}

    /**
     * Forward an activity result to this overlay.
     *
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The intent carrying the data.
     * @return true if the result was consumed.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Called on pause.
     */
    open fun onPause() {}

    /**
     * Called on resume.
     */
    open fun onResume() {

    }

    /** Optional title */
    var title: String? = null
        /**
         * Only subclasses may set the title.
         */
        protected set

    /** Told when the purchased feature flags change. */
    fun interface FlagsListener {
        fun onFlagsChanged(oldFlags: Int, newFlags: Int)
    }

    /** Current list of items */
    val items = ArrayList<FlagsListener>()

    /**
     * Carries the outcome of initialize; value is optional extra text for any status.
     */
    class OverlayResult(val state: ResultStatus, val value: String? = null) {
        enum class ResultStatus {
            OK,
            FALLBACK,
            ERROR
        }

        override fun toString(): String {
            // Gives the default object string, so the status and value are not shown.
            return super.toString()
        }
    }

    /**
     * Overlay status and tiers.
     */
    enum class OverlayTier {
        Pending,

        Free,

        Pro,

        Error
    }

}
