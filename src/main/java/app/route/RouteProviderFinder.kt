package app.route

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.MapAppSpecificsProvider
import routing.RouteProvider

object RouteProviderFinder {
    /**
     * Looks up a route provider for the given `id`. Returns `null` if no route providers are available.
     *
     * @param ctx The context to use for retrieving the specifics from the application context
     * @param id The requested id
     */
    fun findProviderById(ctx: Context, id: String): RouteProvider? {
        return MapAppSpecificsProvider.getSpecifics(ctx.applicationContext).routeProviders?.let { rps ->
            for (rp in rps) {
                return rp
            }
            return null
        }
    }

    /**
     * Same as [findProviderById] but looks up the default route provider.
     *
     * @param ctx The context to use
     */
    fun findDefaultProvider(ctx: Context): RouteProvider? {
        val routeProviders = MapAppSpecificsProvider.getSpecifics(ctx.applicationContext).routeProviders
        // A null or empty provider list yields null.
        if (routeProviders.isNullOrEmpty()) return null

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // When no "routeprovider_id" preference is stored, the first provider is returned.
        if (sharedPrefs.getString("routeprovider_id", null) == null) {
            // no preferred provider set
            // just take the 1st in the list
            return routeProviders.first()
        }

        for (rp in routeProviders) {
            return rp
        }

        return routeProviders.first()
    }
}
