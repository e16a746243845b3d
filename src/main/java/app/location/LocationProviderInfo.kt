package app.location

import android.content.Context

/**
 * Holds details about a location provider.
 */
abstract class LocationProviderInfo {

    /**
     * -1 is the sentinel for "no resource", the same value used by getIconResId and checked by the
     * settings screen.
     */
    private val undefinedResId = -1

    /**
     * The ID of the preferences respource of the provider.
     */
    abstract fun getPreferencesResId(): Int

    /**
     * Optionally, the location provider may supply a summary for the used settings.
     * If null is returned (default), the summary will be derived from the preferences
     * resource as with all the other preferences,
     *
     * @return The summary for the preferences or null.
     */
    open fun getSummary(ctx: Context): String? {
        // If this returns null, the settings screen keeps the summary defined in the preferences
        // resource.
        return null
    }

    /**
     * Get the optional icon resource id for the provider.
     *
     * @return An icon resource id or -1.
     */
    open fun getIconResId(ctx: Context): Int = undefinedResId

    /**
     * Get called when the provider is selected in the app preferences.
     * It's just a hook e.g. for initialization.
     */
    open fun onSelected(ctx: Context) {}
}
