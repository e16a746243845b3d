package app.geo

import android.content.Context
import android.location.Location
import androidx.preference.PreferenceManager
import app.location.LocationHelper
import app.location.LocationManagerProvider
import com.miberen.mapapp.MapAppSpecificsProvider
import geo2.GeoPoint2

/**
 * A factory to create [Location] instances from geo-informations.
 */
object LocationFactory {

    fun createLocation(lat: Double, lon: Double): Location {
        // An empty provider name; only latitude and longitude are set.
        val loc = Location("")
        loc.latitude = lat
        loc.longitude = lon

        return loc
    }

    fun fromGeoPoint(gp: GeoPoint2): Location {
        return createLocation(gp.latitude, gp.longitude)
    }

    /**
     * Tries to get the app's location provider type value from the preferences and return the
     * last-known location using the related location provider.
     *
     * Note: This will return a location even it might be out of date. This may or may not be the
     * users current location.
     *
     * @return The location or null.
     */
    fun currentLocation(ctx: Context): Location? {
        ctx.applicationContext?.let { applicationContext ->
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
            // A missing or null preference falls back to the built-in provider type.
            val provTypeID =
                sharedPreferences.getString(
                    "location_provider_typeid",
                    "ALocationProviderALM"
                )
                    ?: "ALocationProviderALM"

            return if (provTypeID == "ALocationProviderALM") {
                LocationHelper.getLastKnownLocation(ctx)
            } else {
                // An unknown type that the factory cannot create falls back to the plain location
                // manager provider.
                val provider =
                    MapAppSpecificsProvider.getSpecifics(applicationContext).locationProviderFactory().createProvider(applicationContext, provTypeID)
                        ?: LocationManagerProvider(applicationContext)
                provider.getLastKnownLocation(applicationContext)
            }
        }

        // Reached only when the application context is null.
        return null
    }
}
