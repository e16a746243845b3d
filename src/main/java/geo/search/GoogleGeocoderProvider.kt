/*
 * Forward-geocodes free text through the platform Geocoder and turns each match into a result
 * titled by its first address line. The provider is marked disabled. An I/O failure is logged and
 * gives null, while a null address list gives an empty list.
 */
package geo.search

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.geo.Logger
import geo2.BoundingBox
import java.io.IOException

class GoogleGeocoderProvider : SearchProvider {

    override val isEnabled: Boolean = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val geocoder = Geocoder(ctx)
            val results = ArrayList<SearchResult>()
            // The 5 caps how many candidate addresses are requested.
            val addresses = geocoder.getFromLocationName(searchTerm, 5)
            if (addresses != null) {
                val count = addresses.size
                for (i in 0 until count) {
                    val address = addresses[i]
                    val placeName = address.getAddressLine(0)
                    val latitude = address.latitude
                    val longitude = address.longitude
                    results.add(SearchResult("Google Geocoder", placeName, latitude, longitude))
                }
            }

            return results
        } catch (e: IOException) {
            Logger.logException(e)
            return null
        }

    }
}
