package app.location

import android.content.Context

/**
 * A factory for [LocationProvider] instances.
 */
open class LocationProviderFactory {

    /**
     * The type IDs of the supported [LocationProvider] implementations to be returned by the
     * [createProvider] function.
     */
    private val supportedTypeIds = arrayOf("ALocationProviderALM")

    /**
     * Create an instance of a [LocationProvider] for the given location provider type ID.
     *
     * @param ctx The context to be used.
     * @param locationProviderTypeId The location provider type ID.
     *
     * @return A [LocationProvider] instance that matches the given type ID.
     */
    open fun createProvider(ctx: Context, locationProviderTypeId: String): LocationProvider? {
        // Only the type ID "ALocationProviderALM" is recognised; any other ID yields null, which
        // callers have to handle.
        return if (locationProviderTypeId == "ALocationProviderALM") LocationManagerProvider(ctx) else null
    }
}
