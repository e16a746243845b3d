/*
 * Reports whether battery optimization applies to the app and opens the system screen where the
 * user can exempt it. The checks return false below API 23 (M). requestIgnoreBatteryOptimization
 * reads the same boolean resource as isBatteryOptimizationRelevant to choose between the per-app
 * request dialog and the general optimization settings list. It logs any launch failure instead of
 * throwing.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.miberen.mapapp.ColorResIds

object BatteryOptimizationHelper {

    /**
     * @return `true` if the battery optimization settings screen is available.
     */
    private fun isOptimizationSettingAvailable(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = context.packageManager
            // Falls back to false when no package manager is available; the screen counts as
            // available only if some activity resolves the intent.
            pm?.let {
                pm.resolveActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 0) != null
            } ?: false
        } else {
            false
        }
    }

    /**
     * @return `true` if the app CAN request the user to whitelist it for any battery optimizations.
     */
    fun isBatteryOptimizationRelevant(ctx: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ctx.resources.getBoolean(ColorResIds.requestIgnoreBatteryOptimizations)
        } else {
            false
        }
    }

    fun isBatteryOptimized(ctx: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Inverted: the power manager reports whether the app is exempt, so true here means
            // the app is still subject to optimization.
            return !pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } else {
            false
        }
    }

    /**
     * Call this to let the user explicitly agree being whitelisted.
     */
    fun requestIgnoreBatteryOptimization(activity: Activity) {

        val appCtx = activity.applicationContext

        if (activity.resources.getBoolean(ColorResIds.requestIgnoreBatteryOptimizations)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:${appCtx.packageName}")
                activity.startActivity(intent)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        } else {
            // Without the resource flag, the general list opens only if an activity resolves for
            // it; otherwise nothing is shown.
            if (isOptimizationSettingAvailable(appCtx)) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }
    }
}
