/*
 * Declares a synchronous lookup and, in the companion, a callback wrapper that runs the lookup on
 * the IO dispatcher and calls back on the main thread.
 */
package geo.search

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Turns a latitude/longitude into an address text, or null when none is found. */
interface ReverseGeocoder {
    fun reverseGeocode(lat: Double, lon: Double): String?

    companion object {
        /**
         * Looks the address of [lat]/[lon] up with Nominatim off the main thread and hands it (null when none was
         * found) to [callback] on the main thread.
         */
        fun reverseGeocode(ctx: Context, lat: Double, lon: Double, callback: (String?) -> Unit) {
            // The application context keeps the geocoder from holding on to an activity.
            val geocoder = NominatimReverseGeocoder(ctx.applicationContext)
            CoroutineScope(Dispatchers.Main).launch {
                callback(withContext(Dispatchers.IO) { geocoder.reverseGeocode(lat, lon) })
            }
        }
    }
}
