/*
 * Delivers positions from Android's LocationManager to one LocationUpdateListener at a time.
 * startUpdates stores that listener. For FollowPosition it registers a network listener and, when
 * allowed, a GPS listener, both using the profile's time and distance thresholds. For any other
 * scenario it registers the provider itself for GPS fixes with no thresholds. The first GPS fix
 * stops network updates, so after that only GPS positions are forwarded. The two updating flags
 * record which registrations are live, so stopUpdates removes only those, removes the self
 * registration, and then clears the listener.
 */
package app.location

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.location.LocationProvider.LocationProfile
import app.location.LocationProvider.LocationUpdateListener
import app.location.LocationProvider.UsageScenario

/**
 * A [LocationProvider] implementation using the Android [LocationManager].
 */
class LocationManagerProvider(ctx: Context) : LocationProvider(), LocationListener {

    /**
     * Returned by getTypeId. LocationProviderFactory and LocationProviderSettingsFragment compare
     * against the same literal, so all three must stay equal.
     */
    private val typeId = "ALocationProviderALM"
    private val info = LocationManagerInfo()
    private val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The only receiver of fixes. It is set by startUpdates and cleared by stopUpdates; while it
     * is null, incoming fixes are dropped.
     */
    private var listener: LocationUpdateListener? = null

    /**
     * True only from a successful network registration until its removal. gpsListener reads this
     * flag to decide whether network updates still need stopping.
     */
    private var networkUpdating = false
    private var gpsUpdating = false

    override fun getProviderInfo() = info

    private val networkListener = object : LocationListenerAdapter() {
        override fun onLocationChanged(loc: Location) {
            listener?.onLocationUpdate(loc)
        }
    }

    private val gpsListener = object : LocationListenerAdapter() {
        override fun onLocationChanged(loc: Location) {
            // Only the first GPS fix stops network updates, because stopNetworkUpdates resets the
            // flag and later fixes skip this branch.
            if (networkUpdating) {
                stopNetworkUpdates()
            }
            listener?.onLocationUpdate(loc)
        }
    }

    private fun isGpsEnabled(ctx: Context) = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun isNetworkEnabled(ctx: Context) = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * Resetting the flag here means stopUpdates will not try to remove this registration a second
     * time.
     */
    private fun stopGpsUpdates() {
        locationManager.removeUpdates(gpsListener)
        gpsUpdating = false
    }

    private fun stopNetworkUpdates() {
        locationManager.removeUpdates(networkListener)
        networkUpdating = false
    }

    /**
     * Keeps the freshest fix among the enabled providers. For example, at now=10000 a GPS fix at
     * time 9000 (age 1000) and a network fix at 9500 (age 500) yield the network fix. Equal ages
     * keep the one seen first because the comparison is strict. Returns null when no enabled
     * provider has a fix.
     */
    override fun getLastKnownLocation(ctx: Context): Location? {
        val nowMillis = System.currentTimeMillis()
        var result: Location? = null
        var minAge = Long.MAX_VALUE
        locationManager.getProviders(true).forEach { providerName ->
            locationManager.getLastKnownLocation(providerName)?.let {
                val age = nowMillis - it.time
                if (age < minAge) {
                    minAge = age
                    result = it
                }
            }
        }

        return result
    }

    override fun getTypeId() = typeId

    /**
     * FollowPosition accepts either provider, while TrackRecord and Navigate need GPS.
     */
    override fun isAvailable(ctx: Context, usageScenario: UsageScenario) = when (usageScenario) {
        UsageScenario.FollowPosition -> isNetworkEnabled(ctx) || isGpsEnabled(ctx)
        UsageScenario.TrackRecord -> isGpsEnabled(ctx)
        UsageScenario.Navigate -> isGpsEnabled(ctx)
    }

    /**
     * Returns true even when nothing was registered. For example, FollowPosition with both
     * providers disabled registers no listener but still reports success.
     */
    override fun startUpdates(
        ctx: Context, locListener: LocationUpdateListener,
        usageScenario: UsageScenario, profile: LocationProfile
    ): Boolean {
        // The listener is stored before any registration, so the earliest callbacks already have a
        // receiver.
        this.listener = locListener

        // The else branch registers this object directly and skips the permission check and the
        // networkOnly flag.
        when (usageScenario) {
            UsageScenario.FollowPosition -> {
                // The Int profile value is widened to the Long milliseconds argument, e.g. 5000
                // becomes 5000L.
                val minTimeMillis: Long = profile.minTime.toLong()
                val minDistance = profile.minDistance

                if (isNetworkEnabled(ctx)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTimeMillis,
                        minDistance,
                        networkListener
                    )
                    networkUpdating = true
                }
                // GPS is added only with fine-location permission granted, GPS enabled and
                // networkOnly false, so a network-only profile is left with the network listener
                // alone.
                if (
                    ContextCompat.checkSelfPermission(
                        ctx, android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !profile.networkOnly
                ) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTimeMillis,
                        minDistance,
                        gpsListener
                    )
                    gpsUpdating = true
                }
            }

            else -> locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)
        }

        return true
    }

    override fun stopUpdates() {
        if (networkUpdating) stopNetworkUpdates()
        if (gpsUpdating) stopGpsUpdates()

        // This removal is unconditional because the non-FollowPosition branch registers this
        // object and has no flag of its own.
        locationManager.removeUpdates(this)
        // Clearing the listener drops any callback that arrives after stopping.
        this.listener = null
    }

    /**
     * Receives fixes from the non-FollowPosition GPS registration.
     */
    override fun onLocationChanged(loc: Location) {
        listener?.onLocationUpdate(loc)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * Gives empty bodies to the status and provider callbacks, so subclasses only implement
     * onLocationChanged.
     */
    abstract class LocationListenerAdapter : LocationListener {
        override fun onProviderDisabled(p0: String) {}

        override fun onProviderEnabled(p0: String) {}

        override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {}
    }

    override fun toString() = "Android Location Manager"

    companion object
}
