package app.geo

import android.content.res.AssetManager
import java.util.Locale

/**
 * Helper to deal with localized assets.
 */
object LocalizedAssets {

    /**
     * Checks if an asset exists by trying to open it.
     */
    fun assetExists(aMan: AssetManager, assetName: String): Boolean {
        // Opening is the existence test; any failure, not only a missing file, yields false.
        return try {
            aMan.open(assetName).close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Derive localized file name using the current default language code.
     *
     * @param baseName The base file name.
     * @param suffix Appended unless blank.
     */
    fun localizedFileName(baseName: String, suffix: String): String {
        val lc = Locale.getDefault().language
        // The suffix is appended directly with no separator, for example "help" and ".html" give
        // "help_en.html".
        val sb = StringBuilder("${baseName}_$lc")
        if (!suffix.isBlank()) sb.append(suffix)
        return sb.toString()
    }
}
