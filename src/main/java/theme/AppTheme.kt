/*
 * Picks between the stock Material 2 dark and light palettes from the system setting, with no
 * app-specific colours set, and hands the content to MaterialTheme.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

/** The app's Compose theme: the Material colours, dark or light as the system is. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on every composition, so the palette follows the system setting.
    MaterialTheme(colors = if (isSystemInDarkTheme()) darkColors() else lightColors(), content = content)
}

/** The name the Material 2 screens give [AppTheme]. */
@Composable
fun AppThemeMaterial2(content: @Composable () -> Unit) = AppTheme(content)
