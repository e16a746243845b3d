/*
 * Reads screen-size and night-mode state from a Context's resources and maps the stored app_theme
 * preference onto AppCompat's default night mode.
 */
package app.geo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.miberen.mapapp.ColorResIds

object ThemeHelper {

    fun isLargeScreen(ctx: Context): Boolean {
        return ctx.resources.getBoolean(ColorResIds.colorIdI)
    }

    fun isNightMode(ctx: Context): Boolean {
        // uiMode also holds UI type bits, so it is masked to the night bits before comparing.
        return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun applyThemePreference(prefs: SharedPreferences) {
        when (prefs.getString("app_theme", "follow_system")) {
            "day" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "night" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            else -> {
                // Any other value, including the follow_system default used when the key is
                // missing, follows the system setting.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }
}
