package app.geo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import res.DimenRes
import kotlin.math.min

/**
 * Utils related to the screen.
 */
object ScreenUtils {

    /**
     * Zero means not yet computed; both caches are filled once and never invalidated, so a later
     * rotation or resize keeps the first value.
     */
    private var cachedMinScreenSize = 0
    private var cachedScreenScale = 0f

    /**
     * Helper function to lock the orientation based on the current orientation.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun lockOrientationToCurrent(activity: Activity) {
        var currentOrientation = activity.requestedOrientation
        // Only these requested values are resolved from the current configuration; any other
        // requested orientation is written back unchanged.
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> currentOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                // Portrait and square set the orientation and return early, skipping the final
                // assignment.
                Configuration.ORIENTATION_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    return
                }

                Configuration.ORIENTATION_SQUARE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    return
                }

                else -> return
            }
        }
        activity.requestedOrientation = currentOrientation
    }

    private fun unlockOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Just a wrapper on the Android [Configuration.screenLayout] to map the
     * Layout-Screen Size Constant to plain numbers:
     *
     * * SMALL = 1
     * * NORMAL = 2
     * * LARGE = 3
     * * XLARGE = 4
     * * otherwise -1
     *
     * @param ctx Context
     * @return See description.
     */
    fun getScreenLayoutSize(ctx: Context): Int {
        // The mask keeps only the size bits of screenLayout, so other layout flags do not affect
        // the mapping.
        return when (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> 1
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> 2
            Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
            else -> -1
        }
    }

    /**
     * Returns the minimum screen size (i.e. width or height smaller)
     *
     * @param ctx Context
     * @return See description.
     */
    fun getMinScreenSize(ctx: Context): Int {
        // A computed size of zero is not remembered, so the lookup repeats on each call.
        if (cachedMinScreenSize == 0) {
            val sdk = Build.VERSION.SDK_INT
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            var minScreenSize: Int? = null
            // Below API level R the default display size is read; from R on the current window
            // bounds are used.
            if (sdk < Build.VERSION_CODES.R) {
                val display = wm.defaultDisplay
                val screenSize = Point()
                display.getSize(screenSize)
                minScreenSize = min(screenSize.x, screenSize.y)
            } else {
                val windowMetrics = wm.currentWindowMetrics
                val bounds = windowMetrics.bounds
                minScreenSize = min(bounds.width(), bounds.height())
            }
            cachedMinScreenSize = minScreenSize
        }
        return cachedMinScreenSize
    }

    /**
     * Returns the minimum screen size divided by a reference dimension, cached after the first call.
     *
     * @param ctx Context
     * @return See description.
     */
    fun getScreenScale(ctx: Context): Float {
        // The cached min screen size feeds this value, so both stay fixed after the first call.
        if (ScreenUtils.cachedScreenScale == 0f) {
            val scale = ctx.resources.getDimension(DimenRes.referenceScreenSize)
            // For example a min size of 1080 pixels over a reference dimension of 360 pixels gives
            // a scale of 3.
            ScreenUtils.cachedScreenScale = ScreenUtils.getMinScreenSize(ctx) / scale
        }
        return ScreenUtils.cachedScreenScale
    }

    fun hideKeyboard(ctx: Context, v: View?) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A null view leaves the keyboard as it is.
        v?.let {
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Locks the activity's orientation to the current one if [lock] is set, otherwise unlocks it.
     */
    @SuppressLint("SwitchIntDef")
    fun setOrientationLocked(activity: Activity?, lock: Boolean) {
        // A null activity is ignored.
        if (activity == null) return
        if (lock) {
            lockOrientationToCurrent(activity)
        } else {
            unlockOrientation(activity)
        }
    }
}
