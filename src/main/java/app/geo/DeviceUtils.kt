package app.geo

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button

object DeviceUtils {
    private fun WindowManager.computeWindowSize() =
        Point().also { screen ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The navigation bar insets are merged with the cutout safe insets by taking the
                // larger value per side, so a side covered by both is subtracted once.
                val windowInsets = currentWindowMetrics.windowInsets
                var insets: Insets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
                windowInsets.displayCutout?.run {
                    insets = Insets.max(insets, Insets.of(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom))
                }
                val insetsWidth = insets.right + insets.left
                val insetsHeight = insets.top + insets.bottom
                // For example, bounds 1080x2400 with 0 left/right and 63 top plus 126 bottom
                // insets yield 1080x2211.
                screen.set(
                    currentWindowMetrics.bounds.width() - insetsWidth,
                    currentWindowMetrics.bounds.height() - insetsHeight
                )
            } else {
                // Below API 30 the display size is used as is, so insets are not subtracted there.
                defaultDisplay.getSize(screen)
            }
        }

    /**
     * Adds [PendingIntent.FLAG_IMMUTABLE] to the given pending intent [flags] on SDK >= Marshmallow.
     *
     * @return The combined flags.
     */
    fun withImmutableFlag(flags: Int): Int {
        // FLAG_IMMUTABLE only exists from API 23; on older versions the flags are returned
        // unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        }
    }

    /**
     * Get the window size available to the app, without navigation bar and display cutout insets on API 30+.
     */
    fun getScreenSize(ctx: Context) =
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).computeWindowSize()

    /**
     * Get access to the device's [Vibrator].
     */
    fun getVibrator(ctx: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the vibrator is obtained through VibratorManager; the direct
            // VIBRATOR_SERVICE is deprecated there.
            val vibratorManager = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator

        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    /**
     * A null, finishing or destroyed activity is treated as unusable, so callers can guard UI work
     * after async results.
     */
    fun isActivityUsable(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !isActivityDestroyed(activity)
    }

    /**
     * Returns `true` on Android 7.0 (API 24) or lower.
     */
    fun isApi24OrLower(): Boolean {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
    }

    fun isActivityDestroyed(activity: Activity): Boolean {
        return activity.isDestroyed
    }

    /**
     * Use [Context.registerReceiver] with the given arguments for APIs < 33 or use with flags
     * [Context.RECEIVER_EXPORTED] if param [exported] is set to `true` or else [Context.RECEIVER_NOT_EXPORTED].
     *
     * @param ctx The context
     * @param receiver The broadcast receiver
     * @param intentFilter The intent filter to use
     * @param exported if set to `true`, [Context.RECEIVER_EXPORTED] shall be used.
     */
    fun registerReceiverCompat(ctx: Context, receiver: BroadcastReceiver?, intentFilter: IntentFilter, exported: Boolean = false) {
        // From API 33 the exported flag is passed explicitly; without it, registering a receiver
        // for non-system broadcasts throws on that level. Older versions ignore the exported
        // parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, intentFilter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(receiver, intentFilter)
        }
    }

    /**
     * Enables/disables button click events on a [Button] instance and adds visual cues like changing
     * the alpha and applying a color filter on the background to make it look different, indicating
     * the current state.
     */
    fun setButtonEnabled(button: Button, enabled: Boolean) {
        // The background drawable is mutated in place, so a drawable shared with other views
        // changes for them too.
        val bg: Drawable = button.background
        var alpha = 0.3f
        if (!enabled) {
            // Disabled buttons get a grey multiply filter and 0.3 alpha; enabling clears the
            // filter and restores full alpha.
            bg.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        } else {
           bg.colorFilter = null
            alpha = 1f
        }
        button.alpha = alpha
        button.isEnabled = enabled
    }

    /**
     * Vibrate for the given duration in millis but use the compatibility method for versions < 8.
     *
     * @param vibrator The vibrator to use.
     * @param duration The vibration duration in millis.
     */
    fun vibrateCompat(vibrator: Vibrator, duration: Long = 50L) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the device's default amplitude; the default duration is 50 ms.
            val vibrationEffect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator.vibrate(vibrationEffect)
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(duration)
        }
    }

}
