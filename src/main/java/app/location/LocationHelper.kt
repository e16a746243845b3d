package app.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

object LocationHelper {

    /**
     * Get the last know location from any known provider.
     *
     * @param ctx The context to be used.
     * @return The last known location; may be null.
     */
    fun getLastKnownLocation(ctx: Context): Location? {
        // This is the same newest-fix selection as LocationManagerProvider.getLastKnownLocation,
        // but it needs no provider instance.
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val nowMillis = System.currentTimeMillis()
        var result: Location? = null
        var minAge = Long.MAX_VALUE
        locationManager.getProviders(true).forEach { providerName ->
            locationManager.getLastKnownLocation(providerName)?.let {
                // A fix whose timestamp is in the future gives a negative age, so it wins the
                // comparison.
                val age = nowMillis - it.time
                if (age < minAge) {
                    minAge = age
                    result = it
                }
            }
        }

        return result
    }
}
