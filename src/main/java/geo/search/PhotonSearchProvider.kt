/*
 * Sends the search term to a Photon search endpoint, limited to five hits, and maps each GeoJSON
 * feature to a result. Each result gets a title and a region subtitle taken from the feature's
 * properties. The provider is marked disabled. A missing body gives an empty list, and a parse
 * failure is logged while features already added are kept.
 */
package geo.search

import android.content.Context
import android.location.Location
import app.geo.AppFiles
import app.geo.Logger
import app.geo.StringUtils
import app.geo.getStringOrNull
import geo2.BoundingBox
import java.net.URLEncoder
import org.json.JSONObject

class PhotonSearchProvider : SearchProvider {

    private val client = AppFiles()
    override val isEnabled: Boolean = false

    private fun getRegion(properties: JSONObject): String {
        return buildLine(properties,"district", "city", "country")
    }

    private fun getTitle(properties: JSONObject): String {
        val title = buildLine(properties, "name", "street")
        // Falls back to the district when a feature has neither a name nor a street.
        return if (title.isBlank()) buildLine(properties, "district") else title
    }

    private fun buildLine(properties: JSONObject, vararg keys: String): String {
        // Keys for which getStringOrNull yields null are dropped before the rest are joined with
        // ", ".
        return StringUtils.join(keys.mapNotNull { properties.getStringOrNull(it) }.toTypedArray(), ", ")
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val searchResults = ArrayList<SearchResult>()

        val url = System.getProperty("mapapp.photon.url", "https://photon.komoot.io") + "/api/" + "?q=" + URLEncoder.encode(searchTerm, "utf8") + "&limit=5"

        client.fetch(url).result?.let { responseString ->
            try {
                val json = JSONObject(responseString)
                val featuresArr = json.getJSONArray("features")
                val count = featuresArr.length()

                for (i in 0..count - 1) {
                    val feature = featuresArr.getJSONObject(i)

                    val geoPos = feature.getJSONObject("geometry")
                    val geoCoords = geoPos.getJSONArray("coordinates")
                    // GeoJSON stores a position as longitude first, then latitude.
                    val lon = geoCoords.getString(0).toDouble()
                    val lat = geoCoords.getString(1).toDouble()

                    val properties = feature.getJSONObject("properties")
                    val title = getTitle(properties)
                    val subText = getRegion(properties)

                    // Add this result to the list
                    searchResults.add(SearchResult("photon.komoot.io", title, lat, lon, subText))
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }

        }

        return searchResults
    }
}
