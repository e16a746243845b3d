/*
 * Both functions pick the Compose text colour from a single dark-or-light flag, and AppTextColor
 * passes the flag straight on to AppColors.
 */
package theme

import androidx.compose.ui.graphics.Color

/** Text colours of the Compose screens for the dark and the light theme (Material high-emphasis text). */
object AppColors {

    /**
     * Only the base colour flips with the theme; the 0.87 alpha is the same for both.
     */
    fun textColor(isDark: Boolean): Color = if (isDark) Color.White.copy(alpha = 0.87f) else Color.Black.copy(alpha = 0.87f)
}

/** The name the stop dialogs give [AppColors.textColor]. */
object AppTextColor {

    fun primary(isDark: Boolean): Color = AppColors.textColor(isDark)
}
