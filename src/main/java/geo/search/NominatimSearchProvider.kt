/*
 * Sends the search term to a Nominatim search endpoint and maps every entry of the JSON array
 * reply to a result. Each result takes display_name as its title and a label built from the
 * entry's class and type. The provider is marked disabled. A null response or any exception,
 * including a missing field in any entry, makes the whole call return null, and entries already
 * parsed are discarded.
 */
package geo.search

import android.content.Context
import android.location.Location
import app.geo.AppFiles
import app.geo.Logger
import com.miberen.mapapp.CommonUtils
import geo2.BoundingBox
import java.net.URLEncoder
import org.json.JSONArray
import resources.StringRes

/**
 * A search provider using OpenStreetMap's Nominatim search service.
 *
 */
class NominatimSearchProvider : SearchProvider {
    private val client = AppFiles()
    override val isEnabled: Boolean = false

    /**
     * Joins the formatted class and type with ", "; a null class leaves only the type.
     */
    private fun formatAddress(addressClass: String?, addressType: String): String {
        val sb = StringBuilder()
        if (addressClass != null) {
            sb.append(CommonUtils.formatLabel(addressClass))
            sb.append(", ")
        }
        sb.append(CommonUtils.formatLabel(addressType))

        return sb.toString()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            // The base URL can be overridden with the mapapp.nominatim.url system property. The
            // term is URL-encoded as UTF-8 so that spaces and ampersands cannot break the query.
            var url = System.getProperty("mapapp.nominatim.url", "https://nominatim.openstreetmap.org") + "/search?q=" + URLEncoder.encode(searchTerm, "utf8") + "&format=json"
            val sourceName = getSourceName(ctx)

            val response = client.fetch(url)
            val responseString = response.result
            if (responseString != null) {
                val results = JSONArray(responseString)

                val searchResults = ArrayList<SearchResult>()
                val count = results.length()
                for (i in 0..count - 1) {
                    val `object` = results.getJSONObject(i)

                    val address = `object`.getString("display_name")
                    val lat = `object`.getDouble("lat")
                    val lon = `object`.getDouble("lon")
                    // getString throws if class or type is absent, so every entry must carry both.
                    val addressClass = `object`.getString("class")
                    val addressType = `object`.getString("type")

                    val typeLabel = formatAddress(addressClass, addressType)

                    // Add this result to the list
                    val sr = SearchResult(sourceName, address, lat, lon, typeLabel)
                    searchResults.add(sr)
                }
                return searchResults
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }

        return null
    }

    fun getSourceName(ctx: Context) : String = ctx.getString(StringRes.nominatimSourceName)
}
