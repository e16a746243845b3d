/*
 * Parses nearby-search responses into OsmPlace results for subclasses. A subclass builds a query
 * and picks a center with searchCenter. It then passes the query to fetchResults, which fetches it
 * through httpClient and hands the body to parseResults. A missing body yields an empty list, and
 * a parse failure yields whatever places were built before it.
 */
package app.search

import android.location.Location
import app.geo.AppFiles
import app.geo.Logger
import app.geo.getStringOrNull
import geo.search.SearchProvider
import geo.search.SearchResult
import geo2.BoundingBox
import geo2.GeoPoint
import org.json.JSONObject

internal abstract class BaseSearchProvider : SearchProvider {
    private val httpClient = AppFiles()

    private var cancelled = false

    /**
     * Returns an empty list when success is absent or false, or when results is absent. Each entry
     * needs name, centerLat and centerLon; a missing one throws to the outer catch, so parsing
     * stops but earlier places are kept.
     */
    private fun parseResults(s: String): List<SearchResult> {
        val results = ArrayList<SearchResult>()
        try {
            val jsonIn = JSONObject(s)
            if (!jsonIn.has("success") || !jsonIn.getBoolean("success")) {
                return results
            }

            if (!jsonIn.has("results")) {
                return results
            }

            val jsonResults = jsonIn.getJSONArray("results")
            for (i in 0 until jsonResults.length()) {
                val jsonResult = jsonResults.getJSONObject(i)
                val name = jsonResult.getString("name")
                val lat = jsonResult.getDouble("centerLat")
                val lon = jsonResult.getDouble("centerLon")

                val place = OsmPlace("Sample OSM", name, lat, lon)
                place.website = jsonResult.getStringOrNull("website")
                place.phone = jsonResult.getStringOrNull("phone")
                place.openingHours = jsonResult.getStringOrNull("openingHours")
                place.category = "Nearby"

                if (jsonResult.has("shape")) {
                    // A bad shape is logged and skipped without dropping the place.
                    try {
                        place.shapeJson = jsonResult.getJSONObject("shape").toString()
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }

                if (jsonResult.has("rawTags")) {
                    // rawTags holds a JSON object encoded as a string, so it is parsed a second
                    // time, and each of its keys becomes a tag.
                    val rawTagsAsString = jsonResult.getString("rawTags")
                    val rawTagsJson = JSONObject(rawTagsAsString)
                    rawTagsJson.keys().forEach { k ->
                        place.tags[k] = rawTagsJson.getString(k)
                    }
                }

                results.add(place)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return results
    }

    override fun isCancelled(): Boolean {
        return cancelled
    }

    // Uses the device location if known, else the center of the map bounds.
    protected fun searchCenter(mapBounds: BoundingBox, location: Location?): GeoPoint {
        return if (location != null) {
            GeoPoint.fromLocation(location)
        } else {
            mapBounds.center()
        }
    }

    protected fun fetchResults(query: String): List<SearchResult> {
        // A null result leaves nothing to parse.
        val res = httpClient.fetch(query).result ?: return emptyList()
        return parseResults(res)
    }

    companion object
}
