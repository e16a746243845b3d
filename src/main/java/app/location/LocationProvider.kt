package app.location

import android.content.Context
import android.location.Location

/**
 * A location provider can provide locations.
 */
abstract class LocationProvider {

    /**
     * The scenario the provider should know about to decide how the location / provider is used.
     */
    enum class UsageScenario {
        /**
         * Used for following the current position.
         */
        FollowPosition,

        /**
         * Used for tracking e.g. during track recording.
         */
        TrackRecord,

        /**
         * Used during navigation.
         */
        Navigate
    }

    /**
     * The datum to be used.
     */
    private val datum = Datum.WGS84

    /**
     * Supported datums.
     */
    enum class Datum {
        /**
         * The worldwide used datum.
         */
        WGS84,

        /**
         * No code shown here uses this constant, and the provider's datum is always WGS84.
         */
        NN
    }

    /**
     * A listener to be informed about new locations.
     */
    interface LocationUpdateListener {
        /**
         * progressInfo defaults to null, so a caller with a single fix can pass only the location.
         */
        fun onLocationUpdate(loc: Location, progressInfo: List<Location>? = null)
    }

    /**
     * A setting used to "tune" the provider for the given profile.
     */
    class LocationProfile(
        val minTime: Int = 0, val minDistance: Float = 0f,
        var networkOnly: Boolean = false
    )

    /**
     * May be overridden by subclasses to prepare the location provider.
     */
    open fun prepare(ctx: Context) {
        // may be overriden by subclasses.
    }

    /**
     * May be overridden by subclasses to store their settings when the provider is no longer used.
     */
    open fun savePreferences(ctx: Context) {
        // may be overriden by subclasses.
    }

    /**
     * Returns the info instance for referenced location provider type.
     *
     * @return An info instance with details about the location provider.
     */
    abstract fun getProviderInfo(): LocationProviderInfo

    /**
     * Get the last know location from any known provider.
     *
     * @param ctx The context to be used.
     * @return The last known location; may be null.
     */
    abstract fun getLastKnownLocation(ctx: Context): Location?

    /**
     * The type ID of the current location provider instance.
     *
     * @return The type ID.
     */
    abstract fun getTypeId(): String

    /**
     * Check if the provider is currently available for the given usage scenario.
     *
     * @param ctx           The context to use.
     * @param usageScenario The location usage scenario.
     *
     * @return the availability status.
     */
    abstract fun isAvailable(ctx: Context, usageScenario: UsageScenario): Boolean

    /**
     * Starts providing location updates to the given listener and applying the given profile in
     * respect to the given usage scenario.
     *
     * @param ctx           The context to be used.
     * @param locListener   The listener to be informed about new locations.
     * @param usageScenario The location usage scenario.
     * @param profile       A profile to adjust how the provider behaves.
     *
     * @return The start status; true if the start was successful.
     */
    abstract fun startUpdates(
        ctx: Context,
        locListener: LocationUpdateListener,
        usageScenario: UsageScenario,
        profile: LocationProfile = LocationProfile()
    ): Boolean

    /**
     * Stops the location updates.
     */
    abstract fun stopUpdates()

}
